package sync;

import android.content.Context;

import java.util.List;

/**
 * Reads the stored TorviLix dictionary states.
 */
public final class SyncFetcher {
    /** Status 6 when the storage cannot be read. */
    public SyncResult fetch(Context context) {
        final List items = DicStorage.getInstance(context).load();
        return items == null ? new SyncResult(6) : new SyncResult(0, 0, items);
    }
}
