/*
 * Holds the eight elements of a category list's header as FeedElement fields that code in the same
 * package reads directly. The no-argument constructor gives each field its own new FeedElement, so
 * none starts null, while the second constructor keeps whatever objects the caller passes.
 */
package app.feed;

/**
 * The header of a category list: title, link, updated, author, id, atws:feedtype, atws:content_uid, atws:updated.
 */
public final class FeedRecord
{
	protected FeedElement title;
	protected FeedElement link;
	protected FeedElement updated;
	protected FeedElement author;
	protected FeedElement id;
	protected FeedElement feedtype;
	protected FeedElement contentUid;
	protected FeedElement fileUpdated;

	/**
	 * Each field gets a separate FeedElement, so a change through one field never shows in
	 * another.
	 */
	public FeedRecord()
	{
		title = new FeedElement();
		link = new FeedElement();
		updated = new FeedElement();
		author = new FeedElement();
		id = new FeedElement();
		feedtype = new FeedElement();
		contentUid = new FeedElement();
		fileUpdated = new FeedElement();
	}

	/**
	 * Stores the given objects themselves, not copies; a null argument leaves that field null.
	 */
	public FeedRecord(FeedElement title, FeedElement link, FeedElement updated, FeedElement author, FeedElement id, FeedElement feedtype, FeedElement contentUid, FeedElement fileUpdated)
	{
		this.title = title;
		this.link = link;
		this.updated = updated;
		this.author = author;
		this.id = id;
		this.feedtype = feedtype;
		this.contentUid = contentUid;
		this.fileUpdated = fileUpdated;
	}
}
