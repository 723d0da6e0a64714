/*
 * Builds, for each instance, a set of character replacement maps and suffix rules from
 * zero-terminated char tables, then uses them to produce spelling variants of a word. The
 * constructor fills the case, width, digit and punctuation maps from parallel letter tables,
 * parses MAPPINGS into case, accent-folding and deletion maps, and finally parses RULES into Rule
 * objects. Each valid rule is stored four times, as written, full-width, upper case and upper-case
 * full-width, and building those copies needs convert, so ready is set before the rules load.
 * variants then applies every rule whose stem ends the word and returns the word plus each result,
 * without repeats.
 */
package app.torvilix;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance builds its own maps and rule list in the constructor; only the source char tables
 * are shared between instances.
 */
public class TextVariants {
    /**
     * Lower-case ASCII letters, index-aligned with UPPER, WIDE_LOWER and WIDE_UPPER; the
     * constructor walks all four with one index and stops at the trailing 0 in UPPER, so the four
     * tables must hold the same letters in the same order.
     */
    private static final char[] LOWER = { 'a', 'b', 'c', 'd', 'e', 'f', 'g',
            'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z', 0 };

    /**
     * Its trailing 0 is the sentinel that ends the letter loop, so 0 can't appear as a real entry
     * in any of these tables.
     */
    private static final char[] UPPER = { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
            'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z', 0 };

    /**
     * Full-width lower-case letters, paired by index with LOWER for the width maps and with
     * WIDE_UPPER for the case maps.
     */
    private static final char[] WIDE_LOWER = { 'ａ', 'ｂ', 'ｃ', 'ｄ', 'ｅ', 'ｆ', 'ｇ',
            'ｈ', 'ｉ', 'ｊ', 'ｋ', 'ｌ', 'ｍ', 'ｎ', 'ｏ', 'ｐ', 'ｑ', 'ｒ', 'ｓ', 'ｔ',
            'ｕ', 'ｖ', 'ｗ', 'ｘ', 'ｙ', 'ｚ', 0 };

    /**
     * Full-width upper-case letters, paired by index with UPPER; narrowMap maps them to UPPER and
     * lowerMap maps them to WIDE_LOWER.
     */
    private static final char[] WIDE_UPPER = { 'Ａ', 'Ｂ', 'Ｃ', 'Ｄ', 'Ｅ', 'Ｆ',
            'Ｇ', 'Ｈ', 'Ｉ', 'Ｊ', 'Ｋ', 'Ｌ', 'Ｍ', 'Ｎ', 'Ｏ', 'Ｐ', 'Ｑ', 'Ｒ', 'Ｓ',
            'Ｔ', 'Ｕ', 'Ｖ', 'Ｗ', 'Ｘ', 'Ｙ', 'Ｚ', 0 };

    /**
     * Entry j pairs with entry j of WIDE_PUNCT, and the punctuation loop stops at this table's
     * trailing 0, so WIDE_PUNCT needs an entry for every index before that 0.
     */
    private static final char[] PUNCT = { ' ', '!', '"', '#', '$', '%', '&', '\'',
            '(', ')', '*', '+', ',', '-', '.', '/', ':', ';',
            '<', '=', '>', '?', '@', '[', '\\', ']', '^', '_',
            '`', '{', '|', '}', '~', '\uff61', '\uff62', '\uff63', '\uff64', '\uff65', 0 };

    /**
     * Wide counterparts of PUNCT in the same order; each pair goes into wideMap, narrowMap and
     * both directions of punctMap.
     */
    private static final char[] WIDE_PUNCT = { '\u3000', '\uff01', '\u201d', '\uff03', '\uff04', '\uff05', '\uff06', '\u2019',
            '\uff08', '\uff09', '\uff0a', '\uff0b', '\uff0c', '\uff0d', '\uff0e', '\uff0f', '\uff1a', '\uff1b',
            '\uff1c', '\uff1d', '\uff1e', '\uff1f', '\uff20', '\uff3b', '\uffe5', '\uff3d', '\uff3e', '\uff3f',
            '\uff40', '\uff5b', '\uff5c', '\uff5d', '\uff5e', '\u3002', '\u300c', '\u300d', '\u3001', '\u30fb', 0 };

