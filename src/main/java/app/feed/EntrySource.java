package app.feed;

/**
 * A Cursor2 that also hands out feed entries one at a time.
 */
public interface EntrySource
	extends Cursor2
{

	FeedDetail nextEntry();
}
