/*
 * Holds the words of one contents for one update number, with that update's timestamp, under
 * result kind 6; loadUpdatedWords builds it.
 */
package app.express;

import java.util.Collections;
import java.util.List;

public final class ContentsResult extends Result {

	public final List items; // @element Word
	public final long num;
	public final long updatedAt;

	public ContentsResult(
			int result,
			long num,
			long updatedAt,
			List items) {
		super(6, result);
		this.num = num;
		this.updatedAt = updatedAt;
		// This is a read-only view, not a copy, so later changes to the passed list still show
		// through.
		this.items = Collections.unmodifiableList(items);
	}
}
