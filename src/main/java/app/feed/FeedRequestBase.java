package app.feed;

import app.net.NetworkCommand;
import cloud.garrobex.ShareSettings;

public abstract class FeedRequestBase extends NetworkCommand
{
	protected ShareSettings request;
	protected String url;
	protected String title;
	protected boolean loaded;
	protected Credentials credentials;
	protected int status;

	/**
	 * Credentials start as an empty object rather than null, and status starts at 0.
	 */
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

	/**
	 * The code comes from the subclass and is kept separate from status.
	 */
	@Override
	protected abstract int execute();
}
