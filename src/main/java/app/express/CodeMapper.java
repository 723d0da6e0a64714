package app.express;

/**
 * Turns the codes of the feed client, of the feed parsers and of the legacy cloud sign-in into
 * result codes: 0 stays success, a client code c becomes 100 + c, a parse status s becomes 200 + s.
 */
public final class CodeMapper
{
	private CodeMapper()
	{
	}

	/** Parse status of a response entry (0 ok). */
	public static int toResultCode( int parseStatus )
	{
		return parseStatus == 0 ? Result.CODE_OK : 200 + parseStatus;
	}

	/** Code of the feed client (FeedClient2, the download commands; 0 ok, 1 cancelled). */
	public static int toErrorCode( int clientCode )
	{
		if( clientCode == 0 ) {
			return Result.CODE_OK;
		}
		if( clientCode == 1 ) {
			return Result.CODE_INTERRUPTED;
		}
		return 100 + clientCode;
	}

	/** Status of the legacy cloud sign-in; no status counts as a failed sign-in (100). */
	public static int toLegacyCode( Integer status )
	{
		if( status == null ) {
			return 100;
		}
		return toErrorCode( status.intValue() );
	}
}
