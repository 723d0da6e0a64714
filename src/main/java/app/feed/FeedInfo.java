/*
 * Holds the six elements of one category-list entry, each an empty FeedElement by default; only
 * id, link and file-updated can be read. FeedCategory.from reads those three: the link's href
 * attribute gives the file, an id equal to "all" in any case marks the full update, and
 * file-updated is parsed as the timestamp.
 */
package app.feed;

/**
 * One entry of a category list: title, id, link (its href names the file), summary, updated, atws:updated.
 */
public final class FeedInfo
{
	protected FeedElement title;
	protected FeedElement id;
	protected FeedElement link;
	protected FeedElement summary;
	protected FeedElement updated;
	protected FeedElement fileUpdated;

	public FeedInfo()
	{
		title = new FeedElement();
		id = new FeedElement();
		link = new FeedElement();
		summary = new FeedElement();
		updated = new FeedElement();
		fileUpdated = new FeedElement();
	}

	public FeedInfo(FeedElement title, FeedElement id, FeedElement link, FeedElement summary, FeedElement updated, FeedElement fileUpdated)
	{
		this.title = title;
		this.id = id;
		this.link = link;
		this.summary = summary;
		this.updated = updated;
		this.fileUpdated = fileUpdated;
	}

	public FeedElement getId()
	{
		return id;
	}

	public FeedElement getLink()
	{
		return link;
	}

	public FeedElement getFileUpdated()
	{
		return fileUpdated;
	}
}
