package app.express;

public abstract class UrlUtils
{

	/**
	 * Joins base path and sub path. It can be used as URL or file path.
	 * Either side could be null.
	 */
	public static String join( String base, String path )
	{
		// A null or empty base returns path unchanged, even when path is null.
		if( base == null || base.length() == 0 ) {
			return path;
		}
		if( path == null || path.length() == 0 ) {
			// null case either side
			return base;
		}

		String subPath = path;
		// Strips one leading "./" or "/", so join("a/", "/b") gives "a/b".
		if( subPath.startsWith( "./" ) ) {
			subPath = subPath.substring( 2 );
		} else if( subPath.startsWith( "/" ) ) {
			subPath = subPath.substring( 1 );
		}

		final char LASTCH = '/';
		StringBuilder ret = new StringBuilder();
		if( base.charAt( base.length() - 1 ) == LASTCH ) {
			ret.append( base ).append( subPath );
		} else {
			ret.append( base ).append( LASTCH ).append( subPath );
		}

		return ret.toString();
	}

	/**
	 * get parent path of specified String.
	 */
	public static String parentPath( String url )
	{
		// Keeps the trailing slash: "h/a/b" and "h/a/b/" both give "h/a/". With no slash past
		// position 0, only a trailing slash is removed.
		String target = url;
		if( target.endsWith( "/" ) ) {
			target = target.substring( 0, target.length() - 1 );
		}
		final int index = target.lastIndexOf( '/' );
		if( index > 0 ) {
			target = target.substring( 0, index + 1 );
		}
		return target;
	}

}
