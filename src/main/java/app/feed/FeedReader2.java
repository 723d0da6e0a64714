/*
 * Reads one feed through a FeedLoader2 as a cursor: open builds the loader, requires finish to
 * report code 0, then starts parseUrl or parseXml according to isFile. The header is fetched once
 * with getState and cached, and each header or entry fetch is followed by resume on the loader.
 * Before open, the getters return empty objects and hasNext returns false.
 */
package app.feed;

public final class FeedReader2 implements EntrySource
{

	private FeedSettings feedInfo;
	private String source;
	private boolean isFile;
	private boolean opened;
	private FeedLoader2 parser;

	public FeedReader2(String source, boolean isFile)
	{
		this.source = source;
		this.isFile = isFile;
		opened = false;
	}

	@Override
	public FeedDetail nextEntry()
	{
		FeedDetail entry;
		if (!opened)
		{
			entry = new FeedDetail();
		} else
		{
			entry = parser.getFeedData();
			// A null from the loader is replaced with an empty FeedDetail, so callers never
			// receive null.
			if (entry == null)
			{
				entry = new FeedDetail();
			}
		}
		if (parser != null)
		{
			parser.resume();
		}
		return entry;
	}

	public FeedSettings getFeedInfo()
	{
		if (!opened)
		{
			return new FeedSettings();
		}
		if (feedInfo != null)
		{
			return feedInfo;
		} else
		{
			FeedSettings feedInfo = parser.getState();
			parser.resume();
			this.feedInfo = feedInfo;
			return feedInfo;
		}
	}

	public int open()
	{
		parser = new FeedLoader2();
		ParseStatus result = parser.finish();
		if (result.getCode() != 0)
		{
			return 1;
		}
		if (isFile)
		{
			parser.parseUrl(source);
		} else
		{
			parser.parseXml(source);
		}
		opened = true;
		return 0;
	}

	@Override
	public void close()
	{
		parser.cancel();
		opened = false;
	}

	@Override
	public boolean hasNext()
	{
		if (!opened)
		{
			return false;
		}
		// The header is taken, and the loader resumed, before entries are checked.
		if (feedInfo == null)
		{
			feedInfo = getFeedInfo();
		}
		return parser.getFeedData() != null;
	}
}
