package app.feed;

/**
 * Reads the entries of the feed's index.xml.
 */
public interface FeedSource extends FeedCursor
{
	public FeedEntry getFeedData();
}
