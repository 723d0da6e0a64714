package app.feed;

/**
 * Reads a downloaded category file: each entry's link (its href) names a word file. Items are
 * FeedMeta, whose getElement() is that link. Opening happens on the first getStatusCode().
 */
final class StatusCore implements ItemIterator
{
	private final FeedIterator reader;

	StatusCore(String source, boolean isFile)
	{
		reader = new FeedIterator(source, isFile);
	}

	int getStatusCode()
	{
		return reader.open();
	}

	@Override
	public boolean hasNext()
	{
		return reader.hasNext();
	}

	@Override
	public Object nextItem()
	{
		FeedInfo info = reader.next();
		return new FeedMeta(info.title, info.link, info.updated, new FeedElement(), info.id, new FeedElement());
	}

	@Override
	public void close()
	{
		reader.close();
	}
}
