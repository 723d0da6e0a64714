/*
 * Downloader that exposes its response's handler as an EntrySource, or returns null when entry is
 * null.
 */
package app.express;

import app.feed.EntrySource;
import app.feed.FeedSyncTask;
import app.feed.ResponseParts;

final class SingleResultLoader extends AbstractDownloader {

	SingleResultLoader(FeedSyncTask m) {
		super(m);
	}

	EntrySource getResult2() {
		ResponseParts entry = this.entry;
		if (entry == null) {
			return null;
		}
		return (EntrySource)entry.getHandler();
	}
}
