/*
 * Batch result that also carries a boolean flag. The factories copy kind and code from another
 * result and attach the flag.
 */
package app.express;

import java.util.ArrayList;
import java.util.List;

public final class FlaggedResult extends BatchResult {

	public final boolean flagged;

	FlaggedResult(int kind, int code, List results, boolean flagged) {
		super(kind, code, results);
		this.flagged = flagged;
	}

	public FlaggedResult(int kind, int code, boolean flagged) {
		super(kind, code, new ArrayList());
		this.flagged = flagged;
	}

	/**
	 * Like fromStatus, this copies only kind and code, and the new result gets an empty list.
	 */
	public static FlaggedResult fromList(FailureResult result, boolean flag) {
		return new FlaggedResult(result.kind, result.code, flag);
	}

	public static FlaggedResult fromStatus(
			StatusResult result, boolean flag) {
		return new FlaggedResult(result.kind, result.code, flag);
	}

	public static FlaggedResult fromListResult(BatchResult result, boolean flag) {
		// Keeps the source's results list along with its kind and code.
		return new FlaggedResult(result.kind, result.code, result.results, flag);
	}
}
