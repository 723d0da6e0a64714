/*
 * Holds integer resource attribute identifiers as public static final constants, one per attribute
 * name, for code that refers to these attributes by number. The values rise in declaration order
 * and none of them repeats.
 */
package s;

/**
 * リソース属性のインデックス値。
 *
 */
public abstract class Attr {
    /**
     * alpha属性
     */
    public static final int alpha = 2130968626;

    /**
     * font属性
     */
    public static final int font = 2130968857;

    /**
     * fontProviderAuthority属性
     */
    public static final int fontProviderAuthority = 2130968859;

    /**
     * fontProviderCerts属性
     */
    public static final int fontProviderCerts = 2130968860;

    /**
     * fontProviderFetchStrategy属性
     */
    public static final int fontProviderFetchStrategy = 2130968861;

    /**
     * fontProviderFetchTimeout属性
     */
    public static final int fontProviderFetchTimeout = 2130968862;

    /**
     * fontProviderPackage属性
     */
    public static final int fontProviderPackage = 2130968863;

    /**
     * fontProviderQuery属性
     */
    public static final int fontProviderQuery = 2130968864;

    /**
     * fontProviderSystemFontFamily属性
     */
    public static final int fontProviderSystemFontFamily = 2130968865;

    /**
     * fontStyle属性
     */
    public static final int fontStyle = 2130968866;

    /**
     * fontVariationSettings属性
     */
    public static final int fontVariationSettings = 2130968867;

    /**
     * fontWeight属性
     */
    public static final int fontWeight = 2130968868;

    /**
     * lStar属性
     */
    public static final int lStar = 2130968921;

    /**
     * nestedScrollViewStyle属性
     */
    public static final int nestedScrollViewStyle;

    /**
     * queryPatterns属性
     */
    public static final int queryPatterns = 2130969072;

    /**
     * shortcutMatchRequired属性
     */
    public static final int shortcutMatchRequired = 2130969094;

    /**
     * ttcIndex属性
     */
    public static final int ttcIndex = 2130969229;

    static {
        // Because nestedScrollViewStyle is assigned here and not in its declaration, it is not a
        // compile-time constant: callers read it at run time instead of inlining it, and it cannot
        // serve as a switch case label.
        nestedScrollViewStyle = 2130969030;
    }
}
