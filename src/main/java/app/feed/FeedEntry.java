/*
 * Holds the sixteen elements of one index entry. The no-argument constructor gives each element an
 * empty FeedElement, and the other stores the given ones in parameter order without checks. Title,
 * id, link, summary and updated have no getters, and each of the other eleven has one.
 * Article.fromEntry reads those getters: it drops the entry when the uid text is empty and turns
 * the type, flags and file-updated text into typed values through ParamUtils.
 */
package app.feed;

/**
 * One entry of the feed's index.xml: a content (genre) offered by the server.
 */
public final class FeedEntry
{
	protected FeedElement title;
	protected FeedElement id;
	protected FeedElement link;
	protected FeedElement summary;
	protected FeedElement updated;
	protected FeedElement contentUid;
	protected FeedElement contentTitle;
	protected FeedElement contentType;
	protected FeedElement contentGuidance;
	protected FeedElement copyright;
	protected FeedElement filename;
	protected FeedElement contentVersion;
	protected FeedElement contentUrl;
	protected FeedElement jsAccount;
	protected FeedElement contentVisualization;
	protected FeedElement fileUpdated;

	public FeedEntry()
	{
		title = new FeedElement();
		id = new FeedElement();
		link = new FeedElement();
		summary = new FeedElement();
		updated = new FeedElement();
		contentUid = new FeedElement();
		contentTitle = new FeedElement();
		contentType = new FeedElement();
		contentGuidance = new FeedElement();
		copyright = new FeedElement();
		filename = new FeedElement();
		contentVersion = new FeedElement();
		contentUrl = new FeedElement();
		jsAccount = new FeedElement();
		contentVisualization = new FeedElement();
		fileUpdated = new FeedElement();
	}

	/**
	 * Every parameter is a FeedElement, so the order must match the field order; a swap compiles
	 * and silently mixes up elements.
	 */
	public FeedEntry(FeedElement title, FeedElement id, FeedElement link, FeedElement summary, FeedElement updated, FeedElement contentUid, FeedElement contentTitle, FeedElement contentType, FeedElement contentGuidance, FeedElement copyright, FeedElement filename, FeedElement contentVersion, FeedElement contentUrl, FeedElement jsAccount, FeedElement contentVisualization, FeedElement fileUpdated)
	{
		this.title = title;
		this.id = id;
		this.link = link;
		this.summary = summary;
		this.updated = updated;
		this.contentUid = contentUid;
		this.contentTitle = contentTitle;
		this.contentType = contentType;
		this.contentGuidance = contentGuidance;
		this.copyright = copyright;
		this.filename = filename;
		this.contentVersion = contentVersion;
		this.contentUrl = contentUrl;
		this.jsAccount = jsAccount;
		this.contentVisualization = contentVisualization;
		this.fileUpdated = fileUpdated;
	}

	/**
	 * When this element's text is empty, Article.fromEntry returns null and the entry is skipped.
	 */
	public FeedElement getContentUid()
	{
		return contentUid;
	}

	public FeedElement getContentTitle()
	{
		return contentTitle;
	}

	/**
	 * ParamUtils.parseDictionaryType turns this text into Article's kind.
	 */
	public FeedElement getContentType()
	{
		return contentType;
	}

	public FeedElement getContentGuidance()
	{
		return contentGuidance;
	}

	public FeedElement getCopyright()
	{
		return copyright;
	}

	public FeedElement getFilename()
	{
		return filename;
	}

	public FeedElement getContentVersion()
	{
		return contentVersion;
	}

	public FeedElement getContentUrl()
	{
		return contentUrl;
	}

	/**
	 * Its text goes through ParamUtils.isOn in Article.fromEntry and becomes the bookmarked flag.
	 */
	public FeedElement getJsAccount()
	{
		return jsAccount;
	}

	/**
	 * Also read through ParamUtils.isOn; it becomes Article's read flag.
	 */
	public FeedElement getContentVisualization()
	{
		return contentVisualization;
	}

	/**
	 * ParamUtils.parseTimestamp turns this text into Article's published time.
	 */
	public FeedElement getFileUpdated()
	{
		return fileUpdated;
	}
}
