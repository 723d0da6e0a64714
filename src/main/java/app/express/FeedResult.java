package app.express;

/**
 * The result of one step of a content update: a category list, a word file or a word operation.
 */
public final class FeedResult extends Result
{
	public FeedResult( int code )
	{
		super( 4, code );
	}

	/**
	 * Same rule as StatusResult.fromResponse: state 2 gives 0, state 4 gives 2, a timeout 107,
	 * else the mapped status code.
	 */
	static FeedResult fromRequest( AbstractDownloader m )
	{
		return new FeedResult( StatusResult.fromResponse( m ).code );
	}
}