    /**
     * ASCII digits, index-aligned with WIDE_DIGITS; the digit loop stops at this table's 0.
     */
    private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 0 };

    /**
     * Full-width digits paired with DIGITS; both directions go into digitMap and one direction
     * each into wideMap and narrowMap.
     */
    private static final char[] WIDE_DIGITS = { '０', '１', '２', '３', '４', '５',
            '６', '７', '８', '９', 0 };

    // Groups of four tab-separated fields: upper case, lower case, plain
    // upper case and plain lower case form.
    private static final char[] MAPPINGS = { 'À', '\t', 'à', '\t', 'A', '\t',
            'a', '\t', 'Á', '\t', 'á', '\t', 'A', '\t', 'a', '\t', 'Â', '\t',
            'â', '\t', 'A', '\t', 'a', '\t', 'Ã', '\t', 'ã', '\t', 'A', '\t',
            'a', '\t', 'Ä', '\t', 'ä', '\t', 'A', '\t', 'a', '\t', 'Å', '\t',
            'å', '\t', 'A', '\t', 'a', '\t', 'Æ', '\t', 'æ', '\t', 'A', 'E',
            '\t', 'a', 'e', '\t', 'Ç', '\t', 'ç', '\t', 'C', '\t', 'c', '\t',
            'È', '\t', 'è', '\t', 'E', '\t', 'e', '\t', 'É', '\t', 'é', '\t',
            'E', '\t', 'e', '\t', 'Ê', '\t', 'ê', '\t', 'E', '\t', 'e', '\t',
            'Ë', '\t', 'ë', '\t', 'E', '\t', 'e', '\t', 'Ì', '\t', 'ì', '\t',
            'I', '\t', 'i', '\t', 'Í', '\t', 'í', '\t', 'I', '\t', 'i', '\t',
            'Î', '\t', 'î', '\t', 'I', '\t', 'i', '\t', 'Ï', '\t', 'ï', '\t',
            'I', '\t', 'i', '\t', 'Ð', '\t', 'ð', '\t', '\t', '\t', 'Ñ', '\t',
            'ñ', '\t', 'N', '\t', 'n', '\t', 'Ò', '\t', 'ò', '\t', 'O', '\t',
            'o', '\t', 'Ó', '\t', 'ó', '\t', 'O', '\t', 'o', '\t', 'Ô', '\t',
            'ô', '\t', 'O', '\t', 'o', '\t', 'Õ', '\t', 'õ', '\t', 'O', '\t',
            'o', '\t', 'Ö', '\t', 'ö', '\t', 'O', '\t', 'o', '\t', 'Ø', '\t',
            'ø', '\t', 'O', '\t', 'o', '\t', 'Ù', '\t', 'ù', '\t', 'U', '\t',
            'u', '\t', 'Ú', '\t', 'ú', '\t', 'U', '\t', 'u', '\t', 'Û', '\t',
            'û', '\t', 'U', '\t', 'u', '\t', 'Ü', '\t', 'ü', '\t', 'U', '\t',
            'u', '\t', 'Ý', '\t', 'ý', '\t', 'Y', '\t', 'y', '\t', 'Þ', '\t',
            'þ', '\t', '\t', '\t', '\t', 'ß', '\t', '\t', 's', '\t', 'Ÿ', '\t',
            'ÿ', '\t', 'Y', '\t', 'y', '\t', 'Ā', '\t', 'ā', '\t', 'A', '\t',
            'a', '\t', 'Ă', '\t', 'ă', '\t', 'A', '\t', 'a', '\t', 'Ą', '\t',
            'ą', '\t', 'A', '\t', 'a', '\t', 'Ć', '\t', 'ć', '\t', 'C', '\t',
            'c', '\t', 'Ĉ', '\t', 'ĉ', '\t', 'C', '\t', 'c', '\t', 'Ċ', '\t',
            'ċ', '\t', 'C', '\t', 'c', '\t', 'Č', '\t', 'č', '\t', 'C', '\t',
            'c', '\t', 'Ď', '\t', 'ď', '\t', 'D', '\t', 'd', '\t', 'Đ', '\t',
            'đ', '\t', 'D', '\t', 'd', '\t', 'Ē', '\t', 'ē', '\t', 'E', '\t',
            'e', '\t', 'Ĕ', '\t', 'ĕ', '\t', 'E', '\t', 'e', '\t', 'Ė', '\t',
            'ė', '\t', 'E', '\t', 'e', '\t', 'Ę', '\t', 'ę', '\t', 'E', '\t',
            'e', '\t', 'Ě', '\t', 'ě', '\t', 'E', '\t', 'e', '\t', 'Ĝ', '\t',
            'ĝ', '\t', 'G', '\t', 'g', '\t', 'Ğ', '\t', 'ğ', '\t', 'G', '\t',
            'g', '\t', 'Ġ', '\t', 'ġ', '\t', 'G', '\t', 'g', '\t', 'Ģ', '\t',
            'ģ', '\t', 'G', '\t', 'g', '\t', 'Ĥ', '\t', 'ĥ', '\t', 'H', '\t',
            'h', '\t', 'Ħ', '\t', 'ħ', '\t', 'H', '\t', 'h', '\t', 'Ĩ', '\t',
            'ĩ', '\t', 'I', '\t', 'i', '\t', 'Ī', '\t', 'ī', '\t', 'I', '\t',
            'i', '\t', 'Ĭ', '\t', 'ĭ', '\t', 'I', '\t', 'i', '\t', 'Į', '\t',
            'į', '\t', 'I', '\t', 'i', '\t', 'İ', '\t', '\t', 'I', '\t', '\t',
            '\t', 'ı', '\t', '\t', 'i', '\t', 'Ĳ', '\t', 'ĳ', '\t', 'I', 'J',
            '\t', 'i', 'j', '\t', 'Ĵ', '\t', 'ĵ', '\t', 'J', '\t', 'j', '\t',
            'Ķ', '\t', 'ķ', '\t', 'K', '\t', 'k', '\t', '\t', 'ĸ', '\t', '\t',
            '\t', 'Ĺ', '\t', 'ĺ', '\t', 'L', '\t', 'l', '\t', 'Ļ', '\t', 'ļ',
            '\t', 'L', '\t', 'l', '\t', 'Ľ', '\t', 'ľ', '\t', 'L', '\t', 'l',
            '\t', 'Ŀ', '\t', 'ŀ', '\t', 'L', '\t', 'l', '\t', 'Ł', '\t', 'ł',
            '\t', 'L', '\t', 'l', '\t', 'Ń', '\t', 'ń', '\t', 'N', '\t', 'n',
            '\t', 'Ņ', '\t', 'ņ', '\t', 'N', '\t', 'n', '\t', 'Ň', '\t', 'ň',
            '\t', 'N', '\t', 'n', '\t', '\t', 'ŉ', '\t', '\t', 'n', '\t',
            'Ŋ', '\t', 'ŋ', '\t', '\t', '\t', 'Ō', '\t', 'ō', '\t', 'O', '\t',
            'o', '\t', 'Ŏ', '\t', 'ŏ', '\t', 'O', '\t', 'o', '\t', 'Ő', '\t',
            'ő', '\t', 'O', '\t', 'o', '\t', 'Œ', '\t', 'œ', '\t', 'O', 'E',
            '\t', 'o', 'e', '\t', 'Ŕ', '\t', 'ŕ', '\t', 'R', '\t', 'r', '\t',
            'Ŗ', '\t', 'ŗ', '\t', 'R', '\t', 'r', '\t', 'Ř', '\t', 'ř', '\t',
            'R', '\t', 'r', '\t', 'Ś', '\t', 'ś', '\t', 'S', '\t', 's', '\t',
            'Ŝ', '\t', 'ŝ', '\t', 'S', '\t', 's', '\t', 'Ş', '\t', 'ş', '\t',
            'S', '\t', 's', '\t', 'Š', '\t', 'š', '\t', 'S', '\t', 's', '\t',
            'Ţ', '\t', 'ţ', '\t', 'T', '\t', 't', '\t', 'Ť', '\t', 'ť', '\t',
            'T', '\t', 't', '\t', 'Ŧ', '\t', 'ŧ', '\t', 'T', '\t', 't', '\t',
            'Ũ', '\t', 'ũ', '\t', 'U', '\t', 'u', '\t', 'Ū', '\t', 'ū', '\t',
            'U', '\t', 'u', '\t', 'Ŭ', '\t', 'ŭ', '\t', 'U', '\t', 'u', '\t',
            'Ů', '\t', 'ů', '\t', 'U', '\t', 'u', '\t', 'Ű', '\t', 'ű', '\t',
            'U', '\t', 'u', '\t', 'Ų', '\t', 'ų', '\t', 'U', '\t', 'u', '\t',
            'Ŵ', '\t', 'ŵ', '\t', 'W', '\t', 'w', '\t', 'Ŷ', '\t', 'ŷ', '\t',
            'Y', '\t', 'y', '\t', 'Ź', '\t', 'ź', '\t', 'Z', '\t', 'z', '\t',
            'Ż', '\t', 'ż', '\t', 'Z', '\t', 'z', '\t', 'Ž', '\t', 'ž', '\t',
            'Z', '\t', 'z', '\t', '\t', 'ſ', '\t', '\t', 's', '\t', 0 };

    // Groups of three tab-separated fields: stem, suffix and the ending that
    // replaces the suffix.
    private static final char[] RULES = { 'b', 'b', 'e', 'd', '\t', 'b',
            'e', 'd', '\t', '\t', 'c', 'c', 'e', 'd', '\t', 'd', '\t', '\t',
            'c', 'c', 'e', 'd', '\t', 'c', 'e', 'd', '\t', '\t', 'd', 'd',
            'e', 'd', '\t', 'e', 'd', '\t', '\t', 'd', 'd', 'e', 'd', '\t',
            'd', 'e', 'd', '\t', '\t', 'f', 'f', 'e', 'd', '\t', 'e', 'd', '\t',
            '\t', 'f', 'f', 'e', 'd', '\t', 'f', 'e', 'd', '\t', '\t', 'g',
            'g', 'e', 'd', '\t', 'e', 'd', '\t', '\t', 'g', 'g', 'e', 'd', '\t',
            'g', 'e', 'd', '\t', '\t', 'c', 'k', 'e', 'd', '\t', 'e', 'd', '\t',
            '\t', 'c', 'k', 'e', 'd', '\t', 'k', 'e', 'd', '\t', '\t', 'k', 'k',
            'e', 'd', '\t', 'k', 'e', 'd', '\t', '\t', 'l', 'l', 'e', 'd', '\t',
            'd', '\t', '\t', 'l', 'l', 'e', 'd', '\t', 'e', 'd', '\t', '\t',
            'l', 'l', 'e', 'd', '\t', 'l', 'e', 'd', '\t', '\t', 'm', 'm', 'e',
            'd', '\t', 'm', 'e', 'd', '\t', '\t', 'm', 'm', 'e', 'd', '\t', 'd',
            '\t', '\t', 'n', 'n', 'e', 'd', '\t', 'n', 'e', 'd', '\t', '\t', 'p',
            'p', 'e', 'd', '\t', 'e', 'd', '\t', '\t', 'p', 'p', 'e', 'd', '\t',
            'p', 'e', 'd', '\t', '\t', 'r', 'r', 'e', 'd', '\t', 'e', 'd', '\t',
            '\t', 'r', 'r', 'e', 'd', '\t', 'r', 'e', 'd', '\t', '\t', 's', 's',
            'e', 'd', '\t', 'e', 'd', '\t', '\t', 's', 's', 'e', 'd', '\t', 's',
            'e', 'd', '\t', '\t', 't', 't', 'e', 'd', '\t', 'd', '\t', '\t', 't',
            't', 'e', 'd', '\t', 'e', 'd', '\t', '\t', 't', 't', 'e', 'd', '\t',
            't', 'e', 'd', '\t', '\t', 'v', 'v', 'e', 'd', '\t', 'v', 'e', 'd',
            '\t', '\t', 'z', 'z', 'e', 'd', '\t', 'e', 'd', '\t', '\t', 'z', 'z',
            'e', 'd', '\t', 'z', 'e', 'd', '\t', '\t', 'i', 'e', 'd', '\t', 'd',
            '\t', '\t', 'i', 'e', 'd', '\t', 'e', 'd', '\t', '\t', 'i', 'e', 'd',
            '\t', 'i', 'e', 'd', '\t', 'y', '\t', 'e', 'd', '\t', 'd', '\t', '\t',
            'e', 'd', '\t', 'e', 'd', '\t', '\t', 'b', 'b', 'e', 'r', '\t', '\t',
            '\t', 'b', 'b', 'e', 'r', '\t', 'b', 'e', 'r', '\t', '\t', 'd', 'd',
            'e', 'r', '\t', '\t', '\t', 'd', 'd', 'e', 'r', '\t', 'e', 'r', '\t',
            '\t', 'd', 'd', 'e', 'r', '\t', 'd', 'e', 'r', '\t', '\t', 'g', 'g',
            'e', 'r', '\t', '\t', '\t', 'g', 'g', 'e', 'r', '\t', 'g', 'e', 'r',
            '\t', '\t', 'l', 'l', 'e', 'r', '\t', '\t', '\t', 'l', 'l', 'e', 'r',
            '\t', 'e', 'r', '\t', '\t', 'l', 'l', 'e', 'r', '\t', 'l', 'e', 'r',
            '\t', '\t', 'm', 'm', 'e', 'r', '\t', '\t', '\t', 'm', 'm', 'e', 'r',
            '\t', 'm', 'e', 'r', '\t', '\t', 'n', 'n', 'e', 'r', '\t', '\t', '\t',
            'n', 'n', 'e', 'r', '\t', 'n', 'e', 'r', '\t', '\t', 'p', 'p', 'e',
            'r', '\t', '\t', '\t', 'p', 'p', 'e', 'r', '\t', 'p', 'e', 'r', '\t',
            '\t', 't', 't', 'e', 'r', '\t', '\t', '\t', 't', 't', 'e', 'r', '\t',
            't', 'e', 'r', '\t', '\t', 'i', 'e', 'r', '\t', 'r', '\t', '\t', 'i',
            'e', 'r', '\t', 'i', 'e', 'r', '\t', 'y', '\t', 'e', 'r', '\t', 'r',
            '\t', '\t', 'e', 'r', '\t', 'e', 'r', '\t', '\t', 'b', 'b', 'e', 's',
            't', '\t', 'b', 'e', 's', 't', '\t', '\t', 'd', 'd', 'e', 's', 't',
            '\t', 'e', 's', 't', '\t', '\t', 'd', 'd', 'e', 's', 't', '\t', 'd',
            'e', 's', 't', '\t', '\t', 'g', 'g', 'e', 's', 't', '\t', '\t', '\t',
            'g', 'g', 'e', 's', 't', '\t', 'g', 'e', 's', 't', '\t', '\t', 'l',
            'l', 'e', 's', 't', '\t', 'e', 's', 't', '\t', '\t', 'l', 'l', 'e',
            's', 't', '\t', 'l', 'e', 's', 't', '\t', '\t', 'm', 'm', 'e', 's',
            't', '\t', 'm', 'e', 's', 't', '\t', '\t', 'n', 'n', 'e', 's', 't',
            '\t', 'n', 'e', 's', 't', '\t', '\t', 'p', 'p', 'e', 's', 't', '\t',
            'p', 'e', 's', 't', '\t', '\t', 't', 't', 'e', 's', 't', '\t', '\t',
            '\t', 't', 't', 'e', 's', 't', '\t', 't', 'e', 's', 't', '\t', '\t',
            'i', 'e', 's', 't', '\t', 's', 't', '\t', '\t', 'i', 'e', 's', 't',
            '\t', 'i', 'e', 's', 't', '\t', 'y', '\t', 'e', 's', 't', '\t', '\t',
            '\t', 'e', 's', 't', '\t', 's', 't', '\t', '\t', 'e', 's', 't', '\t',
            'e', 's', 't', '\t', '\t', 'b', 'b', 'i', 'n', 'g', '\t', 'b', 'i',
            'n', 'g', '\t', '\t', 'c', 'c', 'i', 'n', 'g', '\t', 'c', 'i', 'n',
            'g', '\t', '\t', 'c', 'c', 'i', 'n', 'g', '\t', 'i', 'n', 'g', '\t',
            'e', '\t', 'd', 'd', 'i', 'n', 'g', '\t', 'i', 'n', 'g', '\t', '\t',
            'd', 'd', 'i', 'n', 'g', '\t', 'd', 'i', 'n', 'g', '\t', '\t', 'f',
            'f', 'i', 'n', 'g', '\t', 'i', 'n', 'g', '\t', '\t', 'f', 'f', 'i',
            'n', 'g', '\t', 'f', 'i', 'n', 'g', '\t', '\t', 'g', 'g', 'i', 'n',
            'g', '\t', 'i', 'n', 'g', '\t', '\t', 'g', 'g', 'i', 'n', 'g', '\t',
            'g', 'i', 'n', 'g', '\t', '\t', 'c', 'k', 'i', 'n', 'g', '\t', 'i',
            'n', 'g', '\t', '\t', 'c', 'k', 'i', 'n', 'g', '\t', 'k', 'i', 'n',
            'g', '\t', '\t', 'k', 'k', 'i', 'n', 'g', '\t', 'k', 'i', 'n', 'g',
            '\t', '\t', 'l', 'l', 'i', 'n', 'g', '\t', 'i', 'n', 'g', '\t', '\t',
            'l', 'l', 'i', 'n', 'g', '\t', 'l', 'i', 'n', 'g', '\t', '\t', 'l',
            'l', 'i', 'n', 'g', '\t', 'i', 'n', 'g', '\t', 'e', '\t', 'm', 'm',
            'i', 'n', 'g', '\t', 'm', 'i', 'n', 'g', '\t', '\t', 'm', 'm', 'i',
            'n', 'g', '\t', 'i', 'n', 'g', '\t', 'e', '\t', 'n', 'n', 'i', 'n',
            'g', '\t', 'n', 'i', 'n', 'g', '\t', '\t', 'p', 'p', 'i', 'n', 'g',
            '\t', 'i', 'n', 'g', '\t', '\t', 'p', 'p', 'i', 'n', 'g', '\t', 'p',
            'i', 'n', 'g', '\t', '\t', 'r', 'r', 'i', 'n', 'g', '\t', 'i', 'n',
            'g', '\t', '\t', 'r', 'r', 'i', 'n', 'g', '\t', 'r', 'i', 'n', 'g',
            '\t', '\t', 's', 's', 'i', 'n', 'g', '\t', 'i', 'n', 'g', '\t', '\t',
            's', 's', 'i', 'n', 'g', '\t', 's', 'i', 'n', 'g', '\t', '\t', 't',
            't', 'i', 'n', 'g', '\t', 'i', 'n', 'g', '\t', '\t', 't', 't', 'i',
            'n', 'g', '\t', 't', 'i', 'n', 'g', '\t', '\t', 't', 't', 'i', 'n',
            'g', '\t', 'i', 'n', 'g', '\t', 'e', '\t', 'v', 'v', 'i', 'n', 'g',
            '\t', 'v', 'i', 'n', 'g', '\t', '\t', 'z', 'z', 'i', 'n', 'g', '\t',
            'i', 'n', 'g', '\t', '\t', 'z', 'z', 'i', 'n', 'g', '\t', 'z', 'i',
            'n', 'g', '\t', '\t', 'y', 'i', 'n', 'g', '\t', 'i', 'n', 'g', '\t',
            '\t', 'y', 'i', 'n', 'g', '\t', 'y', 'i', 'n', 'g', '\t', 'i', 'e',
            '\t', 'i', 'n', 'g', '\t', 'i', 'n', 'g', '\t', '\t', 'i', 'n', 'g',
            '\t', 'i', 'n', 'g', '\t', 'e', '\t', 't', 'r', 'i', 'c', 'e', 's',
            '\t', 's', '\t', '\t', 't', 'r', 'i', 'c', 'e', 's', '\t', 'c', 'e',
            's', '\t', 'x', '\t', 'l', 'l', 'e', 's', '\t', 's', '\t', '\t', 'l',
            'l', 'e', 's', '\t', 'e', 's', '\t', '\t', 's', 's', 'e', 's', '\t',
            's', '\t', '\t', 's', 's', 'e', 's', '\t', 'e', 's', '\t', '\t', 's',
            's', 'e', 's', '\t', 's', 'e', 's', '\t', '\t', 'z', 'z', 'e', 's',
            '\t', 'e', 's', '\t', '\t', 'z', 'z', 'e', 's', '\t', 'z', 'e', 's',
            '\t', '\t', 's', 'e', 's', '\t', 's', '\t', '\t', 's', 'e', 's', '\t',
            's', 'e', 's', '\t', 's', 'i', 's', '\t', 'v', 'e', 's', '\t', 's',
            '\t', '\t', 'v', 'e', 's', '\t', 'v', 'e', 's', '\t', 'f', '\t', 's',
            'e', 's', '\t', 's', '\t', 'f', '\t', 'v', 'e', 's', '\t', 'v', 'e',
            's', '\t', 'f', 'e', '\t', 'x', 'e', 's', '\t', 's', '\t', '\t', 'x',
            'e', 's', '\t', 'e', 's', '\t', '\t', 'x', 'e', 's', '\t', 'x', 'e',
            's', '\t', 'x', 'i', 's', '\t', 'i', 'e', 's', '\t', 's', '\t', '\t',
            'i', 'e', 's', '\t', 'i', 'e', 's', '\t', 'y', '\t', 'e', 's', '\t',
            '\t', '\t', 'e', 's', '\t', 's', '\t', '\t', 'e', 's', '\t', 'e', 's',
            '\t', '\t', '\'', 's', '\t', '\t', '\t', '\'', 's', '\t', '\'', 's',
            '\t', '\t', 's', '\t', '\t', '\t', 's', '\t', 's', '\t', '\t', 's',
            '.', '\t', '\t', '\t', 's', '.', '\t', 's', '.', '\t', '.', '\t', 'm',
            'e', 'n', '\t', 'm', 'e', 'n', '\t', 'm', 'a', 'n', ' ', '\t', 'f',
            'e', 'e', 't', '\t', 'f', 'e', 'e', 't', '\t', 'f', 'o', 'o', 't',
            '\t', 'd', 'a', '\t', 'd', 'a', '\t', 'd', 'u', 'm', '\t', 't', 'a',
            '\t', 't', 'a', '\t', 't', 'u', 'm', '\t', 'r', 'e', 'a', 'u', 'x',
            '\t', 'x', '\t', '\t', 0 };

    /**
     * Set only after the letter, punctuation, digit and MAPPINGS tables are loaded; convert and
     * variants return empty results while it is false.
     */
    boolean ready = false;
    /**
     * Once true, convert returns "" and variants returns an empty list for this instance, even
     * though the constructor goes on loading the later tables.
     */
    boolean failed = false;
    /**
     * Upper case to lower case for ASCII letters, full-width letters and the Latin letters in
     * MAPPINGS that have both case fields.
     */
    ReplaceMap lowerMap = new ReplaceMap();
    /**
     * The reverse of lowerMap; toUpper uses it to build the upper-case copies of each rule.
     */
    ReplaceMap upperMap = new ReplaceMap();
    /**
     * Each accented letter in MAPPINGS to its plain form, which can be longer than one char, e.g.
     * Æ to "AE" and ß to "s".
     */
    ReplaceMap ligatureMap = new ReplaceMap();
    /**
     * Every non-empty letter field of MAPPINGS to the empty string, so converting with this map
     * removes those letters.
     */
    ReplaceMap deletionMap = new ReplaceMap();
    /**
     * ASCII letters, digits and PUNCT to their full-width forms; toWide uses it for the wide
     * copies of each rule.
     */
    ReplaceMap wideMap = new ReplaceMap();
    /**
     * The reverse of wideMap, full-width forms back to ASCII letters, digits and PUNCT.
     */
    ReplaceMap narrowMap = new ReplaceMap();
    /**
     * Holds both directions, so one convert pass with it swaps each ASCII digit and its full-width
     * form.
     */
    ReplaceMap digitMap = new ReplaceMap();
    /**
     * The same two-way swap as digitMap, for the pairs of PUNCT and WIDE_PUNCT.
     */
    ReplaceMap punctMap = new ReplaceMap();
    /**
     * Rule objects in load order, four per valid RULES entry; variants tests them in this order,
     * which fixes the order of its results.
     */
    ArrayList rules = new ArrayList();

    /**
     * Loads the tables in a fixed order; when a key is put twice into the same map, the later
     * value replaces the earlier one.
     */
    public TextVariants() {
        if (ready) {
            return;
        }
        // One index walks the four letter tables together; the loop ends at the 0 after the 26
        // letters of UPPER, so it runs 26 times.
        int i = 0;
        while (UPPER[i] != 0) {
            String upper = new String(String.valueOf(UPPER[i]));
            String lower = new String(String.valueOf(LOWER[i]));
            String wideUpper = new String(String.valueOf(WIDE_UPPER[i]));
            String wideLower = new String(String.valueOf(WIDE_LOWER[i]));
            // On an empty string the loop stops and failed is set, which disables convert and
            // variants for this instance.
            if (TextUtils.isEmpty(upper) || TextUtils.isEmpty(lower)
                    || TextUtils.isEmpty(wideUpper)
                    || TextUtils.isEmpty(wideLower)) {
                failed = true;
                break;
            }

            // Each letter yields eight entries, case in both widths and width in both cases; for
            // example 'A' adds A→a to lowerMap and A→Ａ to wideMap.
            lowerMap.put(upper, lower);
            lowerMap.put(wideUpper, wideLower);
            upperMap.put(lower, upper);
            upperMap.put(wideLower, wideUpper);
            wideMap.put(upper, wideUpper);
            wideMap.put(lower, wideLower);
            narrowMap.put(wideUpper, upper);
            narrowMap.put(wideLower, lower);
            i++;
        }

        // Punctuation pairs come from the same index of PUNCT and WIDE_PUNCT, stopping at the 0 in
        // PUNCT.
        int j = 0;
        while (PUNCT[j] != 0) {
            String normal = new String(String.valueOf(PUNCT[j]));
            String wide = new String(String.valueOf(WIDE_PUNCT[j]));
            if (TextUtils.isEmpty(normal) || TextUtils.isEmpty(wide)) {
                failed = true;
                break;
            }

            // wideMap and narrowMap get one direction each, while punctMap receives both, so its
            // keys include the ASCII and the wide char of every pair.
            wideMap.put(normal, wide);
            narrowMap.put(wide, normal);
            punctMap.put(normal, wide);
            punctMap.put(wide, normal);
            j++;
        }

        // Same pairing scheme for the ten digits.
        int k = 0;
        while (DIGITS[k] != 0) {
            String normal = new String(String.valueOf(DIGITS[k]));
            String wide = new String(String.valueOf(WIDE_DIGITS[k]));
            if (TextUtils.isEmpty(normal) || TextUtils.isEmpty(wide)) {
                failed = true;
                break;
            }

            wideMap.put(normal, wide);
            narrowMap.put(wide, normal);
            // Like punctMap, digitMap holds both directions, e.g. '3'→'３' and '３'→'3'.
            digitMap.put(normal, wide);
            digitMap.put(wide, normal);
            k++;
        }

        // loadMappings doesn't call convert, so it can run before ready is set; it adds the paired
        // accented letters to lowerMap and upperMap.
        loadMappings();
        // Must come before loadRules: loadRules calls toWide and toUpper, and convert returns ""
        // while ready is false, so every derived rule would get empty fields.
        ready = true;
        loadRules();
    }

    /**
     * Fields are collected into three builders, each tab moves to the next field, and the third
     * tab completes a rule. For example bbed, tab, bed, tab, tab gives stem "bbed", suffix "bed"
     * and ending "", a rule that turns "grabbed" into "grab".
     */
    private void loadRules() {
        StringBuilder[] ruleTriplet = new StringBuilder[3];
        int i;
        for (i = 0; i < 3; i++) {
            ruleTriplet[i] = new StringBuilder();
        }

        i = 0;
        int j = 0;
        // Stops at the trailing 0; characters after the last complete group of three tabs would
        // never become a rule.
        while (RULES[j] != 0) {
            char c = RULES[j];
            if (c != '\t') {
                ruleTriplet[i].append(c);
            } else {
                i++;
                // Third tab of the group: the builders now hold stem, suffix and ending.
                if (i >= 3) {
                    Rule rule = new Rule(ruleTriplet[0].toString(),
                            ruleTriplet[1].toString(),
                            ruleTriplet[2].toString());
                    // Invalid entries are dropped together with their derived copies, e.g. stem
                    // "'s" with empty suffix and empty ending.
                    if (rule.isValid()) {
                        rules.add(rule);

                        // Converts each field with wideMap, so a rule on "ied" also matches the
                        // full-width spelling of that ending.
                        Rule widerule = new Rule(toWide(rule.getStem()),
                                toWide(rule.getSuffix()),
                                toWide(rule.getEnding()));
                        rules.add(widerule);

                        // Upper-case copy: stem "ied", suffix "ied", ending "y" becomes "IED",
                        // "IED", "Y", so "CARRIED" gives "CARRY".
                        Rule upperrule = new Rule(toUpper(rule.getStem()),
                                toUpper(rule.getSuffix()),
                                toUpper(rule.getEnding()));
                        rules.add(upperrule);

                        // Built from the upper-case copy, so it covers full-width upper case; like
                        // the other copies it is added without an isValid check.
                        Rule upperwiderule = new Rule(toWide(upperrule.getStem()),
                                toWide(upperrule.getSuffix()),
                                toWide(upperrule.getEnding()));
                        rules.add(upperwiderule);
                    }
                    // The next character begins a new stem.
                    i = 0;
                }
                // Clears the builder about to receive the next field; after the reset to 0 this
                // empties the old stem, and builders 1 and 2 are cleared when their turn comes.
                ruleTriplet[i].setLength(0);
            }
            j++;
        }
    }

    /**
     * Reads MAPPINGS four fields at a time with the same tab-driven builder scheme as loadRules
     * and writes each group into up to three maps. An empty field skips only the entries that need
     * it: the group with empty upper case, lower case ß, empty plain upper and plain lower "s"
     * adds ß→"s" to ligatureMap and ß→"" to deletionMap, but nothing to the case maps.
     */
    private void loadMappings() {
        StringBuilder[] mapping = new StringBuilder[4];
        int i;
        for (i = 0; i < 4; i++) {
            mapping[i] = new StringBuilder();
        }

        i = 0;
        int j = 0;
        while (MAPPINGS[j] != 0) {
            char c = MAPPINGS[j];
            if (c != '\t') {
                mapping[i].append(c);
            } else {
                i++;
                // Fourth tab: all four fields of the group are filled.
                if (i >= 4) {
                    // Map the upper and lower case letter to each other.
                    if (!TextUtils.isEmpty(mapping[0])
                            && !TextUtils.isEmpty(mapping[1])) {
                        // Only groups with both case fields feed the case maps; İ has no
                        // lower-case field, so it gets a plain form but no case entry.
                        lowerMap.put(mapping[0].toString(),
                                mapping[1].toString());
                        upperMap.put(mapping[1].toString(),
                                mapping[0].toString());
                    }
                    // Map the accented letters to their plain forms.
                    if (!TextUtils.isEmpty(mapping[0])
                            && !TextUtils.isEmpty(mapping[2])) {
                        // A group with an empty plain field, such as Ð, adds nothing here; a plain
                        // field may be two chars, as with Æ and "AE".
                        ligatureMap.put(mapping[0].toString(),
                                mapping[2].toString());
                    }
                    if (!TextUtils.isEmpty(mapping[1])
                            && !TextUtils.isEmpty(mapping[3])) {
                        ligatureMap.put(mapping[1].toString(),
                                mapping[3].toString());
                    }
                    // Map the accented letters to nothing.
                    if (!TextUtils.isEmpty(mapping[0])) {
                        // Every non-empty letter field becomes a key, including letters that have
                        // no plain form such as Ð and ð.
                        deletionMap.put(mapping[0].toString(), "");
                    }
                    if (!TextUtils.isEmpty(mapping[1])) {
                        deletionMap.put(mapping[1].toString(), "");
                    }
                    i = 0;
                }
                // Same clearing step as in loadRules: empties the builder for the field about to
                // be read.
                mapping[i].setLength(0);
            }
            j++;
        }
    }

    /**
     * Full-width form via wideMap; chars without an entry are kept, e.g. "ied" becomes "ｉｅｄ".
     */
    String toWide(String word) {
        return convert(word, wideMap);
    }

    /**
     * Upper case via upperMap, covering ASCII, full-width and the paired Latin letters, e.g. "ied"
     * becomes "IED".
     */
    String toUpper(String word) {
        return convert(word, upperMap);
    }

    /**
     * Returns the word followed by the result of each matching rule in rule order, with repeats
     * removed, or an empty list if loading failed or isn't finished. For "carried" the rules
     * ied/d, ied/ed, ied/ied→y, ed/d and ed/ed give carrie, carri, carry, carrie and carri, so the
     * list is [carried, carrie, carri, carry].
     */
    ArrayList variants(String word) {
        ArrayList words = new ArrayList();
        if (!ready || failed)
            return words;

        // The original unchanged word is always the first word in the list.
        words.add(word);

        // Add all the variants of this word according to rules in RULES[].
        for (int i = 0; i < rules.size(); i++) {
            // Matching is case-sensitive per rule, so "Carried" still matches the lower-case "ied"
            // rules through its lower-case ending.
            if (((Rule) rules.get(i)).matches(word)) {
                // matches has already checked that the word ends with the suffix, so the cut in
                // replaceSuffix stays within the word.
                String variant = ((Rule) rules.get(i)).replaceSuffix(word);
                words.add(variant);
            }
        }
        // Remove the duplicate words.
        ArrayList uniqueList = unique(words);
        words = new ArrayList(uniqueList);
        return words;
    }

    /**
     * Rebuilds word one char at a time, replacing each char that is a key in map and keeping the
     * others; keys longer than one char can't match because lookup takes a single char. Returns ""
     * when loading isn't ready, has failed, or the map has never had a key put.
     */
    String convert(String word, ReplaceMap map) {
        StringBuilder sb = new StringBuilder();
        if (!ready || failed || map.maxKeyLength <= 0) {
            return sb.toString();
        }
        // Works on UTF-16 code units, so a char outside the Basic Multilingual Plane is looked up
        // as two separate halves.
        for (int j = 0; j < word.length(); j++) {
            char c = word.charAt(j);
            String replacement = map.lookup(c);
            if (replacement != null) {
                sb.append(replacement);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Compares the tail of word with suffix: an empty suffix matches any word and a word shorter
     * than the suffix never matches; ("grabbed", "bed") compares substring(4), which is "bed".
     */
    boolean endsWith(String word, String suffix) {
        int wordLen = word.length();
        int suffixLen = suffix.length();
        if (suffixLen == 0)
            return true;
        if (wordLen < suffixLen)
            return false;

        return word.substring(wordLen - suffixLen).equals(suffix);
    }

    /**
     * Returns a copy with later repeats removed, keeping each string at its first position, so the
     * word variants puts first stays first. Each word is compared with every kept one, so the cost
     * grows with the square of the list size.
     */
    ArrayList unique(ArrayList words) {
        ArrayList uniqueList = new ArrayList();
        for (int i = 0; i < words.size(); i++) {
            boolean uniqueFlag = true;
            for (int j = 0; j < uniqueList.size(); j++) {
                if (((String) uniqueList.get(j)).equals((String) words.get(i)))
                    uniqueFlag = false;
            }
            if (uniqueFlag)
                uniqueList.add((String) words.get(i));
        }
        return new ArrayList(uniqueList);
    }

    /**
     * A word qualifies by ending in stem and is rewritten by cutting suffix off its end and
     * appending ending; in a valid rule the suffix is a tail of the stem, so the stem test implies
     * the suffix test.
     */
    private class Rule {
        String stem;
        String suffix;
        String ending;

        Rule(String stem, String suffix, String ending) {
            this.stem = stem;
            this.suffix = suffix;
            this.ending = ending;
        }

        /**
         * Keeps the word minus the suffix length, then appends ending: "carried" with suffix "ied"
         * and ending "y" keeps "carr" and returns "carry".
         */
        String replaceSuffix(String word) {
            return word.substring(0, word.length() - suffix.length()) + ending;
        }

        String getSuffix() {
            return suffix;
        }

        String getStem() {
            return stem;
        }

        String getEnding() {
            return ending;
        }

        /**
         * Rejects an empty stem, and a rule with both suffix and ending empty, which would return
         * the word unchanged; otherwise requires the suffix to be a tail of the stem, e.g. stem
         * "bbed" and suffix "bed".
         */
        boolean isValid() {
            if (TextUtils.isEmpty(stem)
                    || (TextUtils.isEmpty(suffix) && TextUtils.isEmpty(ending)))
                return false;
            return endsWith(stem, suffix);
        }

        /**
         * Both tests use the outer endsWith, so an empty stem or suffix passes for any word.
         */
        boolean matches(String word) {
            if (endsWith(word, stem) && endsWith(word, suffix))
                return true;
            return false;
        }
    }

    /**
     * Wraps a HashMap from one-char strings to replacement strings and records the longest key
     * put, which convert checks only to see whether the map has any key.
     */
    public class ReplaceMap {
        HashMap map = null;
        int maxKeyLength = 0;

        ReplaceMap() {
            map = new HashMap();
        }

        /**
         * Returns null when the char has no entry, which convert treats as keeping the char
         * unchanged.
         */
        String lookup(char key) {
            // Keys are stored as strings.
            return (String) map.get(String.valueOf(key));
        }

        /**
         * Returns the value the key held before, or null; a repeated key overwrites, so the last
         * put for a char wins.
         */
        String put(String key, String value) {
            if (key.length() > maxKeyLength)
                maxKeyLength = key.length();
            return (String) map.put(key, value);
        }
    }
}
