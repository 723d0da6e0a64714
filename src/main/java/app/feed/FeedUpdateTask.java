package app.feed;

import cloud.garrobex.ShareSettings;

/**
 * Downloads the feed's index.xml into a local file; the response reads it with FeedReader.
 */
public final class FeedUpdateTask extends FeedRequestBase
{
	public FeedUpdateTask(ShareSettings request, String url, String title)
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
		return new FileParseTask(url, true);
	}

	@Override
	protected int execute()
	{
		return download();
	}
}
