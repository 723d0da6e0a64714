/*
 * Reads a feed one entry at a time by driving a FeedFetcher. open starts the background parse.
 * hasNext loads and caches the header once and then waits for an entry. getFeedData takes that
 * entry and resumes the parser toward the next. Before open, the accessors return empty objects or
 * false.
 */
package app.feed;

public final class FeedReader implements FeedSource {
	private FeedFetcher fetcher;
	private boolean started;
	private String source;
	private boolean fromFile;
	private FeedHeader cachedHeader;
	public FeedReader(String source, boolean fromFile) {
		this.source = source;
		this.fromFile = fromFile;
		this.started = false;
	}
	@Override
	public FeedEntry getFeedData() {
		FeedEntry entry;
		if (!this.started) entry = new FeedEntry();
		else {
			entry = this.fetcher.getEntry();
			if (entry == null) entry = new FeedEntry();
		}
		if (this.started) this.fetcher.resume();
		return entry;
	}
	public FeedHeader loadHeader() {
		if (!this.started) return new FeedHeader();
		// Caching keeps resume to one call for the header; a second call would release the parser
		// from waiting on an entry not yet read.
		if (this.cachedHeader != null) return this.cachedHeader;
		FeedHeader header = this.fetcher.getHeader();
		this.fetcher.resume();
		this.cachedHeader = header;
		return header;
	}
	public int open() {
		int code = 0;
		this.fetcher = new FeedFetcher();
		// A nonzero status on the fresh fetcher makes open return 1 without starting a parse.
		ParseStatus status = this.fetcher.getResult();
		int statusCode = status.getCode();
		if (statusCode != 0) return code = 1;
		if (this.fromFile) this.fetcher.parseFile(this.source);
		else this.fetcher.parseXml(this.source);
		this.started = true;
		return code;
	}
	@Override
	public void close() {
		this.fetcher.stop();
		this.started = false;
	}
	@Override
	public boolean hasNext() {
		boolean result = true;
		if (!this.started) result = false;
		else {
			if (this.cachedHeader == null) this.cachedHeader = loadHeader();
			FeedEntry entry = this.fetcher.getEntry();
			if (entry == null) {
				result = false;
			}
		}
		return result;
	}
}
