/*
 * Feed header type with no state of its own; both constructors simply defer to InfoBase.
 */
package app.feed;

public final class FeedMeta extends InfoBase
{
	public FeedMeta()
	{
	}

	public FeedMeta(FeedElement title, FeedElement link, FeedElement updated, FeedElement author, FeedElement id, FeedElement feedtype)
	{
		super(title, link, updated, author, id, feedtype);
	}
}
