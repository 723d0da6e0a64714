package emoji.cache;

import android.content.Context;
import android.os.AsyncTask;

import com.taltero.mobile.core.common.EmojiSupport;

import java.util.Map;

/**
 * Abstract so that subclasses decide what to do with the checker returned from the background
 * work.
 */
public abstract class CacheLoadTask extends AsyncTask<Object, Object, GlyphChecker> {
    private final Context context;
    private final CacheStoreFactory factory;
    private final CacheStore.CacheTier cacheTier;

    protected CacheLoadTask(Context context, CacheStoreFactory factory, CacheStore.CacheTier cacheTier) {
        this.context = context;
        this.factory = factory;
        this.cacheTier = cacheTier;
    }

    @Override
    protected GlyphChecker doInBackground(Object[] params) {
        // Runs off the main thread. It builds a fresh support map for the tier and hands it to
        // a session on a new store.
        Map checkResult = EmojiSupport.buildSupportMap(cacheTier);
        CacheSession credentials = new CacheSession(factory.create(context));
        credentials.save(cacheTier, checkResult);
        return credentials.getChecker(cacheTier);
    }
}
