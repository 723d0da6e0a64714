/*
 * Keeps weak references to FeedListeners and fans out results, states, flags and item changes to
 * each live one. Each call is posted as a Runnable on that listener's own Handler, so it runs
 * later on the handler's thread rather than the caller's. Collected listeners are skipped while
 * notifying and pruned on add and remove.
 */
package app.express;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class FeedListenerList {

	/**
	 * Holds WeakReference elements, so registering does not keep a listener alive; callers must
	 * hold their own reference.
	 */
	private final ArrayList listeners = new ArrayList();

	public synchronized void addListener(FeedListener l) {
		boolean found = false;
		// Walks backward so that remove(i) does not shift indexes still to be visited.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			FeedListener cached = (FeedListener)((WeakReference)listeners.get(i)).get();
			if (cached == null) {
				listeners.remove(i);
			} else if (cached.equals(l)) {
				// The check uses equals, so a listener already present is not added twice.
				found = true;
			}
		}
		if (!found) {
			listeners.add(new WeakReference(l));
		}
	}

	public synchronized void clearListeners() {
		listeners.clear();
	}

	public synchronized void notifyResult(final FlaggedResult result) {
		Iterator it = listeners.iterator();
		for(;it.hasNext();) {
			final FeedListener l = (FeedListener)((WeakReference)it.next()).get();
			if (l != null) {
				// The posted call runs later, so a listener removed after posting still receives
				// this result.
				l.getHandler().post(new Runnable() {
					@Override
					public void run() {
						l.deliver(result);
					}
				});
			}
		}
	}

	public synchronized void notifyState(final int state) {
		Iterator it = listeners.iterator();
		for(;it.hasNext();) {
			final FeedListener l = (FeedListener)((WeakReference)it.next()).get();
			if (l != null) {
				l.getHandler().post(new Runnable() {
					@Override
					public void run() {
						l.onStateChanged(state);
					}
				});
			}
		}
	}

	public synchronized void notifyFlag(final boolean flag) {
		Iterator it = listeners.iterator();
		for(;it.hasNext();) {
			final FeedListener l = (FeedListener)((WeakReference)it.next()).get();
			if (l != null) {
				l.getHandler().post(new Runnable() {
					@Override
					public void run() {
						l.onFlagChanged(flag);
					}
				});
			}
		}
	}

	public synchronized void notifyItem(final int position, final Titled item) {
		Iterator it = listeners.iterator();
		for(;it.hasNext();) {
			final FeedListener l = (FeedListener)((WeakReference)it.next()).get();
			if (l != null) {
				l.getHandler().post(new Runnable() {
					@Override
					public void run() {
						l.onItemUpdated(position, item);
					}
				});
			}
		}
	}

	public synchronized void removeListener(FeedListener l) {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			FeedListener cached = (FeedListener)((WeakReference)listeners.get(i)).get();
			// Removes the given listener and any references already cleared.
			if (cached == null || cached.equals(l)) {
				listeners.remove(i);
			}
		}
	}
}
