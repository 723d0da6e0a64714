/*
 * Creates request tasks from a base ShareSettings and one shared FeedClient2 that is built when
 * the client is constructed. Each factory except newUpdateRequest parses the URL, fills a missing
 * host or port from the base settings, and resolves SSL from a three-way flag. It then builds
 * per-request settings for the new task. newAuthRequest also attaches Credentials, which it caches
 * in a field and replaces only when the serial or token changes. Session and status calls go
 * straight to the shared FeedClient2.
 */
package app.feed;

import app.net.ApiResult;
import app.net.HttpRequest2;
import cloud.garrobex.AuthToken;
import cloud.garrobex.ShareSettings;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;

public final class FeedClient
{
	private ShareSettings config;
	private Credentials credentials;
	private FeedClientHolder clientHolder;

	public FeedClient(ShareSettings settings)
	{
		this.config = settings;
		this.clientHolder = new FeedClientHolder(settings);
	}

	/**
	 * FeedClient2.parseUrl does the splitting; only two gaps are filled here. For example, a URL
	 * with an empty host and port -1 comes back with the configured host and port, while usesSsl
	 * is passed on untouched for the caller to resolve.
	 */
	private ParsedUrl parseUrl(String url)
	{
		ParsedUrl p = FeedClient2.parseUrl(url);

		String h = p.host;
		String u = p.path;
		int r = p.port;
		int s = p.usesSsl;

		// fall back to the configured host and port
		if (h.length() == 0) h = this.config.host;
		if (r == -1) r = this.config.port;

		ParsedUrl pUrl = new ParsedUrl(h, u, r, s);
		return pUrl;
	}

	/**
	 * Unlike the other factories, the URL is not parsed here, and the base settings are passed on
	 * unchanged.
	 */
	public FeedUpdateTask newUpdateRequest(String url, String data)
	{
		FeedUpdateTask r = new FeedUpdateTask(this.config, url, data);
		return r;
	}

	public FeedFetchTask newFeedRequest(String url, String data)
	{
		ParsedUrl u = parseUrl(url);
		boolean s = false;

		// usesSsl has three states: -1 takes the configured useSsl, 1 forces SSL, and any other
		// value, such as 0, leaves it off.
		int us = u.usesSsl;
		if (us == -1) s = this.config.useSsl;
		else if (us == 1) s = true;

		// Name, compression and content type always come from the base settings; host, path and
		// port come from the parsed URL.
		ShareSettings cfg = new ShareSettings(u.host, u.path, this.config.name, u.port, s, this.config.compressed, this.config.contentType);

		FeedFetchTask r = new FeedFetchTask(cfg, data, u.path);
		return r;
	}

	public ApiResult fetchStatus()
	{
		// Returns whatever the shared client's session holder reports, without caching it.
		FeedClient2 c = FeedClientHolder.getClient(this.clientHolder);
		ApiResult res = c.getSessionHolder();
		return res;
	}

	public FeedFetchTask2 newPostRequest(String url, String data)
	{
		ParsedUrl u = parseUrl(url);
		boolean s = false;

		int us = u.usesSsl;
		if (us == -1) s = this.config.useSsl;
		else if (us == 1) s = true;

		ShareSettings cfg = new ShareSettings(u.host, u.path, this.config.name, u.port, s, this.config.compressed, this.config.contentType);
		
		FeedFetchTask2 r = new FeedFetchTask2(cfg, data, u.path);
		return r;
	}

	public FeedSyncTask newAuthRequest(String url, String data)
	{
		ParsedUrl u = parseUrl(url);
		boolean s = false;

		int us = u.usesSsl;
		if (us == -1) s = this.config.useSsl;
		else if (us == 1) s = true;

		ShareSettings cfg = new ShareSettings(u.host, u.path, this.config.name, u.port, s, this.config.compressed, this.config.contentType);
		
		FeedSyncTask r = new FeedSyncTask(cfg, data, u.path);

		String sn = "";
		String tk = "";
		AuthToken token = null;

		// The configured name picks the credential source. One fixed name reads serial and token
		// from the shared client's session holder, casting its value to Credentials; any other
		// name asks the license checker singleton for its auth token.
		if ("ATOKAndroid01".equals(this.config.name)) {
			FeedClient2 c = FeedClientHolder.getClient(this.clientHolder);
			ApiResult res = c.getSessionHolder();
			sn = ((Credentials) res.value).getSerial();
			tk = ((Credentials) res.value).getToken();
		} else {
			token = CloudLicenseChecker.getInstance().getAuthToken();
			sn = token.getSerial();
			tk = token.getToken();
		}

		// reuse the cached credentials unless serial or token changed
		if (this.credentials == null) {
			Credentials cr = new Credentials(sn, tk, "");
			this.credentials = cr;
		} else if (this.credentials.getSerial().equals(sn) == false || this.credentials.getToken().equals(tk) == false) {
			Credentials cr = new Credentials(sn, tk, "");
			this.credentials = cr;
		}

		r.setCredentials(this.credentials);

		return r;
	}

	public ShareSettings getConfig()
	{
		return this.config;
	}

	public final String getName()
	{
		// A null config yields an empty name rather than an exception.
		if (this.config == null) return "";
		return this.config.name;
	}

	/**
	 * Changes only the shared client's session; the cached credentials field used by
	 * newAuthRequest is not touched here.
	 */
	public void setCredentials(String serial, String token)
	{
		FeedClient2 c = FeedClientHolder.getClient(this.clientHolder);
		c.setSession(serial, token);
	}

	public void setName(String name)
	{
		// ShareSettings is rebuilt as a whole copy with the new name. The shared FeedClient2 was
		// created from the earlier settings and is not rebuilt here.
		ShareSettings ns = new ShareSettings(this.config.host, this.config.path, name, this.config.port, this.config.useSsl, this.config.compressed, this.config.contentType);
		this.config = ns;
	}

	public int checkConnection(String token)
	{
		FeedClient2 c = FeedClientHolder.getClient(this.clientHolder);
		// Returns the shared client's result code unchanged.
		int r = c.updateSessionToken(token);
		return r;
	}

	/**
	 * Builds the shared FeedClient2 once. With null settings it falls back to an empty host, name
	 * and content type, port -1, no SSL and compression on, and the request gets a fixed 30000
	 * argument.
	 */
	private final class FeedClientHolder
	{
		private FeedClient2 client;

		private FeedClientHolder(ShareSettings settings)
		{
			String name = "";
			boolean compressed = true;
			String host = "";
			int port = -1;
			boolean ssl = false;
			String contentType = "";

			if (settings != null) {
				name = settings.name;
				compressed = settings.compressed;
				host = settings.host;
				port = settings.port;
				ssl = settings.useSsl;
				contentType = settings.contentType;
			}

			HttpRequest2 r = new HttpRequest2(host, ssl, name, port, contentType, "", "", "", 30000);

			FeedClient2 c = new FeedClient2(r, compressed);
			this.client = c;
		}

		static FeedClient2 getClient(FeedClientHolder holder)
		{
			return holder.client;
		}
	}
}
