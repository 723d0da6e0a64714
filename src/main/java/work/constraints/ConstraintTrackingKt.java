/*
 * Caches a prefixed WorkManager log tag and offers helpers that complete a SettableFuture:
 * isNetworkConstrained sets a failure result, and isMeteredConstrained sets a retry result. Each
 * returns the result of SettableFuture.set, which is false when the future was already completed
 * or cancelled.
 */
package work.constraints;

import androidx.work.ListenableWorker;
import androidx.work.Logger;
import androidx.work.impl.utils.futures.SettableFuture;

public abstract class ConstraintTrackingKt {
    private static final String TAG;

    static {
        TAG = Logger.tagWithPrefix("ConstraintTrkngWrkr");
    }

    public static final String getTag() {
        return TAG;
    }

    public static final boolean isNetworkConstrained(SettableFuture future) {
        return isNetworkRestricted(future);
    }

    private static final boolean isNetworkRestricted(SettableFuture future) {
        return future.set(ListenableWorker.Result.failure());
    }

    public static final boolean isMeteredConstrained(SettableFuture future) {
        return isMeteredRestricted(future);
    }

    private static final boolean isMeteredRestricted(SettableFuture future) {
        return future.set(ListenableWorker.Result.retry());
    }
}
