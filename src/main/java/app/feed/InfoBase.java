package app.feed;

/**
 * The six elements of a feed header: title, link, updated, author, id and feedtype.
 */
public abstract class InfoBase
{
	protected FeedElement title;
	protected FeedElement link;
	protected FeedElement updated;
	protected FeedElement author;
	protected FeedElement id;
	protected FeedElement feedtype;

	protected InfoBase()
	{
		title = new FeedElement();
		link = new FeedElement();
		updated = new FeedElement();
		author = new FeedElement();
		id = new FeedElement();
		feedtype = new FeedElement();
	}

	protected InfoBase(FeedElement title, FeedElement link, FeedElement updated, FeedElement author, FeedElement id, FeedElement feedtype)
	{
		this.title = title;
		this.link = link;
		this.updated = updated;
		this.author = author;
		this.id = id;
		this.feedtype = feedtype;
	}

	/** The link element; its href attribute names the file. */
	public FeedElement getElement()
	{
		return link;
	}
}
