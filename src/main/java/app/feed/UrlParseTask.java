/*
 * Exposes a FeedIterator, built from the given path and flag, as a ResponseParts: getStatusCode
 * opens it on every call and returns open's code, and getHandler returns that same iterator.
 */
package app.feed;

public final class UrlParseTask implements ResponseParts {

	private UrlHolder holder;

	public UrlParseTask(String filePath, boolean feedOnly) {
		holder = new UrlHolder(filePath, feedOnly);
	}

	@Override
	public int getStatusCode() {
		return ((UrlHolder.getReader(holder)).open());
	}

	@Override
	public EntryCursor getHandler() {
		return (UrlHolder.getReader(holder));
	}

	private final class UrlHolder {

		static FeedIterator getReader(UrlHolder uh) {
			return uh.reader;
		}

		private FeedIterator reader;

		private UrlHolder(String filePath, boolean feedOnly) {
			reader = new FeedIterator(filePath, feedOnly);
		}
	}

}
