/*
 * Holds a keyboard theme's colours as public mutable fields and answers, through overridable query
 * methods, how the theme draws. The base class is a flat light theme: the constructor fills a few
 * palette fields and the view fields start at light defaults. Each query answers as a built-in,
 * non-skinnable, non-dark theme with no bitmap and no settings. Several queries are defined
 * through others: isCustom and hasBackgroundImage use isSkinnable, isThemed uses
 * hasBackgroundImage, isBackgroundTransparent uses isTransparent, and isThickFocusEdge uses
 * isDark. A subclass that overrides the base query therefore changes the derived ones as well.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * The colours of a keyboard theme. The predefined themes (ThemeColors2, NeutralThemes,
 * AccentThemes, SkinTheme) set the palette fields; the keyboard, candidate and popup views read
 * the others, which start as a light theme with dark text.
 */
public class ThemeColors {
    // Palette set by the themes.
    public int keyBackground, keyHighlight, panelBackground, keyPressedBackground, surfaceColor,
            accentColor, borderLight, borderDark, textColor, iconColor, strokeColor, rippleColor,
            rippleActiveColor, surfaceAltColor, keyFillColor, shadowColor, iconTint, highlightColor,
            outlineColor, popupBackground, popupTextColor, popupFill, popupHighlight, popupBorder,
            dividerColor, candidateBackground, candidateText, candidateBorder, hintColor,
            hintBackground, dimColor, dimColorAlt, emojiBackground, selectedText, pressedText, linkColor,
            secondaryBackground, accentText, separatorColor;
    /** Grey laid over pressed keys of skins. */
    public int overlayColor;
    /**
     * Null unless a theme assigns it.
     */
    public ColorStateList textColors;
    /**
     * When this is null, getColors falls back to the pair keyBackground and accentColor.
     */
    public int[] gradientColors;

    // Read by the views.
    public int backgroundColor = Color.rgb(236, 239, 241), canvasColor = Color.rgb(236, 239, 241),
            baseColor = Color.rgb(236, 239, 241), keyColor = Color.WHITE, keyColorPressed = Color.rgb(176, 190, 197),
            keyBorderColor = Color.rgb(207, 216, 220), specialKeyColor = Color.rgb(207, 216, 220),
            specialKeyBorderColor = Color.rgb(176, 190, 197), convertKeyColor = Color.rgb(207, 216, 220),
            convertKeyColorPressed = Color.rgb(144, 164, 174), convertTextColor = Color.BLACK,
            convertTextColorPressed = Color.BLACK, textColorPressed = Color.BLACK, labelColor = Color.BLACK,
            labelColorPressed = Color.BLACK, subTextColor = Color.DKGRAY, switchOnColor = Color.rgb(33, 150, 243),
            gripColor = Color.GRAY, circleColor = Color.WHITE, circleColorPressed = Color.rgb(176, 190, 197),
            accentCircleColor = Color.rgb(33, 150, 243), subAccentCircleColor = Color.rgb(144, 202, 249),
            fillColor = Color.WHITE, scrollBarColor = Color.GRAY, inkColor = Color.BLACK, foregroundColor = Color.BLACK,
            popupFrameColor = Color.GRAY, popupBackgroundColor = Color.WHITE, previewBackgroundColor = Color.WHITE,
            previewFocusColor = Color.rgb(33, 150, 243), previewTextColor = Color.BLACK,
            previewFocusTextColor = Color.WHITE, pressedColor = Color.rgb(176, 190, 197),
            highlightFillColor = Color.rgb(33, 150, 243), highlightTextColor = Color.WHITE,
            normalFillColor = Color.WHITE, normalTextColor = Color.BLACK, normalLineColor = Color.rgb(207, 216, 220),
            headFillColor = Color.rgb(207, 216, 220), tabFillColor = Color.rgb(207, 216, 220),
            tabStrokeColor = Color.GRAY, switchFillColor = Color.rgb(207, 216, 220),
            symbolFillColor = Color.rgb(207, 216, 220), specialFillColor = Color.rgb(207, 216, 220),
            specialTextColor = Color.BLACK, flickHintColor = Color.GRAY, lineColor = Color.rgb(207, 216, 220),
            buttonBackgroundColor = Color.WHITE, buttonTextColor = Color.BLACK, skinTextColor = Color.BLACK,
            tabBackgroundColor = Color.rgb(236, 239, 241), tabSelectedColor = Color.WHITE, tabTextColor = Color.BLACK,
            focusColor = Color.rgb(33, 150, 243), focusBackgroundColor = Color.rgb(227, 242, 253),
            pressedFocusColor = Color.rgb(144, 202, 249), titleTextColor = Color.BLACK,
            titleBackgroundColor = Color.rgb(236, 239, 241), panelBackgroundColor = Color.rgb(236, 239, 241),
            keyBackgroundColor = Color.WHITE, keyPressedBackgroundColor = Color.rgb(176, 190, 197),
            keyTextColor = Color.BLACK, keyPressedTextColor = Color.BLACK, pressedTextColor = Color.BLACK,
            listBackgroundColor = Color.WHITE, candidateColorPrimary = Color.WHITE,
            candidateColorSecondary = Color.rgb(207, 216, 220), candidateColorTertiary = Color.BLACK,
            candidateColorQuaternary = Color.rgb(33, 150, 243), candidateColorQuinary = Color.WHITE;
    /** Key widths of icon themes; -1 for the layout's own. */
    public int keyWidth = -1, symbolKeyWidth = -1;

