/*
 * Decides glyph support at call time: emoji blocklisted for newer SDK levels are rejected, and the
 * rest are checked against the platform font through PaintCompat.
 */
package emoji.cache;

import android.graphics.Paint;

import androidx.core.graphics.PaintCompat;

public class GlyphSupportChecker implements GlyphChecker {
    private final CacheStore.CacheTier tier;
    private final SdkBlocklist blocklist;
    private final Paint paint;

    public GlyphSupportChecker(CacheStore.CacheTier tier) {
        this.paint = new Paint();
        this.tier = tier;
        this.blocklist = new SdkBlocklist();
    }

    @Override
    public boolean hasGlyph(String input) {
        // The blocklist check runs first, so emoji too new for the device return false without any
        // font lookup.
        if (!blocklist.isAllowed(input)) {
            return false;
        }

        return PaintCompat.hasGlyph(paint, input);
    }
}
