/*
 * Parse outcome of a code and a message; the default code is 0 and only the code is readable.
 */
package app.feed;

public final class ParseStatus
{
	private int code;
	private String message;

	public ParseStatus()
	{
		code = 0;
		message = "";
	}

	public ParseStatus(int code, String message)
	{
		super();
		this.code = code;
		this.message = message;
	}

	public int getCode()
	{
		return code;
	}
}
