package app.express;

public abstract class Result
{
	/**
	 * Success
	 */
	public static final int CODE_OK = 0;

	/**
	 * Treated as success.
	 */
	public static final int CODE_IGNORE_MISSING_DATA = 1;

	/**
	 * The job was interrupted.
	 */
	public static final int CODE_INTERRUPTED = 2;

	/**
	 * Invalid input parameter.
	 */
	public static final int CODE_BAD_PARAMETER = 400;

	/**
	 * There is no downloadable entries.
	 */
	public static final int CODE_NO_DOWNLOADABLE_ENTRIES = 401;

	/**
	 * Server setting is not found.
	 */
	public static final int CODE_SERVICE_NOT_SPECIFIED = 402;

	/**
	 * One or more target was failed.
	 */
	public static final int CODE_SOME_ENTRIES_ERROR = 3;


	/**
	 * Set by subclasses: 1 for failures, 3 by default for batch results.
	 */
	public final int kind;
	public final int code;

	protected Result( int kind, int code )
	{
		this.kind = kind;
		this.code = code;
	}

	public boolean isInterrupted()
	{
		return ( code == CODE_INTERRUPTED );
	}

	/**
	 * Code 1, ignored missing data, counts as success alongside 0.
	 */
	public boolean isSuccess()
	{
		return ( code == CODE_OK || code == CODE_IGNORE_MISSING_DATA );
	}

}
