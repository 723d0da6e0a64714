/*
 * Holds integer resource ids for view attributes as static constants. All except
 * coordinatorLayoutStyle are compile-time constants, which get copied into the classes that read
 * them. coordinatorLayoutStyle is set in the static initializer, so readers load it from this
 * class at run time.
 */
package app.resources;

public abstract class AttrIds {
    public static final int alpha = 2130968626;
    public static final int coordinatorLayoutStyle;
    public static final int font = 2130968857;
    public static final int fontProviderAuthority = 2130968859;
    public static final int fontProviderCerts = 2130968860;
    public static final int fontProviderFetchStrategy = 2130968861;
    public static final int fontProviderFetchTimeout = 2130968862;
    public static final int fontProviderPackage = 2130968863;
    public static final int fontProviderQuery = 2130968864;
    public static final int fontStyle = 2130968866;
    public static final int fontVariationSettings = 2130968867;
    public static final int fontWeight = 2130968868;
    public static final int keylines = 2130968920;
    public static final int layout_anchor = 2130968927;
    public static final int layout_anchorGravity = 2130968928;
    public static final int layout_behavior = 2130968929;
    public static final int layout_dodgeInsetEdges = 2130968973;
    public static final int layout_insetEdge = 2130968985;
    public static final int layout_keyline = 2130968986;
    public static final int statusBarBackground = 2130969123;
    public static final int ttcIndex = 2130969229;

    static {
        // Assigned here rather than in its declaration, so readers pick up a changed value without
        // being recompiled.
        coordinatorLayoutStyle = 2130968756;
    }
}
