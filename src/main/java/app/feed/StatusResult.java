/*
 * Implements ResponseParts by wrapping one StatusCore built from a failure description and retry
 * flag; getStatusCode reads that core's code, and getHandler returns the same core as the
 * ItemIterator.
 */
package app.feed;

public final class StatusResult implements ResponseParts {
	private StatusHolder holder;

	public StatusResult(String networkFailureDescription, boolean shouldRetry) {
		this.holder = new StatusHolder(networkFailureDescription, shouldRetry);
	}
	@Override
	public int getStatusCode() {
		return StatusHolder.coreOf(this.holder).getStatusCode();
	}
	private final class StatusHolder {
		private StatusCore core;

		private StatusHolder(String networkFailureDescription, boolean shouldRetry) {
			this.core = new StatusCore(networkFailureDescription, shouldRetry);
		}
		static StatusCore coreOf(StatusHolder holder) {
			return holder.core;
		}
	}
	@Override
	public ItemIterator getHandler() {
		return StatusHolder.coreOf(this.holder);
	}
}
