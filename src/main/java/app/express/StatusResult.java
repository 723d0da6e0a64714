/*
 * Result of kind 2 that lists ContentEntry items. fromResponse maps a downloader's state to a
 * result code, and hasMissingItem looks for remote-only entries.
 */
package app.express;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class StatusResult extends Result {

	public final List items; // @element ContentEntry

	StatusResult(int result, List items) {
		super(2, result);
		this.items = Collections.unmodifiableList(items);
	}

	public StatusResult(int result) {
		this(result, (List) Collections.unmodifiableList(new ArrayList()));
	}

	static StatusResult fromResponse(AbstractDownloader m) {
		// State 2 gives 0 and state 4 gives 2. Any other state gives 107 when timed out, otherwise
		// the status code mapped through CodeMapper.
		int state = m.getState();
		if (state != 2) {
			if (state != 4) {
				if (m.isTimedOut()) {
					return new StatusResult(107);
				}
				return new StatusResult(
						CodeMapper.toErrorCode(m.getStatusCode()));
			}
			return new StatusResult(2);
		}
		return new StatusResult(0);
	}

	public boolean hasMissingItem() {
		Iterator it = items.iterator();
		for(ContentEntry item; it.hasNext();) {
			item = (ContentEntry)it.next();
			// State 4 means remote only, as set by ContentEntry.stateOf.
			if(item.getState() == 4) {
				return true;
			}
		}
		return false;
	}
}
