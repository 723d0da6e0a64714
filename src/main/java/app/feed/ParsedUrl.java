package app.feed;

/**
 * A feed URL as FeedClient2.parseUrl splits it: host, path with query, port (-1 when absent) and
 * usesSsl (1 https, 0 other, -1 for an empty or malformed URL).
 */
public final class ParsedUrl
{
	public final String host;
	public final String path;
	public final int port;
	public final int usesSsl;

	public ParsedUrl( String host, String path, int port, int usesSsl )
	{
		this.host = host;
		this.path = path;
		this.port = port;
		this.usesSsl = usesSsl;
	}
}
