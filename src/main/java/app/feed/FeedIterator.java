/*
 * Cursor over one feed document, which it reads through a FeedLoader from either a file path or a
 * string, depending on isFile. Callers must call open before any reads; until then every read
 * returns an empty object. The feed header is fetched once and cached in a field, while each entry
 * read calls stop on the loader.
 */
package app.feed;

public final class FeedIterator implements EntryCursor
{
	private boolean isFile;
	private boolean open;
	private FeedLoader parser;
	private FeedRecord feed;
	private String data;

	public FeedIterator(String data, boolean isFile)
	{
		this.data = data;
		this.isFile = isFile;
		this.open = false;
	}

	@Override
	public FeedInfo next()
	{
		FeedInfo r = null;
		if (this.open == false) {
			r = new FeedInfo();
		} else {
			r = this.parser.getLoadedFeed();
			if (r == null) {
				r = new FeedInfo();
			}
			// stop is called on every read while open, even when no entry was loaded.
			this.parser.stop();
		}
		return r;
	}

	public FeedRecord peekFeed()
	{
		if (this.open == false) {
			return new FeedRecord();
		}

		if (this.feed != null) {
			return this.feed;
		}

		FeedRecord r = this.parser.getLoadedRecord();
		this.parser.stop();
		this.feed = r;
		return r;
	}

	public int open()
	{
		this.parser = new FeedLoader();
		// A non-zero result code on the new loader makes open return 1 without parsing, so the
		// cursor stays closed.
		if (this.parser.getResult().getCode() != 0) {
			return 1;
		}
		if (this.isFile == true) {
			this.parser.parseFile(this.data);
		} else {
			this.parser.parseString(this.data);
		}
		this.open = true;
		return 0;
	}

	@Override
	public void close()
	{
		this.parser.finish();
		this.open = false;
	}

	@Override
	public boolean hasNext()
	{
		if (this.open == false) {
			return false;
		}

		// Reading the header first caches it, so a later peekFeed does not call stop again.
		if (this.feed == null) {
			this.feed = peekFeed();
		}

		FeedInfo i = this.parser.getLoadedFeed();
		return i != null;
	}
}
