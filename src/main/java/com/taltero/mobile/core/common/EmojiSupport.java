/*
 * Works out which emoji strings the device can draw, and serves keyboard-ready emoji lists
 * filtered by that answer. Support is measured by pairing a blocklist check with a Paint glyph
 * test for every entry of EmojiData.categories and EmojiData.variants (buildSupportMap and
 * putSupport), and the resulting map is handed to a CacheSession over a CacheStore. loadCache
 * returns a GlyphChecker from an open, non-stale session, or else rebuilds the map, tries to save
 * it, and falls back to checking the in-memory map. getEmojiPairs, getEmojiGroups and
 * getVariantMap each call loadCache once and pass every emoji through resolveEmoji, which tries
 * the string as given and then forms without the U+FE0F selector. A separate static list, filled
 * once at class load under a SystemUtils condition, is used for lookups only by isSingleEmoji.
 */
package com.taltero.mobile.core.common;

import android.graphics.Paint;
import android.text.TextUtils;

import androidx.core.graphics.PaintCompat;

import com.taltero.mobile.core.keyboard.EmojiData;

import emoji.cache.CacheSession;
import emoji.cache.CacheStore;
import emoji.cache.GlyphChecker;
import emoji.cache.MapGlyphChecker;
import emoji.cache.SdkBlocklist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Declared abstract, and every member is static, so callers use it through the class name rather
 * than through instances.
 */
public abstract class EmojiSupport {

    /**
     * Raw list of literal strings that isSingleEmoji treats as a lookup set. Only the static block
     * fills it, at most once, and no other method here changes it. A lookup is a linear scan that
     * compares each element with equals.
     */
    private final static ArrayList emojis = new ArrayList();

    static {
        // Runs once, when the class initializes. If SystemUtils.isLegacyPopupDisabled() is false
        // at that moment, the list stays empty for the life of the class, and isSingleEmoji then
        // returns false for every input.
        if (emojis.size() == 0 && SystemUtils.isLegacyPopupDisabled()) {
            populateEmojis();
        }
    }

    /**
     * Measures support for the tier now, ignoring any cached data, and returns whether the session
     * stored the map. The boolean reports the save result, not whether any emoji has a glyph. The
     * cost is one glyph test per emoji plus up to two per fallback form.
     */
    public static boolean isSupported(CacheStore store, CacheStore.CacheTier tier) {
        Map map = buildSupportMap(tier);
        CacheSession session = new CacheSession(store);
        // The map is passed as built. No filtering happens here, so entries with false values are
        // stored too.
        return session.save(tier, map);
    }

