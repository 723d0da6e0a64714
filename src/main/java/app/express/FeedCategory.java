package app.express;

import app.feed.FeedInfo;

/**
 * One category file of a content, as listed by the content's own index.
 */
final class FeedCategory
{
	/** atws:updated of the category. */
	final long updated;
	/** The category file, relative to the content's index. */
	final String url;
	private final boolean all;

	private FeedCategory( long updated, String url, boolean all )
	{
		this.updated = updated;
		this.url = url;
		this.all = all;
	}

	static FeedCategory from( FeedInfo info )
	{
		return new FeedCategory( ParamUtils.parseTimestamp( info.getFileUpdated().getText() ),
				(String) info.getLink().getAttributes().get( "href" ),
				"all".equalsIgnoreCase( info.getId().getText() ) );
	}

	/** True for the category that holds every word of the content (a full update). */
	boolean isAll()
	{
		return all;
	}
}
