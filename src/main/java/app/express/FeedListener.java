/*
 * Callbacks for item, flag and state changes of the feed, on top of HandlerCallback.
 */
package app.express;

public interface FeedListener extends HandlerCallback {

	void onItemUpdated(int position, Titled item);

	void onFlagChanged(boolean flagged);

	void onStateChanged(int state);
}
