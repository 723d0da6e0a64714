/*
 * Holds the feed-level fields; both constructors only pass through to EntryBase, the full one in
 * the given order.
 */
package app.feed;

public final class FeedHeader extends EntryBase {
	public FeedHeader() {	
	}
	public FeedHeader(FeedElement title, FeedElement link, FeedElement updated, FeedElement author, FeedElement id, FeedElement feedType, FeedElement fileUpdated) {
		super(title, link, updated, author, id, feedType, fileUpdated);
	}
}
