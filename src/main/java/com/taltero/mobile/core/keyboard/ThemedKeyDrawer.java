/*
 * Draws key backgrounds for a theme: an optional translucent highlight fill, then an outline whose
 * width and color depend on key state and code. The create*Style methods all start from one normal
 * style built from the theme's base and highlight colors. Icons are tinted by multiplying with the
 * base color.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import com.taltero.mobile.core.theme.ThemeColors;

final class ThemedKeyDrawer extends KeyDrawer {
    private final Paint    strokePaint;
    private final RectF    tempRect;
    /**
     * Multiplies icon pixels by the theme base color; it is created once and returned by every
     * createColorFilter call.
     */
    private final PorterDuffColorFilter tintFilter;

    @Override
    protected void drawKeyBackground(Canvas canvas, AtokKey atokkey, RectF rectf, int color, KeyboardSpec spec, boolean isPressed) {
        KeyboardSpec.KeySpacing keySpacing = (KeyboardSpec.KeySpacing) spec;

        Paint fillPaint    = paint;
        Paint outlinePaint = strokePaint;
        RectF keyRect      = tempRect;

        keyRect.set(rectf);
        // Plain SPECIAL keys lose one pixel at the bottom.
        if (KeyDrawer.isPlainKey(atokkey) && atokkey.style == KeyCategory.SPECIAL) {
            keyRect.bottom -= 1.0f;
        }

        boolean switchOn = KeyDrawer.isSwitchOn(atokkey);
        boolean labelVisible = KeyDrawer.isLabelVisible(atokkey, isPressed);
        // The fill uses the style's vertical color at alpha 122, about half. It is drawn when the
        // label is visible on a non-switch key or when a switch key is on. Alpha is put back to
        // 255 for later draws.
        if (((labelVisible) && (atokkey.style != KeyCategory.SWITCH))
                || (switchOn && (atokkey.style == KeyCategory.SWITCH))) {
            fillPaint.setColor(((KeyboardSpec.KeySpacing) spec).vertical);
            fillPaint.setAlpha(122);
            canvas.drawRect(keyRect, fillPaint);
            fillPaint.setAlpha(255);
        }

        // The color parameter is reused as a flag: 1 for codes -93, -31 and -30, and 0 otherwise.
        if (atokkey.getCode() != -93
                && atokkey.getCode() != -31
                && atokkey.getCode() != -30) {
            outlinePaint.setColor(keySpacing.horizontal);

            color = 0;
        }
        else {
            // The mask keeps the RGB and leaves only the 0x40 bit of alpha, so an opaque base
            // color becomes alpha 64.
            outlinePaint.setColor(theme.baseColor & 0x40FFFFFF);

            color = 1;
        }

        if ((switchOn) && (atokkey.style != KeyCategory.SWITCH)
                || (labelVisible) && (atokkey.style == KeyCategory.SWITCH)) {
            outlinePaint.setStrokeWidth(focusEdge);
            // Insets by about half the stroke so the thicker edge stays inside the key; focusEdge
            // 3 gives an inset of 2.
            float inset = (focusEdge + 1.0F) / 2.0F;
            keyRect.set(keyRect.left + inset, keyRect.top + inset, keyRect.right - inset, keyRect.bottom - inset);
        }
        else {
            outlinePaint.setStrokeWidth(1.0F);

            // With key borders turned off, only the three flagged codes still get a 1-pixel
            // outline.
            if (!theme.getConfig().showKeyBorders && (color == 0))
                return;
        }
        // The paint style is restored after the stroke so the shared paint keeps its previous
        // style.
        Paint.Style strokePaintStyle = outlinePaint.getStyle();
        outlinePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(keyRect, outlinePaint);
        outlinePaint.setStyle(strokePaintStyle);
    }

    @Override
    protected KeyboardSpec createHeadStyle() {
        return createNormalStyle();
    }

    @Override
    protected KeyboardSpec createKigouStyle() {
        KeyboardSpec.KeySpacing keyspacing = (KeyboardSpec.KeySpacing) createNormalStyle();
        keyspacing.horizontal = theme.baseColor;
        return keyspacing;
    }

    @Override
    protected KeyboardSpec createNormalStyle() {
        KeyboardSpec.KeySpacing keyspacing = new KeyboardSpec.KeySpacing();
        keyspacing.labelColor = theme.baseColor;
        keyspacing.pressedLabelColor = theme.baseColor;
        keyspacing.gap = Color.argb(160, 100, 100, 100);
        keyspacing.horizontal = theme.baseColor;
        keyspacing.vertical = theme.highlightColor;
        return keyspacing;
    }

    @Override
    protected KeyboardSpec createSpecialStyle() {
        return createNormalStyle();
    }

    @Override
    protected KeyboardSpec createSwitchStyle() {
        KeyboardSpec.KeySpacing keyspacing = (KeyboardSpec.KeySpacing) createNormalStyle();
        keyspacing.horizontal = theme.baseColor;
        return keyspacing;
    }

    @Override
    protected KeyboardSpec createSymbolStyle() {
        return createNormalStyle();
    }

    @Override
    protected KeyboardSpec createTabStyle() {
        KeyboardSpec.KeySpacing keyspacing = (KeyboardSpec.KeySpacing) createNormalStyle();
        keyspacing.horizontal = theme.baseColor;
        return keyspacing;
    }

    @Override
    protected ColorFilter createColorFilter() {
        return tintFilter;
    }


    ThemedKeyDrawer(Resources resources, ThemeColors themecolors, boolean isWideKey, boolean isFullReadable, KeyIconProvider keyiconprovider) {
        super(resources, themecolors, isWideKey, isFullReadable, keyiconprovider);
        strokePaint = new Paint();
        tempRect = new RectF();
        tintFilter = new PorterDuffColorFilter(themecolors.baseColor, PorterDuff.Mode.MULTIPLY);
    }
}
