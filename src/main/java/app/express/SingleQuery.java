package app.express;

import app.feed.FeedSource;
import app.feed.FeedUpdateTask;

/**
 * Waits for the index.xml download and hands out its reader.
 */
final class SingleQuery extends AbstractDownloader
{
	SingleQuery( FeedUpdateTask m )
	{
		super( m );
	}

	/**
	 * Null until a response entry exists.
	 */
	FeedSource fetchOne()
	{
		if( entry == null ) {
			return null;
		}
		return (FeedSource) entry.getHandler();
	}
}
