/*
 * Defines a store for per-tier emoji glyph-support tables plus a version record. Each tier carries
 * an SDK level, and CacheVersion pairs an OS version with an emoji data version.
 */
package emoji.cache;

import java.util.Map;

public interface CacheStore {
    enum CacheTier {
        /**
         * The SDK level is also the file-name suffix in FileCacheStore, so SDK27 maps to
         * EmojiCacheData27.bin and DEFAULT to EmojiCacheData0.bin.
         */
        DEFAULT(0),
        SDK27(27);

        private final int sdkLevel;

        CacheTier(int sdkLevel) {
            this.sdkLevel = sdkLevel;
        }

        public int getSdkLevel() {
            return sdkLevel;
        }
    }

    class CacheVersion {
        private final int osVersion;
        private final String emojiVersion;

        CacheVersion(int osVersion, String emojiVersion) {
            this.osVersion = osVersion;
            this.emojiVersion = emojiVersion;
        }

        final int getOsVersion() {
            return osVersion;
        }

        final String getEmojiVersion() {
            return emojiVersion;
        }
    }

    boolean clear();

    boolean save(CacheStore.CacheTier cacheTier, Map cachedData);

    GlyphChecker load(CacheStore.CacheTier cacheTier);

    boolean hasCachedData(CacheStore.CacheTier cacheTier);

    CacheVersion getVersion();
}
