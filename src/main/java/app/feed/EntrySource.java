package app.feed;

/**
 * A FeedCursor that also hands out feed entries one at a time.
 */
public interface EntrySource
	extends FeedCursor
{

	FeedDetail nextEntry();
}
