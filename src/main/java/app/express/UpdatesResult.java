/*
 * Carries the latest update's num and timestamp with one WordCount for each contents received in
 * it, as kind 5; loadUpdates builds it.
 */
package app.express;

import java.util.Collections;
import java.util.List;

public final class UpdatesResult extends Result {
	public final List items;
	public final long num;
	public final long updatedAt;

	public UpdatesResult(
			int result,
			long num,
			long updatedAt,
			List items) {
		super(5, result);
		this.num = num;
		this.updatedAt = updatedAt;
		// This is a read-only view of the caller's list, not a copy.
		this.items = Collections.unmodifiableList(items);
	}
}
