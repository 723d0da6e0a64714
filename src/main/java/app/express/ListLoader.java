/*
 * Downloader that exposes its response's handler as an ItemIterator, either directly or drained
 * into a list.
 */
package app.express;

import java.util.ArrayList;
import java.util.List;

import app.feed.FeedFetchTask2;
import app.feed.ItemIterator;
import app.feed.ResponseParts;

final class ListLoader extends AbstractDownloader {

	public ListLoader(FeedFetchTask2 m) {
		super(m);
	}

	/**
	 * Returns an empty list when there is no entry or no iterator. The iterator is closed in
	 * finally even if reading fails.
	 */
	List getAll() {
		ArrayList lst = new ArrayList();
		if (entry == null) {
			return lst;
		}
		ItemIterator it = getIterator();
		if (it == null) {
			return lst;
		}
		try {
			while (it.hasNext()) {
				lst.add(it.nextItem());
			}
		} finally {
			it.close();
		}
		return lst;
	}


	ItemIterator getIterator() {
		// Reads the field once into a local, so the null check and the cast use the same value.
		ResponseParts entry = this.entry;
		if (entry == null) {
			return null;
		}
		// Throws ClassCastException if the handler is not an ItemIterator.
		return (ItemIterator) entry.getHandler();
	}
}
