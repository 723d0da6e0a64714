package app.feed;

import cloud.garrobex.ShareSettings;

/**
 * Downloads a word file into a local file; the response reads its word operations with FeedReader2.
 */
public final class FeedSyncTask extends FeedRequestBase
{
	public FeedSyncTask(ShareSettings request, String url, String title)
	{
		this.request = request;
		this.url = url;
		this.title = title;
	}

	@Override
	public ResponseParts createResponse()
	{
		if (!loaded)
		{
			return null;
		}
		return new WordFileResponse(url);
	}

	@Override
	protected int execute()
	{
		return download();
	}

	private static final class WordFileResponse implements ResponseParts
	{
		private final FeedReader2 reader;

		WordFileResponse(String path)
		{
			reader = new FeedReader2(path, true);
		}

		/** Starts reading; 0 when the parse started. */
		@Override
		public int getStatusCode()
		{
			return reader.open();
		}

		@Override
		public EntrySource getHandler()
		{
			return reader;
		}
	}
}