    /**
     * This single instance is shared by every caller of getDefault. Its fields are public, so a
     * change made through one caller is seen by all the others.
     */
    private static ThemeColors defaultTheme;

    /**
     * Only these eight palette fields get a value here. The other palette ints stay 0, which as an
     * Android colour int is transparent black, until a theme sets them.
     */
    public ThemeColors() {
        this.textColor = Color.BLACK;
        this.iconColor = Color.DKGRAY;
        this.strokeColor = Color.BLACK;
        this.highlightColor = Color.rgb(33, 150, 243);
        this.dividerColor = Color.rgb(207, 216, 220);
        this.separatorColor = Color.rgb(207, 216, 220);
        this.accentColor = Color.rgb(33, 150, 243);
        this.surfaceColor = Color.WHITE;
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static ThemeColors getDefault() {
        if (defaultTheme == null) {
            defaultTheme = new ThemeColors();
        }
        return defaultTheme;
    }

    /** What themes with their own drawing switch on. */
    public static final class Config {
        public boolean showKeyBorders = true;
    }

    /**
     * Each ThemeColors gets its own Config when it is created, with showKeyBorders on until a
     * theme turns it off.
     */
    private final Config config = new Config();

    public Config getConfig() { return this.config; }

    public int getBackgroundColor() { return this.backgroundColor; }

    /**
     * Returns a new ColorDrawable on each call, painted with getBackgroundColor. An override of
     * that getter also changes this drawable.
     */
    public Drawable getBackgroundDrawable(Context context) { return new ColorDrawable(getBackgroundColor()); }

    /**
     * Example: with gradientColors null, keyBackground still 0 and accentColor the constructor's
     * blue, the result is {0, rgb(33, 150, 243)}, a new array on each call. When gradientColors is
     * set, that same array is returned.
     */
    public int[] getColors() {
        return this.gradientColors != null ? this.gradientColors : new int[] {this.keyBackground, this.accentColor};
    }

    /**
     * Does nothing in the base theme.
     */
    void releaseBitmap() {}

    /**
     * Does nothing in the base theme.
     */
    void applySettings(Context context) {}

    /**
     * Null, in line with hasBackgroundImage, which is false for the base theme.
     */
    public Bitmap getBitmap(Context context) { return null; }

    public BackgroundSettings getSettings() { return null; }

    public boolean isSkinnable() { return false; }

    public boolean isBuiltIn() { return true; }

    public boolean isCustomBackground() { return false; }

    public boolean isFullScreen() { return false; }

    public boolean isDark() { return false; }

    /**
     * Follows isSkinnable, so in the base theme it is false.
     */
    public boolean isCustom() { return isSkinnable(); }

    /**
     * True for a skinnable theme or one with a custom background. Both are false here.
     */
    public boolean hasBackgroundImage() { return isSkinnable() || isCustomBackground(); }

    public boolean isThemed() { return hasBackgroundImage(); }

    public boolean isIconTheme() { return false; }

    public boolean hasInkColor() { return false; }

    public boolean highlightsSpecialKeyText() { return false; }

    public boolean isTransparent() { return false; }

    /**
     * Follows isTransparent unless a theme overrides it separately.
     */
    public boolean isBackgroundTransparent() { return isTransparent(); }

    /**
     * Tied to isDark, so a dark theme gets the thick focus edge unless it overrides this method
     * too.
     */
    public boolean isThickFocusEdge() { return isDark(); }
}
