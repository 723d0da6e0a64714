package app.feed;

/**
 * Hands out the items of a parsed list one at a time.
 */
public interface ItemIterator extends FeedCursor
{
	public Object nextItem();
}
