package app.feed;

/**
 * A feed session: the user (serial or e-mail) and its token. The third value is kept as given.
 */
public final class Credentials
{
	private final String user;
	private String token;
	private final String extra;

	public Credentials()
	{
		this( "", "", "" );
	}

	public Credentials( String user, String token, String extra )
	{
		this.user = user;
		this.token = token;
		this.extra = extra;
	}

	public String getSerial()
	{
		return user;
	}

	public String getEmail()
	{
		return user;
	}

	public String getSessionId()
	{
		return user;
	}

	public String getToken()
	{
		return token;
	}

	public String getSessionKey()
	{
		return token;
	}

	public void setToken( String token )
	{
		this.token = token;
	}
}
