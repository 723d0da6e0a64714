/*
 * Holds one content row as immutable values, with or without its received details. Some fields are
 * exposed under two getter names.
 */
package app.express;

/**
 * One row of feed.db's contents table, joined with its received_contents row when there is one.
 */
public final class ContentRecord
{
	private final String uid;
	private final int type;
	private final String filename;
	private final String title;
	private final boolean enabled;
	private final String guidance;
	private final String copyright;
	private final String version;
	private final boolean canDisplayUser;
	private final boolean needAuth;
	/**
	 * 0 whenever the short constructor was used.
	 */
	private final long lastFedAt;

	public ContentRecord( String uid, int type, String filename, String title, boolean enabled )
	{
		this( uid, type, filename, title, enabled, null, null, null, true, true, 0 );
	}

	public ContentRecord( String uid, int type, String filename, String title, boolean enabled,
			String guidance, String copyright, String version, boolean canDisplayUser, boolean needAuth, long lastFedAt )
	{
		this.uid = uid;
		this.type = type;
		this.filename = filename;
		this.title = title;
		this.enabled = enabled;
		this.guidance = guidance;
		this.copyright = copyright;
		this.version = version;
		this.canDisplayUser = canDisplayUser;
		this.needAuth = needAuth;
		this.lastFedAt = lastFedAt;
	}

	public String getUid() { return uid; }
	/**
	 * Same value as getUid, just as getPath below returns the same value as getFilename.
	 */
	public String getId() { return uid; }
	public int getType() { return type; }
	public String getFilename() { return filename; }
	public String getPath() { return filename; }
	public String getTitle() { return title; }
	public boolean isEnabled() { return enabled; }
	public String getVersion() { return version; }
	public long getLastFedAt() { return lastFedAt; }
}
