/*
 * Produces the file-backed CacheStore for a context, returning a new FileCacheStore on each call.
 */
package emoji.cache;

import android.content.Context;

public class CacheStoreFactory {
    public CacheStore create(Context context) {
        return new FileCacheStore(context);
    }
}
