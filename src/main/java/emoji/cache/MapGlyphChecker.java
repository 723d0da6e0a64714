package emoji.cache;

import java.util.Map;

/**
 * Answers from a measured map of emoji string to Boolean; strings not in the map have no glyph.
 */
public class MapGlyphChecker implements GlyphChecker {
    private final Map map;

    public MapGlyphChecker(Map map) {
        this.map = map;
    }

    @Override
    public boolean hasGlyph(String emoji) {
        return Boolean.TRUE.equals(map.get(emoji));
    }
}
