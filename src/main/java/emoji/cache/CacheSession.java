package emoji.cache;

import android.os.Build;

import com.taltero.mobile.core.common.EmojiSupport;

import java.util.Map;

/**
 * One use of a CacheStore: tells whether its data was written under this OS level and emoji data
 * version, reads a tier's checker and saves a freshly measured map.
 */
public class CacheSession {
    private CacheStore store;

    public CacheSession(CacheStore store) {
        this.store = store;
    }

    public boolean isOpen() {
        return store != null;
    }

    public boolean isStale() {
        CacheStore.CacheVersion version = store.getVersion();
        return version == null || version.getOsVersion() != Build.VERSION.SDK_INT
                || !EmojiSupport.getDataVersion().equals(version.getEmojiVersion());
    }

    public boolean isSupported(CacheStore.CacheTier tier) {
        return store.hasCachedData(tier);
    }

    public GlyphChecker getChecker(CacheStore.CacheTier tier) {
        return store.load(tier);
    }

    public boolean save(CacheStore.CacheTier tier, Map map) {
        return store != null && store.save(tier, map);
    }

    public void close() {
        store = null;
    }
}
