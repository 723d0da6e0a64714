/*
 * Answers whether a given emoji string can be drawn.
 */
package emoji.cache;

public interface GlyphChecker {
    boolean hasGlyph(String emoji);
}
