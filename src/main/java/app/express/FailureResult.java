package app.express;

public final class FailureResult extends Result
{

	public FailureResult( int code )
	{
		// Failure results always carry kind 1, whatever the code.
		super( 1, code );
	}

	/**
	 * Returns true when the request might be successful when retrying.
	 */
	public boolean isRetryable()
	{
		switch( code ) {
		case 104:
		case 105:
		case 113:
			return true;
		default:
			return false;
		}
	}

}
