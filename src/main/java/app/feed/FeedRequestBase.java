/*
 * Base for feed network commands that carry request settings, a target URL, a title, credentials
 * and a progress value. Subclasses implement execute and createResponse. download runs a
 * FeedDownloadProcess synchronously, polling it until it reaches a final state and copying its
 * percent into status, which getPercent reports.
 */
package app.feed;

import app.net.HttpRequest2;
import app.net.NetworkCommand;
import cloud.garrobex.ShareSettings;

public abstract class FeedRequestBase extends NetworkCommand
{
	protected ShareSettings request;
	protected String url;
	protected String title;
	protected boolean loaded;
	protected Credentials credentials;
	/**
	 * Progress value returned by getPercent; download updates it on each poll.
	 */
	protected int status;

	public FeedRequestBase()
	{
		this.credentials = new Credentials();
		this.status = 0;
	}

	@Override
	public int getPercent()
	{
		return this.status;
	}

	public abstract ResponseParts createResponse();
	

	public void setCredentials(Credentials credentials)
	{
		this.credentials = credentials;
	}

	@Override
	protected abstract int execute();

	/**
	 * Downloads this request's path (title) into the file named by url, as FeedFetchTask2 does,
	 * and marks the request loaded on success. Returns 0, or the failure code.
	 */
	protected final int download()
	{
		if (request == null || credentials == null)
		{
			return 1;
		}
		HttpRequest2 httpRequest = new HttpRequest2(request.host, request.useSsl, request.name,
			request.port, request.contentType, "", "", "", 30000);
		FeedClient2 feedClient = new FeedClient2(httpRequest, request.compressed);
		// The session comes from the credentials' session id and key.
		feedClient.setSession(credentials.getSessionId(), credentials.getSessionKey());
		FeedDownloadProcess process = new FeedDownloadProcess(feedClient, url, title);
		if (!process.start())
		{
			return 1;
		}
		// Polls without sleeping. State 2 returns 0 and sets loaded, state 5 returns the process's
		// own code, and state 4 returns 1. While this command's state is 3 and the process's is
		// not, cancel is requested on each pass until the process reaches one of those states.
		while (true)
		{
			int state = process.getState();
			if (state == 2)
			{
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
			if (state != 3 && getState() == 3)
			{
				process.cancel();
			}
			status = process.getPercent();
		}
	}
}
