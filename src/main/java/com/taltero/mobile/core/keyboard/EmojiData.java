/*
 * Static tables for the emoji keyboard: a fixed array of category rows, and a map filled once in
 * the static initializer. The map goes from five base strings to arrays of five strings, each one
 * the base with one of five suffixes appended.
 */
package com.taltero.mobile.core.keyboard;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emoji the emoji keyboard offers, by category, and the skin-tone variants of those that
 * have them.
 */
public final class EmojiData {
    private EmojiData() {
    }

    /**
     * Five rows of unequal length: the first holds 18 entries and each of the other four holds 6.
     */
    public static final String[][] categories = {
            {"\uD83D\uDE00", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE01", "\uD83D\uDE06", "\uD83D\uDE05",
                    "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE07", "\uD83D\uDE0D", "\uD83E\uDD70", "\uD83D\uDE18",
                    "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE21", "\uD83E\uDD72", "\uD83E\uDEE0", "\uD83E\uDEE8"},
            {"\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\uD83D\uDC4B", "\u270C\uFE0F"},
            {"\uD83D\uDC36", "\uD83D\uDC31", "\uD83C\uDF38", "\uD83C\uDF40", "\u2600\uFE0F", "\uD83C\uDF19"},
            {"\uD83C\uDF63", "\uD83C\uDF59", "\uD83C\uDF5C", "\u2615", "\uD83C\uDF70", "\uD83C\uDF7A"},
            {"\u2764\uFE0F", "\u2B50", "\u2728", "\uD83C\uDF89", "\uD83C\uDF81", "\u2705"},
    };

    /**
     * Insertion-ordered, so iteration yields the bases in loop order; a string with no variants,
     * such as the sixth entry of the second row, looks up as null.
     */
    public static final Map<String, String[]> variants = new LinkedHashMap<>();

    static {
        String[] tones = {"\uD83C\uDFFB", "\uD83C\uDFFC", "\uD83C\uDFFD", "\uD83C\uDFFE", "\uD83C\uDFFF"};
        for (String base : new String[] {"\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\uD83D\uDC4B"}) {
            String[] v = new String[tones.length];
            for (int i = 0; i < tones.length; i++) {
                v[i] = base + tones[i];
            }
            variants.put(base, v);
        }
    }
}
