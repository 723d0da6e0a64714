package app.feed;

import cloud.garrobex.ShareSettings;

/**
 * Downloads a content's own index (its category list) into a local file; the response reads it with FeedIterator.
 */
public final class FeedFetchTask extends FeedRequestBase
{
	public FeedFetchTask(ShareSettings request, String url, String title)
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
		return new UrlParseTask(url, true);
	}

	@Override
	protected int execute()
	{
		return download();
	}
}