    /**
     * Builds a map from each emoji string, and from each fallback form tried for it, to a Boolean
     * that is true only when the blocklist allows the original emoji and Paint has a glyph for
     * that form. Categories are processed first, then variant keys with their variant arrays. A
     * string reached more than once keeps the value written last, so the same base form can end up
     * with whichever value its last originating emoji produced.
     */
    public static Map buildSupportMap(CacheStore.CacheTier tier) {
        Map supported = new HashMap();
        // One Paint and one blocklist are shared across every putSupport call in this build,
        // instead of being created per emoji.
        Paint paint = new Paint();
        SdkBlocklist blocklist = new SdkBlocklist();

        // This local array shadows the static emojis field. The loops read EmojiData.categories,
        // not the list used by isSingleEmoji.
        String[][] emojis = EmojiData.categories;
        for (String[] strings : emojis) {
            for (String emoji : strings) {
                putSupport(blocklist, paint, supported, emoji, tier);
            }
        }

        Map variants = EmojiData.variants;
        Iterator iterator = variants.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            // The key is measured as well as its variants, so a key that appears in no category
            // still gets an entry.
            putSupport(blocklist, paint, supported, key, tier);
            String[] value = (String[]) entry.getValue();
            for (String emoji : value) {
                // Variant entries pass through the same fallback logic as category entries, so
                // their stripped forms also land in the map.
                putSupport(blocklist, paint, supported, emoji, tier);
            }
        }
        return supported;
    }

    /**
     * Answers from the cache only and never measures glyphs. It returns false when store is null,
     * when the session is not open, or when it is stale. For example, after a cache goes stale
     * this returns false even if the stored value was true, until something saves again.
     */
    public static boolean isSupportedCached(CacheStore store, CacheStore.CacheTier tier) {
        if (store != null) {
            CacheSession session = new CacheSession(store);
            // Only a session that is both open and current is trusted. Any other session is closed
            // before falling through to false.
            if (session.isOpen() && !session.isStale()) {
                return session.isSupported(tier);
            }
            session.close();
        }
        // False here means "no usable cached answer" as well as "not supported". Callers cannot
        // tell the two apart from the return value.
        return false;
    }

    /**
     * Static synchronized, so concurrent callers of this method wait for one another and do not
     * measure and save at the same time. The returned checker is never null, because the last
     * branch substitutes a MapGlyphChecker. Every public list method calls this, so a missing
     * cache costs a full glyph measurement on each such call until a save succeeds.
     */
    private static synchronized GlyphChecker loadCache(CacheStore store, CacheStore.CacheTier tier) {
        GlyphChecker checker = null;
        if (store != null) {
            CacheSession session = new CacheSession(store);
            // A cached checker is taken only from an open, non-stale session. If getChecker
            // returns null here, checker stays null and the method still rebuilds below.
            if (session.isOpen() && !session.isStale()) {
                checker = session.getChecker(tier);
            } else {
                session.close();
            }
        }
        // Reached when store is null, the session was unusable, or the cached session produced no
        // checker.
        if (checker == null) {
            // No usable cache: measure glyph support now and try to store it.
            Map supported = buildSupportMap(tier);
            // A fresh session is created for the save. The saved checker is read back through that
            // same session only if it reports open and current after saving.
            CacheSession session = new CacheSession(store);
            if (session.save(tier, supported)) {
                if (session.isOpen() && !session.isStale()) {
                    checker = session.getChecker(tier);
                } else {
                    session.close();
                }
            }
            // When saving failed or reading back gave nothing, the freshly measured map answers
            // glyph queries directly. Callers still get results for this call even without a
            // working cache.
            if (checker == null) {
                checker = new MapGlyphChecker(supported);
            }
        }
        // Whichever path ran, the checker is built from the same kind of data that buildSupportMap
        // produces, either as stored or straight from memory.
        return checker;
    }

    /**
     * Returns a flat array that alternates each original string with its resolved form. For
     * example, categories [["a","b"]] and one variant key "k" give ["a", ra, "b", rb, "k", rk].
     * Variant arrays contribute nothing; only their keys are listed. The length is always twice
     * the number of category entries plus variant keys.
     */
    public static String[] getEmojiPairs(CacheStore store, CacheStore.CacheTier tier) {
        ArrayList pairs = new ArrayList();
        GlyphChecker checker = loadCache(store, tier);
        for (String[] strings : EmojiData.categories) {
            for (String emoji : strings) {
                String resolved = resolveEmoji(checker, emoji);
                pairs.add(emoji);
                // A null from resolveEmoji becomes "", so position 2i is always an original and
                // 2i+1 its partner, and a consumer can spot undrawable entries by the empty
                // partner.
                if (TextUtils.isEmpty(resolved)) {
                    resolved = "";
                }
                pairs.add(resolved);
            }
        }
        Map variants = EmojiData.variants;
        Iterator iterator = variants.entrySet().iterator();
        while (iterator.hasNext()) {
            // Variant keys follow all category entries, in whatever order the variants map
            // iterates. A key that also appears in a category is listed twice.
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            String resolved = resolveEmoji(checker, key);
            pairs.add(key);
            if (TextUtils.isEmpty(resolved)) {
                resolved = "";
            }
            pairs.add(resolved);
        }
        String[] result = new String[pairs.size()];
        // The presized array is filled in place and returned, so result and the return value are
        // the same array.
        return (String[]) pairs.toArray(result);
    }

    /**
     * Returns one inner array per category, in EmojiData.categories order, holding only the
     * resolved forms; entries with no drawable form are dropped. A category in which nothing
     * resolves becomes an empty array rather than being removed, so group index i still matches
     * category index i.
     */
    public static String[][] getEmojiGroups(CacheStore store, CacheStore.CacheTier tier) {
        ArrayList groups = new ArrayList();
        GlyphChecker checker = loadCache(store, tier);
        for (String[] strings : EmojiData.categories) {
            ArrayList group = new ArrayList();
            for (String emoji : strings) {
                String resolved = resolveEmoji(checker, emoji);
                if (!TextUtils.isEmpty(resolved)) {
                    group.add(resolved);
                }
            }
            // The group is added even when it is empty, which preserves the index alignment
            // described above.
            groups.add(group);
        }

        String[][] result = new String[groups.size()][];
        for (int i = 0; i < groups.size(); i++) {
            ArrayList array = (ArrayList) groups.get(i);
            // Passing new String[0] lets toArray allocate an array sized exactly to the group.
            result[i] = (String[]) array.toArray(new String[0]);
        }
        return result;
    }

    /**
     * Returns a fixed constant string. Nothing in this class reads it.
     */
    public static String getDataVersion() {
        return "25111201";
    }

    // Returns the emoji, or a form without the U+FE0F variation selector that has a glyph, else null.
    public static String resolveEmoji(GlyphChecker glyphs, String emoji) {
        if (!glyphs.hasGlyph(emoji)) {
            // Requiring at least two chars stops a lone selector from being cut down to an empty
            // string and tested.
            if (emoji.length() >= 2 && emoji.endsWith("\ufe0f")) {
                String base = emoji.substring(0, emoji.length() - 1);
                if (glyphs.hasGlyph(base)) {
                    return base;
                }
                // replace removes every occurrence, including selectors in the middle of a
                // sequence, not just the trailing one.
                String stripped = emoji.replace("\ufe0f", "");
                if (!base.equals(stripped) && glyphs.hasGlyph(stripped)) {
                    return stripped;
                }
            }
            // Null signals "not drawable". Callers here test the result with TextUtils.isEmpty,
            // which treats null and "" alike.
            return null;
        }
        // The original is returned unchanged when it is drawable, so a supported string keeps its
        // selectors.
        return emoji;
    }

    /**
     * Maps each variant key's resolved form to the resolved forms of its variants. Keys that do
     * not resolve are skipped, and variants that do not resolve are dropped from the list. Only
     * keys from EmojiData.variants are considered; category entries never appear unless they are
     * also keys.
     */
    public static Map getVariantMap(CacheStore store, CacheStore.CacheTier tier) {
        HashMap variantMap = new HashMap();
        GlyphChecker checker = loadCache(store, tier);
        Map variants = EmojiData.variants;
        Iterator iterator = variants.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Entries are stored under the resolved key. Two keys that resolve to the same string
            // share one slot, and the one visited later replaces the earlier.
            String base = resolveEmoji(checker, (String) entry.getKey());
            if (!TextUtils.isEmpty(base)) {
                ArrayList resolvedVariants = new ArrayList();
                String[] variantArray = (String[]) entry.getValue();
                int length = variantArray.length;
                // Variant order is kept, minus unresolvable entries, so the popup order follows
                // the source array.
                for (int i = 0; i < length; i++) {
                    String variant = resolveEmoji(checker, variantArray[i]);
                    if (!TextUtils.isEmpty(variant)) {
                        resolvedVariants.add(variant);
                    }
                }
                // An entry is kept only when it offers a real choice: two or more resolved
                // variants, or exactly one that differs from the key. For key "A", variants ["A"]
                // are skipped, while ["A","B"] and ["B"] are kept. A key with no resolved variants
                // is always skipped.
                if (resolvedVariants.size() > 1 || (resolvedVariants.size() == 1 && !((String) resolvedVariants.get(0)).equals(base))) {
                    String[] res = new String[resolvedVariants.size()];
                    res = (String[]) resolvedVariants.toArray(res);
                    // The value is a new array per key, built from this call's resolution, so it
                    // reflects the checker returned by loadCache for this tier.
                    variantMap.put(base, res);
                }
            }
        }
        // Empty when no variant offers a choice on this device. An empty map is returned, not
        // null.
        return variantMap;
    }

    /**
     * Appends a fixed sequence of literal strings to the static list. Only the static block calls
     * it, after checking that the list is empty, so it runs at most once per class load. Order has
     * no effect on isSingleEmoji, which only tests membership.
     */
    private static void populateEmojis() {
        emojis.add("\u00A9");
        emojis.add("\u00AE");
        emojis.add("\u203C");
        emojis.add("\u2049");
        emojis.add("\u2122");
        emojis.add("\u2139");
        emojis.add("\u2194");
        emojis.add("\u2195");
        emojis.add("\u2196");
        emojis.add("\u2197");
        emojis.add("\u2198");
        emojis.add("\u2199");
        emojis.add("\u21A9");
        emojis.add("\u21AA");
        emojis.add("\u231A");
        emojis.add("\u231B");
        emojis.add("\u23E9");
        emojis.add("\u23EA");
        emojis.add("\u23EB");
        emojis.add("\u23EC");
        emojis.add("\u23F0");
        emojis.add("\u23F3");
        emojis.add("\u24C2");
        emojis.add("\u25AA");
        emojis.add("\u25AB");
        emojis.add("\u25B6");
        emojis.add("\u25C0");
        emojis.add("\u25FB");
        emojis.add("\u25FC");
        emojis.add("\u25FD");
        emojis.add("\u25FE");
        emojis.add("\u2600");
        emojis.add("\u2601");
        emojis.add("\u260E");
        emojis.add("\u2611");
        emojis.add("\u2614");
        emojis.add("\u2615");
        emojis.add("\u261D");
        emojis.add("\u263A");
        emojis.add("\u2648");
        emojis.add("\u2649");
        emojis.add("\u264A");
        emojis.add("\u264B");
        emojis.add("\u264C");
        emojis.add("\u264D");
        emojis.add("\u264E");
        emojis.add("\u264F");
        emojis.add("\u2650");
        emojis.add("\u2651");
        emojis.add("\u2652");
        emojis.add("\u2653");
        emojis.add("\u2660");
        emojis.add("\u2663");
        emojis.add("\u2665");
        emojis.add("\u2666");
        emojis.add("\u2668");
        emojis.add("\u267B");
        emojis.add("\u267F");
        emojis.add("\u2693");
        emojis.add("\u26A0");
        emojis.add("\u26A1");
        emojis.add("\u26AA");
        emojis.add("\u26AB");
        emojis.add("\u26BD");
        emojis.add("\u26BE");
        emojis.add("\u26C4");
        emojis.add("\u26C5");
        emojis.add("\u26CE");
        emojis.add("\u26D4");
        emojis.add("\u26EA");
        emojis.add("\u26F2");
        emojis.add("\u26F3");
        emojis.add("\u26F5");
        emojis.add("\u26FA");
        emojis.add("\u26FD");
        emojis.add("\u2702");
        emojis.add("\u2705");
        emojis.add("\u2708");
        emojis.add("\u2709");
        emojis.add("\u270A");
        emojis.add("\u270B");
        emojis.add("\u270C");
        emojis.add("\u270F");
        emojis.add("\u2712");
        emojis.add("\u2714");
        emojis.add("\u2716");
        emojis.add("\u2728");
        emojis.add("\u2733");
        emojis.add("\u2734");
        emojis.add("\u2744");
        emojis.add("\u2747");
        emojis.add("\u274C");
        emojis.add("\u274E");
        emojis.add("\u2753");
        emojis.add("\u2754");
        emojis.add("\u2755");
        emojis.add("\u2757");
        emojis.add("\u2764");
        emojis.add("\u2795");
        emojis.add("\u2796");
        emojis.add("\u2797");
        emojis.add("\u27A1");
        emojis.add("\u27B0");
        emojis.add("\u27BF");
        emojis.add("\u2934");
        emojis.add("\u2935");
        emojis.add("\u2B05");
        emojis.add("\u2B06");
        emojis.add("\u2B07");
        emojis.add("\u2B1B");
        emojis.add("\u2B1C");
        emojis.add("\u2B50");
        emojis.add("\u2B55");
        emojis.add("\u3030");
        emojis.add("\u303D");
        emojis.add("\u3297");
        emojis.add("\u3299");
        emojis.add("\uD83C\uDC04");
        emojis.add("\uD83C\uDCCF");
        emojis.add("\uD83C\uDD70");
        emojis.add("\uD83C\uDD71");
        emojis.add("\uD83C\uDD7E");
        emojis.add("\uD83C\uDD7F");
        emojis.add("\uD83C\uDD8E");
        emojis.add("\uD83C\uDD91");
        emojis.add("\uD83C\uDD92");
        emojis.add("\uD83C\uDD93");
        emojis.add("\uD83C\uDD94");
        emojis.add("\uD83C\uDD95");
        emojis.add("\uD83C\uDD96");
        emojis.add("\uD83C\uDD97");
        emojis.add("\uD83C\uDD98");
        emojis.add("\uD83C\uDD99");
        emojis.add("\uD83C\uDD9A");
        emojis.add("\uD83C\uDE01");
        emojis.add("\uD83C\uDE02");
        emojis.add("\uD83C\uDE1A");
        emojis.add("\uD83C\uDE2F");
        emojis.add("\uD83C\uDE32");
        emojis.add("\uD83C\uDE33");
        emojis.add("\uD83C\uDE34");
        emojis.add("\uD83C\uDE35");
        emojis.add("\uD83C\uDE36");
        emojis.add("\uD83C\uDE37");
        emojis.add("\uD83C\uDE38");
        emojis.add("\uD83C\uDE39");
        emojis.add("\uD83C\uDE3A");
        emojis.add("\uD83C\uDE50");
        emojis.add("\uD83C\uDE51");
        emojis.add("\uD83C\uDF00");
        emojis.add("\uD83C\uDF01");
        emojis.add("\uD83C\uDF02");
        emojis.add("\uD83C\uDF03");
        emojis.add("\uD83C\uDF04");
        emojis.add("\uD83C\uDF05");
        emojis.add("\uD83C\uDF06");
        emojis.add("\uD83C\uDF07");
        emojis.add("\uD83C\uDF08");
        emojis.add("\uD83C\uDF09");
        emojis.add("\uD83C\uDF0A");
        emojis.add("\uD83C\uDF0B");
        emojis.add("\uD83C\uDF0C");
        emojis.add("\uD83C\uDF0F");
        emojis.add("\uD83C\uDF11");
        emojis.add("\uD83C\uDF13");
        emojis.add("\uD83C\uDF14");
        emojis.add("\uD83C\uDF15");
        emojis.add("\uD83C\uDF19");
        emojis.add("\uD83C\uDF1B");
        emojis.add("\uD83C\uDF1F");
        emojis.add("\uD83C\uDF20");
        emojis.add("\uD83C\uDF30");
        emojis.add("\uD83C\uDF31");
        emojis.add("\uD83C\uDF34");
        emojis.add("\uD83C\uDF35");
        emojis.add("\uD83C\uDF37");
        emojis.add("\uD83C\uDF38");
        emojis.add("\uD83C\uDF39");
        emojis.add("\uD83C\uDF3A");
        emojis.add("\uD83C\uDF3B");
        emojis.add("\uD83C\uDF3C");
        emojis.add("\uD83C\uDF3D");
        emojis.add("\uD83C\uDF3E");
        emojis.add("\uD83C\uDF3F");
        emojis.add("\uD83C\uDF40");
        emojis.add("\uD83C\uDF41");
        emojis.add("\uD83C\uDF42");
        emojis.add("\uD83C\uDF43");
        emojis.add("\uD83C\uDF44");
        emojis.add("\uD83C\uDF45");
        emojis.add("\uD83C\uDF46");
        emojis.add("\uD83C\uDF47");
        emojis.add("\uD83C\uDF48");
        emojis.add("\uD83C\uDF49");
        emojis.add("\uD83C\uDF4A");
        emojis.add("\uD83C\uDF4C");
        emojis.add("\uD83C\uDF4D");
        emojis.add("\uD83C\uDF4E");
        emojis.add("\uD83C\uDF4F");
        emojis.add("\uD83C\uDF51");
        emojis.add("\uD83C\uDF52");
        emojis.add("\uD83C\uDF53");
        emojis.add("\uD83C\uDF54");
        emojis.add("\uD83C\uDF55");
        emojis.add("\uD83C\uDF56");
        emojis.add("\uD83C\uDF57");
        emojis.add("\uD83C\uDF58");
        emojis.add("\uD83C\uDF59");
        emojis.add("\uD83C\uDF5A");
        emojis.add("\uD83C\uDF5B");
        emojis.add("\uD83C\uDF5C");
        emojis.add("\uD83C\uDF5D");
        emojis.add("\uD83C\uDF5E");
        emojis.add("\uD83C\uDF5F");
        emojis.add("\uD83C\uDF60");
        emojis.add("\uD83C\uDF61");
        emojis.add("\uD83C\uDF62");
        emojis.add("\uD83C\uDF63");
        emojis.add("\uD83C\uDF64");
        emojis.add("\uD83C\uDF65");
        emojis.add("\uD83C\uDF66");
        emojis.add("\uD83C\uDF67");
        emojis.add("\uD83C\uDF68");
        emojis.add("\uD83C\uDF69");
        emojis.add("\uD83C\uDF6A");
        emojis.add("\uD83C\uDF6B");
        emojis.add("\uD83C\uDF6C");
        emojis.add("\uD83C\uDF6D");
        emojis.add("\uD83C\uDF6E");
        emojis.add("\uD83C\uDF6F");
        emojis.add("\uD83C\uDF70");
        emojis.add("\uD83C\uDF71");
        emojis.add("\uD83C\uDF72");
        emojis.add("\uD83C\uDF73");
        emojis.add("\uD83C\uDF74");
        emojis.add("\uD83C\uDF75");
        emojis.add("\uD83C\uDF76");
        emojis.add("\uD83C\uDF77");
        emojis.add("\uD83C\uDF78");
        emojis.add("\uD83C\uDF79");
        emojis.add("\uD83C\uDF7A");
        emojis.add("\uD83C\uDF7B");
        emojis.add("\uD83C\uDF80");
        emojis.add("\uD83C\uDF81");
        emojis.add("\uD83C\uDF82");
        emojis.add("\uD83C\uDF83");
        emojis.add("\uD83C\uDF84");
        emojis.add("\uD83C\uDF85");
        emojis.add("\uD83C\uDF86");
        emojis.add("\uD83C\uDF87");
        emojis.add("\uD83C\uDF88");
        emojis.add("\uD83C\uDF89");
        emojis.add("\uD83C\uDF8A");
        emojis.add("\uD83C\uDF8B");
        emojis.add("\uD83C\uDF8C");
        emojis.add("\uD83C\uDF8D");
        emojis.add("\uD83C\uDF8E");
        emojis.add("\uD83C\uDF8F");
        emojis.add("\uD83C\uDF90");
        emojis.add("\uD83C\uDF91");
        emojis.add("\uD83C\uDF92");
        emojis.add("\uD83C\uDF93");
        emojis.add("\uD83C\uDFA0");
        emojis.add("\uD83C\uDFA1");
        emojis.add("\uD83C\uDFA2");
        emojis.add("\uD83C\uDFA3");
        emojis.add("\uD83C\uDFA4");
        emojis.add("\uD83C\uDFA5");
        emojis.add("\uD83C\uDFA6");
        emojis.add("\uD83C\uDFA7");
        emojis.add("\uD83C\uDFA8");
        emojis.add("\uD83C\uDFA9");
        emojis.add("\uD83C\uDFAA");
        emojis.add("\uD83C\uDFAB");
        emojis.add("\uD83C\uDFAC");
        emojis.add("\uD83C\uDFAD");
        emojis.add("\uD83C\uDFAE");
        emojis.add("\uD83C\uDFAF");
        emojis.add("\uD83C\uDFB0");
        emojis.add("\uD83C\uDFB1");
        emojis.add("\uD83C\uDFB2");
        emojis.add("\uD83C\uDFB3");
        emojis.add("\uD83C\uDFB4");
        emojis.add("\uD83C\uDFB5");
        emojis.add("\uD83C\uDFB6");
        emojis.add("\uD83C\uDFB7");
        emojis.add("\uD83C\uDFB8");
        emojis.add("\uD83C\uDFB9");
        emojis.add("\uD83C\uDFBA");
        emojis.add("\uD83C\uDFBB");
        emojis.add("\uD83C\uDFBC");
        emojis.add("\uD83C\uDFBD");
        emojis.add("\uD83C\uDFBE");
        emojis.add("\uD83C\uDFBF");
        emojis.add("\uD83C\uDFC0");
        emojis.add("\uD83C\uDFC1");
        emojis.add("\uD83C\uDFC2");
        emojis.add("\uD83C\uDFC3");
        emojis.add("\uD83C\uDFC4");
        emojis.add("\uD83C\uDFC6");
        emojis.add("\uD83C\uDFC8");
        emojis.add("\uD83C\uDFCA");
        emojis.add("\uD83C\uDFE0");
        emojis.add("\uD83C\uDFE1");
        emojis.add("\uD83C\uDFE2");
        emojis.add("\uD83C\uDFE3");
        emojis.add("\uD83C\uDFE5");
        emojis.add("\uD83C\uDFE6");
        emojis.add("\uD83C\uDFE7");
        emojis.add("\uD83C\uDFE8");
        emojis.add("\uD83C\uDFE9");
        emojis.add("\uD83C\uDFEA");
        emojis.add("\uD83C\uDFEB");
        emojis.add("\uD83C\uDFEC");
        emojis.add("\uD83C\uDFED");
        emojis.add("\uD83C\uDFEE");
        emojis.add("\uD83C\uDFEF");
        emojis.add("\uD83C\uDFF0");
        emojis.add("\uD83D\uDC0C");
        emojis.add("\uD83D\uDC0D");
        emojis.add("\uD83D\uDC0E");
        emojis.add("\uD83D\uDC11");
        emojis.add("\uD83D\uDC12");
        emojis.add("\uD83D\uDC14");
        emojis.add("\uD83D\uDC17");
        emojis.add("\uD83D\uDC18");
        emojis.add("\uD83D\uDC19");
        emojis.add("\uD83D\uDC1A");
        emojis.add("\uD83D\uDC1B");
        emojis.add("\uD83D\uDC1C");
        emojis.add("\uD83D\uDC1D");
        emojis.add("\uD83D\uDC1E");
        emojis.add("\uD83D\uDC1F");
        emojis.add("\uD83D\uDC20");
        emojis.add("\uD83D\uDC21");
        emojis.add("\uD83D\uDC22");
        emojis.add("\uD83D\uDC23");
        emojis.add("\uD83D\uDC24");
        emojis.add("\uD83D\uDC25");
        emojis.add("\uD83D\uDC26");
        emojis.add("\uD83D\uDC27");
        emojis.add("\uD83D\uDC28");
        emojis.add("\uD83D\uDC29");
        emojis.add("\uD83D\uDC2B");
        emojis.add("\uD83D\uDC2C");
        emojis.add("\uD83D\uDC2D");
        emojis.add("\uD83D\uDC2E");
        emojis.add("\uD83D\uDC2F");
        emojis.add("\uD83D\uDC30");
        emojis.add("\uD83D\uDC31");
        emojis.add("\uD83D\uDC32");
        emojis.add("\uD83D\uDC33");
        emojis.add("\uD83D\uDC34");
        emojis.add("\uD83D\uDC35");
        emojis.add("\uD83D\uDC36");
        emojis.add("\uD83D\uDC37");
        emojis.add("\uD83D\uDC38");
        emojis.add("\uD83D\uDC39");
        emojis.add("\uD83D\uDC3A");
        emojis.add("\uD83D\uDC3B");
        emojis.add("\uD83D\uDC3C");
        emojis.add("\uD83D\uDC3D");
        emojis.add("\uD83D\uDC3E");
        emojis.add("\uD83D\uDC40");
        emojis.add("\uD83D\uDC42");
        emojis.add("\uD83D\uDC43");
        emojis.add("\uD83D\uDC44");
        emojis.add("\uD83D\uDC45");
        emojis.add("\uD83D\uDC46");
        emojis.add("\uD83D\uDC47");
        emojis.add("\uD83D\uDC48");
        emojis.add("\uD83D\uDC49");
        emojis.add("\uD83D\uDC4A");
        emojis.add("\uD83D\uDC4B");
        emojis.add("\uD83D\uDC4C");
        emojis.add("\uD83D\uDC4D");
        emojis.add("\uD83D\uDC4E");
        emojis.add("\uD83D\uDC4F");
        emojis.add("\uD83D\uDC50");
        emojis.add("\uD83D\uDC51");
        emojis.add("\uD83D\uDC52");
        emojis.add("\uD83D\uDC53");
        emojis.add("\uD83D\uDC54");
        emojis.add("\uD83D\uDC55");
        emojis.add("\uD83D\uDC56");
        emojis.add("\uD83D\uDC57");
        emojis.add("\uD83D\uDC58");
        emojis.add("\uD83D\uDC59");
        emojis.add("\uD83D\uDC5A");
        emojis.add("\uD83D\uDC5B");
        emojis.add("\uD83D\uDC5C");
        emojis.add("\uD83D\uDC5D");
        emojis.add("\uD83D\uDC5E");
        emojis.add("\uD83D\uDC5F");
        emojis.add("\uD83D\uDC60");
        emojis.add("\uD83D\uDC61");
        emojis.add("\uD83D\uDC62");
        emojis.add("\uD83D\uDC63");
        emojis.add("\uD83D\uDC64");
        emojis.add("\uD83D\uDC66");
        emojis.add("\uD83D\uDC67");
        emojis.add("\uD83D\uDC68");
        emojis.add("\uD83D\uDC69");
        emojis.add("\uD83D\uDC6A");
        emojis.add("\uD83D\uDC6B");
        emojis.add("\uD83D\uDC6E");
        emojis.add("\uD83D\uDC6F");
        emojis.add("\uD83D\uDC70");
        emojis.add("\uD83D\uDC71");
        emojis.add("\uD83D\uDC72");
        emojis.add("\uD83D\uDC73");
        emojis.add("\uD83D\uDC74");
        emojis.add("\uD83D\uDC75");
        emojis.add("\uD83D\uDC76");
        emojis.add("\uD83D\uDC77");
        emojis.add("\uD83D\uDC78");
        emojis.add("\uD83D\uDC79");
        emojis.add("\uD83D\uDC7A");
        emojis.add("\uD83D\uDC7B");
        emojis.add("\uD83D\uDC7C");
        emojis.add("\uD83D\uDC7D");
        emojis.add("\uD83D\uDC7E");
        emojis.add("\uD83D\uDC7F");
        emojis.add("\uD83D\uDC80");
        emojis.add("\uD83D\uDC81");
        emojis.add("\uD83D\uDC82");
        emojis.add("\uD83D\uDC83");
        emojis.add("\uD83D\uDC84");
        emojis.add("\uD83D\uDC85");
        emojis.add("\uD83D\uDC86");
        emojis.add("\uD83D\uDC87");
        emojis.add("\uD83D\uDC88");
        emojis.add("\uD83D\uDC89");
        emojis.add("\uD83D\uDC8A");
        emojis.add("\uD83D\uDC8B");
        emojis.add("\uD83D\uDC8C");
        emojis.add("\uD83D\uDC8D");
        emojis.add("\uD83D\uDC8E");
        emojis.add("\uD83D\uDC8F");
        emojis.add("\uD83D\uDC90");
        emojis.add("\uD83D\uDC91");
        emojis.add("\uD83D\uDC92");
        emojis.add("\uD83D\uDC93");
        emojis.add("\uD83D\uDC94");
        emojis.add("\uD83D\uDC95");
        emojis.add("\uD83D\uDC96");
        emojis.add("\uD83D\uDC97");
        emojis.add("\uD83D\uDC98");
        emojis.add("\uD83D\uDC99");
        emojis.add("\uD83D\uDC9A");
        emojis.add("\uD83D\uDC9B");
        emojis.add("\uD83D\uDC9C");
        emojis.add("\uD83D\uDC9D");
        emojis.add("\uD83D\uDC9E");
        emojis.add("\uD83D\uDC9F");
        emojis.add("\uD83D\uDCA0");
        emojis.add("\uD83D\uDCA1");
        emojis.add("\uD83D\uDCA2");
        emojis.add("\uD83D\uDCA3");
        emojis.add("\uD83D\uDCA4");
        emojis.add("\uD83D\uDCA5");
        emojis.add("\uD83D\uDCA6");
        emojis.add("\uD83D\uDCA7");
        emojis.add("\uD83D\uDCA8");
        emojis.add("\uD83D\uDCA9");
        emojis.add("\uD83D\uDCAA");
        emojis.add("\uD83D\uDCAB");
        emojis.add("\uD83D\uDCAC");
        emojis.add("\uD83D\uDCAE");
        emojis.add("\uD83D\uDCAF");
        emojis.add("\uD83D\uDCB0");
        emojis.add("\uD83D\uDCB1");
        emojis.add("\uD83D\uDCB2");
        emojis.add("\uD83D\uDCB3");
        emojis.add("\uD83D\uDCB4");
        emojis.add("\uD83D\uDCB5");
        emojis.add("\uD83D\uDCB8");
        emojis.add("\uD83D\uDCB9");
        emojis.add("\uD83D\uDCBA");
        emojis.add("\uD83D\uDCBB");
        emojis.add("\uD83D\uDCBC");
        emojis.add("\uD83D\uDCBD");
        emojis.add("\uD83D\uDCBE");
        emojis.add("\uD83D\uDCBF");
        emojis.add("\uD83D\uDCC0");
        emojis.add("\uD83D\uDCC1");
        emojis.add("\uD83D\uDCC2");
        emojis.add("\uD83D\uDCC3");
        emojis.add("\uD83D\uDCC4");
        emojis.add("\uD83D\uDCC5");
        emojis.add("\uD83D\uDCC6");
        emojis.add("\uD83D\uDCC7");
        emojis.add("\uD83D\uDCC8");
        emojis.add("\uD83D\uDCC9");
        emojis.add("\uD83D\uDCCA");
        emojis.add("\uD83D\uDCCB");
        emojis.add("\uD83D\uDCCC");
        emojis.add("\uD83D\uDCCD");
        emojis.add("\uD83D\uDCCE");
        emojis.add("\uD83D\uDCCF");
        emojis.add("\uD83D\uDCD0");
        emojis.add("\uD83D\uDCD1");
        emojis.add("\uD83D\uDCD2");
        emojis.add("\uD83D\uDCD3");
        emojis.add("\uD83D\uDCD4");
        emojis.add("\uD83D\uDCD5");
        emojis.add("\uD83D\uDCD6");
        emojis.add("\uD83D\uDCD7");
        emojis.add("\uD83D\uDCD8");
        emojis.add("\uD83D\uDCD9");
        emojis.add("\uD83D\uDCDA");
        emojis.add("\uD83D\uDCDB");
        emojis.add("\uD83D\uDCDC");
        emojis.add("\uD83D\uDCDD");
        emojis.add("\uD83D\uDCDE");
        emojis.add("\uD83D\uDCDF");
        emojis.add("\uD83D\uDCE0");
        emojis.add("\uD83D\uDCE1");
        emojis.add("\uD83D\uDCE2");
        emojis.add("\uD83D\uDCE3");
        emojis.add("\uD83D\uDCE4");
        emojis.add("\uD83D\uDCE5");
        emojis.add("\uD83D\uDCE6");
        emojis.add("\uD83D\uDCE7");
        emojis.add("\uD83D\uDCE8");
        emojis.add("\uD83D\uDCE9");
        emojis.add("\uD83D\uDCEA");
        emojis.add("\uD83D\uDCEB");
        emojis.add("\uD83D\uDCEE");
        emojis.add("\uD83D\uDCF0");
        emojis.add("\uD83D\uDCF1");
        emojis.add("\uD83D\uDCF2");
        emojis.add("\uD83D\uDCF3");
        emojis.add("\uD83D\uDCF4");
        emojis.add("\uD83D\uDCF6");
        emojis.add("\uD83D\uDCF7");
        emojis.add("\uD83D\uDCF9");
        emojis.add("\uD83D\uDCFA");
        emojis.add("\uD83D\uDCFB");
        emojis.add("\uD83D\uDCFC");
        emojis.add("\uD83D\uDD03");
        emojis.add("\uD83D\uDD0A");
        emojis.add("\uD83D\uDD0B");
        emojis.add("\uD83D\uDD0C");
        emojis.add("\uD83D\uDD0D");
        emojis.add("\uD83D\uDD0E");
        emojis.add("\uD83D\uDD0F");
        emojis.add("\uD83D\uDD10");
        emojis.add("\uD83D\uDD11");
        emojis.add("\uD83D\uDD12");
        emojis.add("\uD83D\uDD13");
        emojis.add("\uD83D\uDD14");
        emojis.add("\uD83D\uDD16");
        emojis.add("\uD83D\uDD17");
        emojis.add("\uD83D\uDD18");
        emojis.add("\uD83D\uDD19");
        emojis.add("\uD83D\uDD1A");
        emojis.add("\uD83D\uDD1B");
        emojis.add("\uD83D\uDD1C");
        emojis.add("\uD83D\uDD1D");
        emojis.add("\uD83D\uDD1E");
        emojis.add("\uD83D\uDD1F");
        emojis.add("\uD83D\uDD20");
        emojis.add("\uD83D\uDD21");
        emojis.add("\uD83D\uDD22");
        emojis.add("\uD83D\uDD23");
        emojis.add("\uD83D\uDD24");
        emojis.add("\uD83D\uDD25");
        emojis.add("\uD83D\uDD26");
        emojis.add("\uD83D\uDD27");
        emojis.add("\uD83D\uDD28");
        emojis.add("\uD83D\uDD29");
        emojis.add("\uD83D\uDD2A");
        emojis.add("\uD83D\uDD2B");
        emojis.add("\uD83D\uDD2E");
        emojis.add("\uD83D\uDD2F");
        emojis.add("\uD83D\uDD30");
        emojis.add("\uD83D\uDD31");
        emojis.add("\uD83D\uDD32");
        emojis.add("\uD83D\uDD33");
        emojis.add("\uD83D\uDD34");
        emojis.add("\uD83D\uDD35");
        emojis.add("\uD83D\uDD36");
        emojis.add("\uD83D\uDD37");
        emojis.add("\uD83D\uDD38");
        emojis.add("\uD83D\uDD39");
        emojis.add("\uD83D\uDD3A");
        emojis.add("\uD83D\uDD3B");
        emojis.add("\uD83D\uDD3C");
        emojis.add("\uD83D\uDD3D");
        emojis.add("\uD83D\uDD50");
        emojis.add("\uD83D\uDD51");
        emojis.add("\uD83D\uDD52");
        emojis.add("\uD83D\uDD53");
        emojis.add("\uD83D\uDD54");
        emojis.add("\uD83D\uDD55");
        emojis.add("\uD83D\uDD56");
        emojis.add("\uD83D\uDD57");
        emojis.add("\uD83D\uDD58");
        emojis.add("\uD83D\uDD59");
        emojis.add("\uD83D\uDD5A");
        emojis.add("\uD83D\uDD5B");
        emojis.add("\uD83D\uDDFB");
        emojis.add("\uD83D\uDDFC");
        emojis.add("\uD83D\uDDFD");
        emojis.add("\uD83D\uDDFE");
        emojis.add("\uD83D\uDDFF");
        emojis.add("\uD83D\uDE01");
        emojis.add("\uD83D\uDE02");
        emojis.add("\uD83D\uDE03");
        emojis.add("\uD83D\uDE04");
        emojis.add("\uD83D\uDE05");
        emojis.add("\uD83D\uDE06");
        emojis.add("\uD83D\uDE09");
        emojis.add("\uD83D\uDE0A");
        emojis.add("\uD83D\uDE0B");
        emojis.add("\uD83D\uDE0C");
        emojis.add("\uD83D\uDE0D");
        emojis.add("\uD83D\uDE0F");
        emojis.add("\uD83D\uDE12");
        emojis.add("\uD83D\uDE13");
        emojis.add("\uD83D\uDE14");
        emojis.add("\uD83D\uDE16");
        emojis.add("\uD83D\uDE18");
        emojis.add("\uD83D\uDE1A");
        emojis.add("\uD83D\uDE1C");
        emojis.add("\uD83D\uDE1D");
        emojis.add("\uD83D\uDE1E");
        emojis.add("\uD83D\uDE20");
        emojis.add("\uD83D\uDE21");
        emojis.add("\uD83D\uDE22");
        emojis.add("\uD83D\uDE23");
        emojis.add("\uD83D\uDE24");
        emojis.add("\uD83D\uDE25");
        emojis.add("\uD83D\uDE28");
        emojis.add("\uD83D\uDE29");
        emojis.add("\uD83D\uDE2A");
        emojis.add("\uD83D\uDE2B");
        emojis.add("\uD83D\uDE2D");
        emojis.add("\uD83D\uDE30");
        emojis.add("\uD83D\uDE31");
        emojis.add("\uD83D\uDE32");
        emojis.add("\uD83D\uDE33");
        emojis.add("\uD83D\uDE35");
        emojis.add("\uD83D\uDE37");
        emojis.add("\uD83D\uDE38");
        emojis.add("\uD83D\uDE39");
        emojis.add("\uD83D\uDE3A");
        emojis.add("\uD83D\uDE3B");
        emojis.add("\uD83D\uDE3C");
        emojis.add("\uD83D\uDE3D");
        emojis.add("\uD83D\uDE3E");
        emojis.add("\uD83D\uDE3F");
        emojis.add("\uD83D\uDE40");
        emojis.add("\uD83D\uDE45");
        emojis.add("\uD83D\uDE46");
        emojis.add("\uD83D\uDE47");
        emojis.add("\uD83D\uDE48");
        emojis.add("\uD83D\uDE49");
        emojis.add("\uD83D\uDE4A");
        emojis.add("\uD83D\uDE4B");
        emojis.add("\uD83D\uDE4C");
        emojis.add("\uD83D\uDE4D");
        emojis.add("\uD83D\uDE4E");
        emojis.add("\uD83D\uDE4F");
        emojis.add("\uD83D\uDE80");
        emojis.add("\uD83D\uDE83");
        emojis.add("\uD83D\uDE84");
        emojis.add("\uD83D\uDE85");
        emojis.add("\uD83D\uDE87");
        emojis.add("\uD83D\uDE89");
        emojis.add("\uD83D\uDE8C");
        emojis.add("\uD83D\uDE8F");
        emojis.add("\uD83D\uDE91");
        emojis.add("\uD83D\uDE92");
        emojis.add("\uD83D\uDE93");
        emojis.add("\uD83D\uDE95");
        emojis.add("\uD83D\uDE97");
        emojis.add("\uD83D\uDE99");
        emojis.add("\uD83D\uDE9A");
        emojis.add("\uD83D\uDEA2");
        emojis.add("\uD83D\uDEA4");
        emojis.add("\uD83D\uDEA5");
        emojis.add("\uD83D\uDEA7");
        emojis.add("\uD83D\uDEA8");
        emojis.add("\uD83D\uDEA9");
        emojis.add("\uD83D\uDEAA");
        emojis.add("\uD83D\uDEAB");
        emojis.add("\uD83D\uDEAC");
        emojis.add("\uD83D\uDEAD");
        emojis.add("\uD83D\uDEB2");
        emojis.add("\uD83D\uDEB6");
        emojis.add("\uD83D\uDEB9");
        emojis.add("\uD83D\uDEBA");
        emojis.add("\uD83D\uDEBB");
        emojis.add("\uD83D\uDEBC");
        emojis.add("\uD83D\uDEBD");
        emojis.add("\uD83D\uDEBE");
        emojis.add("\uD83D\uDEC0");
    }

    /**
     * Delegates to SystemUtils.isEmojiPickerEnabled() and consults neither the glyph cache nor the
     * static list, so it can be true even when no emoji resolves on this device.
     */
    public static boolean isAvailable() {
        return SystemUtils.isEmojiPickerEnabled();
    }

    /**
     * True only when text matches one of the strings in the static list. A null or empty input
     * returns false before any scan, and longer text made of several emoji is not in the list, so
     * it returns false.
     */
    public static boolean isSingleEmoji(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // ArrayList.contains calls text.equals on each element. A String matches by content, but a
        // non-String CharSequence holding the same characters, such as a StringBuilder, does not.
        return emojis.contains(text);
    }

    // The blocklist is consulted once for the original emoji; its result also gates the fallback forms.
    private static void putSupport(SdkBlocklist blocklist, Paint paint, Map support, String emoji, CacheStore.CacheTier tier) {
        // This single answer decides all three forms below. A blocked emoji makes each recorded
        // form false without Paint being asked.
        boolean allowed = blocklist.isAllowed(emoji);
        boolean supports = allowed && PaintCompat.hasGlyph(paint, emoji);
        // The original is recorded even when false, so the map holds an answer for the first form
        // resolveEmoji checks. The value is autoboxed to Boolean.
        support.put(emoji, supports);
        if (!supports) {
            // These steps follow resolveEmoji's order and conditions, so the map gains an entry
            // for each form resolveEmoji may ask about. If the two drift apart, a checker built
            // from this map would be queried for strings it does not contain.
            if (emoji.length() >= 2 && emoji.endsWith("\ufe0f")) {
                String base = emoji.substring(0, emoji.length() - 1);
                supports = allowed && PaintCompat.hasGlyph(paint, base);
                support.put(base, supports);
                if (!supports) {
                    String stripped = emoji.replace("\ufe0f", "");
                    // The stripped form differs from base only when selectors occur before the
                    // trailing one. Otherwise this would repeat the previous check and overwrite
                    // the same key.
                    if (!base.equals(stripped)) {
                        supports = allowed && PaintCompat.hasGlyph(paint, stripped);
                        support.put(stripped, supports);
                    }
                }
            }
        }
    }
}
