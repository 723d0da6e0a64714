/*
 * Entry that adds one extra FeedElement to EntryBase; the full constructor passes the other seven
 * elements up, and the empty one starts extra empty.
 */
package app.feed;

public final class WordEntry extends EntryBase {

	private FeedElement extra;

	public WordEntry() {
		extra = new FeedElement();
	}

	public WordEntry(
			FeedElement title, FeedElement id, FeedElement link,
			FeedElement summary, FeedElement updated, FeedElement wordId,
			FeedElement extra, FeedElement word) {
		super(title, id, link, summary, updated, wordId, word);
		this.extra = extra;
	}

}
