package app.express;

import java.util.ArrayList;
import java.util.List;

import app.feed.EntryCursor;
import app.feed.FeedFetchTask;

/**
 * Waits for a content index download and reads its categories.
 */
final class ListQuery extends AbstractDownloader
{
	ListQuery( FeedFetchTask m )
	{
		super( m );
	}

	/**
	 * Empty, never null, when there is no entry; the cursor is always closed.
	 */
	List<FeedCategory> fetchAll()
	{
		List<FeedCategory> lst = new ArrayList<FeedCategory>();
		if( entry == null ) {
			return lst;
		}
		EntryCursor it = (EntryCursor) entry.getHandler();
		try {
			while( it.hasNext() ) {
				lst.add( FeedCategory.from( it.next() ) );
			}
		} finally {
			it.close();
		}
		return lst;
	}
}
