/*
 * Exposes a FeedReader, built from a file path and flag, as a ResponseParts: getStatusCode opens
 * the reader on every call and returns open's code, and getHandler returns that same reader.
 */
package app.feed;

public final class FileParseTask implements ResponseParts {

	private FileHolder holder;

	public FileParseTask(String filePath, boolean feedOnly) {
		holder = new FileHolder(filePath, feedOnly);
	}

	@Override
	public int getStatusCode() {
		return ((FileHolder.getReader(holder)).open());
	}

	@Override
	public FeedSource getHandler() {
		return (FileHolder.getReader(holder));
	}

	private final class FileHolder {
		private FeedReader reader;

		static FeedReader getReader(FileHolder fh) {
			return fh.reader;
		}

		private FileHolder(String filePath, boolean feedOnly) {
			reader = new FeedReader(filePath, feedOnly);
		}
	}

}
