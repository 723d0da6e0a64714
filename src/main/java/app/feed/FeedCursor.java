package app.feed;

/**
 * A reader over the entries of one parsed feed document.
 */
public interface FeedCursor
{
	public boolean hasNext();

	public void close();
}
