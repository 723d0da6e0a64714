package app.express;

import app.feed.FeedEntry;

import cloud.garrobex.ShareSettings;

/**
 * One entry of the feed's index.xml: a content (genre) as the server offers it. The getters keep
 * the names their callers use; FeedDatabase.insertReceivedContent stores author as filename, image
 * as version, summary as guidance, url as copyright, bookmarked as need_auth, read as
 * can_display_user and published as last_fed_at.
 */
public final class Article
{
	private final String id;
	private final String title;
	private final int kind;
	private final String author;
	private final String link;
	private final String image;
	private final String summary;
	private final String url;
	private final boolean bookmarked;
	private final boolean read;
	private final long published;

	private Article( String id, String title, int kind, String author, String link, String image,
			String summary, String url, boolean bookmarked, boolean read, long published )
	{
		this.id = id;
		this.title = title;
		this.kind = kind;
		this.author = author;
		this.link = link;
		this.image = image;
		this.summary = summary;
		this.url = url;
		this.bookmarked = bookmarked;
		this.read = read;
		this.published = published;
	}

	/**
	 * @return null when the entry names no content.
	 */
	public static Article fromEntry( FeedEntry entry, ShareSettings config )
	{
		String uid = entry.getContentUid().getText();
		if( uid.length() == 0 ) {
			return null;
		}
		return new Article( uid, entry.getContentTitle().getText(),
				ParamUtils.parseDictionaryType( entry.getContentType().getText() ),
				entry.getFilename().getText(), entry.getContentUrl().getText(),
				entry.getContentVersion().getText(), entry.getContentGuidance().getText(),
				entry.getCopyright().getText(), ParamUtils.isOn( entry.getJsAccount().getText() ),
				ParamUtils.isOn( entry.getContentVisualization().getText() ),
				ParamUtils.parseTimestamp( entry.getFileUpdated().getText() ) );
	}

	public String getId() { return id; }
	public String getTitle() { return title; }
	public int getKind() { return kind; }
	public String getAuthor() { return author; }
	public String getLink() { return link; }
	public String getImage() { return image; }
	public String getSummary() { return summary; }
	public String getUrl() { return url; }
	public boolean isBookmarked() { return bookmarked; }
	public boolean isRead() { return read; }
	public long getPublished() { return published; }
}
