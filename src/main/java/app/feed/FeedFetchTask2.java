/*
 * Fetches one feed item over HTTP and reports it as a StatusResult: execute builds an HttpRequest2
 * from the settings with a 30000 timeout, a FeedClient2 carrying the session from credentials, and
 * a FeedDownloadProcess, starts it and polls its state until it finishes. createResponse gives an
 * empty failed result until a run sets loaded.
 */
package app.feed;

import cloud.garrobex.ShareSettings;
import app.net.HttpRequest2;

public final class FeedFetchTask2 extends FeedRequestBase
{
	private StatusResult result;

	public FeedFetchTask2(ShareSettings request, String url, String title)
	{
		status = 0;
		loaded = false;
		this.request = request;
		this.url = url;
		this.title = title;
	}

	@Override
	public ResponseParts createResponse()
	{
		if (!loaded)
		{
			return new StatusResult("", false);
		} else
		{
			return result;
		}
	}

	@Override
	protected int execute()
	{
		if (request == null || credentials == null)
		{
			return 1;
		}
		HttpRequest2 httpRequest = new HttpRequest2(
			request.host,
			request.useSsl,
			request.name,
			request.port,
			request.contentType,
			"",
			"",
			"",
			30000
		);
		FeedClient2 feedClient = new FeedClient2(httpRequest, request.compressed);
		feedClient.setSession(credentials.getSessionId(), credentials.getSessionKey());
		// title is passed as the process's local path.
		FeedDownloadProcess process = new FeedDownloadProcess(feedClient, url, title);
		if (!process.start())
		{
			return 1;
		}

		// Polls with no pause: state 2 succeeds, 5 returns the process result code, 4 returns 1,
		// and other states only copy the percent into status.
		while (true)
		{
			int state = process.getState();
			if (state == 2)
			{
				// A non-empty url yields a result holding the url with true; an empty one holds
				// the process username with false.
				if (url.length() > 0)
				{
					result = new StatusResult(url, true);
				} else
				{
					result = new StatusResult(process.getUsername(), false);
				}
				loaded = true;
				return 0;
			}
			if (state == 5)
			{
				return process.getResultCode();
			}
			if (state == 4)
			{
				return 1;
			}
			// forward a cancel of this task to the running download
			if (state != 3 && getState() == 3)
			{
				process.cancel();
			}
			status = process.getPercent();
		}
	}
}
