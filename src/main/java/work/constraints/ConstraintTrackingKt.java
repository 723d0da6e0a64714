package work.constraints;

import androidx.work.impl.utils.futures.c_2;

import t0.n_2;

public abstract class ConstraintTrackingKt {
    private static final String TAG;

    static {
        // Computed once when the class loads; getTag always returns this same value.
        TAG = n_2.i("ConstraintTrkngWrkr");
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * Public entry point; the check itself is done in the private helper below.
     */
    public static final boolean isNetworkConstrained(c_2 future) {
        return isNetworkRestricted(future);
    }

    private static final boolean isNetworkRestricted(c_2 future) {
        return future.q(androidx.work.c_2.a_2.a());
    }

    public static final boolean isMeteredConstrained(c_2 future) {
        return isMeteredRestricted(future);
    }

    private static final boolean isMeteredRestricted(c_2 future) {
        return future.q(androidx.work.c_2.a_2.b());
    }
}
