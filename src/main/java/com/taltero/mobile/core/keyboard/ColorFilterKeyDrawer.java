/*
 * Builds one colour set per key category from the theme and paints key backgrounds with it, and
 * supplies a single SRC_ATOP tint filter in the theme text colour. Each create*Style method starts
 * from the defaults set by createThemeStyle and overrides a few slots with other theme colours.
 * Although the slots have names such as keyWidth and shift, every slot assigned here holds a
 * colour. drawKeyBackground reads those slots back from its style argument to pick a fill colour
 * and a border colour. It then draws a shape chosen by the key's category into the reused bounds
 * rectangle.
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

import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.theme.ThemeColors;

final class ColorFilterKeyDrawer extends KeyDrawer {
    /**
     * Scratch rectangle reused for every key, so drawing allocates nothing and the grow and shrink
     * steps never alter the caller's rectangle.
     */
    private final RectF bounds;
    private final PorterDuffColorFilter tintFilter;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. This paint draws borders and divider lines, while the
     * inherited paint draws fills.
     */
    private final Paint strokePaint = new Paint(1);

    ColorFilterKeyDrawer(Resources resources, ThemeColors colors, boolean isTablet, boolean flag, KeyIconProvider keyIconProvider) {
        super(resources, colors, isTablet, flag, keyIconProvider);
        // Built once, so createColorFilter always returns this same instance. SRC_ATOP recolours
        // only the non-transparent pixels of whatever it is applied to.
        this.tintFilter = new PorterDuffColorFilter(colors.textColor, PorterDuff.Mode.SRC_ATOP);
        this.bounds = new RectF();
    }

    private KeyboardSpec.KeyMetrics createThemeStyle() {
        KeyboardSpec.KeyMetrics metrics = new KeyboardSpec.KeyMetrics();
        metrics.keyWidth = this.theme.headFillColor;
        metrics.borderColor = this.theme.strokeColor;
        metrics.keyHeight = this.theme.pressedColor;
        metrics.pressedLabelColor = this.theme.highlightTextColor;
        // Alpha 200 out of 255 gives a partly see-through grey. Every style shares it because no
        // create*Style method overrides this slot.
        metrics.overlayColor = Color.argb(200, 100, 100, 100);
        return metrics;
    }

    @Override
    protected ColorFilter createColorFilter() {
        return this.tintFilter;
    }

    @Override
    protected KeyboardSpec createHeadStyle() {
        KeyboardSpec.KeyMetrics metrics = createThemeStyle();
        metrics.labelColor = this.theme.textColor;
        metrics.rowHeight = this.theme.highlightFillColor;
        metrics.offsetX = this.theme.highlightTextColor;
        metrics.keyWidth = this.theme.highlightFillColor;
        return metrics;
    }

    @Override
    protected KeyboardSpec createKigouStyle() {
        KeyboardSpec.KeyMetrics metrics = createThemeStyle();
        metrics.rowHeight = this.theme.normalFillColor;
        metrics.labelColor = this.theme.normalTextColor;
        metrics.offsetX = this.theme.highlightFillColor;
        metrics.shift = this.theme.highlightFillColor;
        metrics.keyWidth = this.theme.tabFillColor;
        metrics.borderColor = this.theme.tabStrokeColor;
        metrics.keyHeight = this.theme.tabFillColor;
        return metrics;
    }

    @Override
    protected KeyboardSpec createNormalStyle() {
        KeyboardSpec.KeyMetrics metrics = createThemeStyle();
        metrics.labelColor = this.theme.textColor;
        metrics.rowHeight = this.theme.switchFillColor;
        return metrics;
    }

    @Override
    protected KeyboardSpec createSpecialStyle() {
        KeyboardSpec.KeyMetrics metrics = createThemeStyle();
        metrics.labelColor = this.theme.textColor;
        metrics.rowHeight = this.theme.symbolFillColor;
        return metrics;
    }

    @Override
    protected KeyboardSpec createSwitchStyle() {
        KeyboardSpec.KeyMetrics metrics = createThemeStyle();
        metrics.labelColor = this.theme.textColor;
        metrics.rowHeight = this.theme.highlightFillColor;
        metrics.offsetX = this.theme.highlightTextColor;
        metrics.borderColor = this.theme.strokeColor;
        metrics.keyHeight = this.theme.flickHintColor;
        // A colour int of 0 is fully transparent, so switch keys that are switched on or show
        // their label get an invisible border.
        metrics.shift = 0;
        return metrics;
    }

    @Override
    protected KeyboardSpec createSymbolStyle() {
        KeyboardSpec.KeyMetrics metrics = createThemeStyle();
        metrics.rowHeight = this.theme.specialFillColor;
        metrics.labelColor = this.theme.specialTextColor;
        return metrics;
    }

    @Override
    protected KeyboardSpec createTabStyle() {
        KeyboardSpec.KeyMetrics metrics = createThemeStyle();
        metrics.labelColor = this.theme.textColor;
        metrics.rowHeight = this.theme.symbolFillColor;
        return metrics;
    }

    @Override
    protected void drawKeyBackground(Canvas canvas, AtokKey key, RectF dimensions, int focusEdge, KeyboardSpec style, boolean useHeadBg) {
        KeyboardSpec.KeyMetrics keyMetrics = (KeyboardSpec.KeyMetrics) style;
        Paint paint = this.paint;
        Paint strokePaint = this.strokePaint;
        RectF rectF = this.bounds;
        // The copy has to come first, because the KIGOU and default branches grow and shrink this
        // rectangle in place.
        rectF.set(dimensions);
        boolean flag = KeyDrawer.isSwitchOn(key);
        boolean specialAsHead = KeyDrawer.isLabelVisible(key, useHeadBg);
        // The fill colour goes to a visible label first, then to the switched-on state, else to
        // the resting colour. For example, a switched-on key without a visible label fills with
        // keyHeight. The border follows the same order, using shift for the first two cases and
        // offsetX otherwise.
        int strokeColor = specialAsHead ? keyMetrics.keyWidth : flag ? keyMetrics.keyHeight : keyMetrics.rowHeight;
        int borderColor = specialAsHead ? keyMetrics.shift : flag ? keyMetrics.shift : keyMetrics.offsetX;
        // Plain NORMAL keys replace whichever border colour was chosen above with the theme's
        // normal line colour.
        if (key.style == KeyCategory.NORMAL && KeyDrawer.isPlainKey(key)) {
            borderColor = this.theme.normalLineColor;
        }
        paint.setColor(strokeColor);
        strokePaint.setColor(borderColor);
        if (key.style == KeyCategory.SWITCH) {
            canvas.drawRect(rectF, paint);
            float top = rectF.top;
            float bottom = rectF.bottom;
            // The side lines stop switchMargin short of the top and bottom edges, so switch keys
            // get only left and right dividers.
            canvas.drawLine(rectF.left, top + this.switchMargin, rectF.left, bottom - this.switchMargin, strokePaint);
            canvas.drawLine(rectF.right, top + this.switchMargin, rectF.right, bottom - this.switchMargin, strokePaint);
        } else if (key.style == KeyCategory.HEAD) {
            canvas.drawRect(rectF, paint);
            canvas.drawLine(rectF.left, rectF.top, rectF.right, rectF.top, strokePaint);
            canvas.drawLine(rectF.left, rectF.bottom, rectF.right, rectF.bottom, strokePaint);
        } else if (key.style == KeyCategory.KIGOU) {
            // The rectangle grows by one unit on every side, so the border rectangle drawn next
            // sits just outside the key's own area.
            rectF.set(rectF.left - 1.0f, rectF.top - 1.0f, rectF.right + 1.0f, rectF.bottom + 1.0f);
            canvas.drawRect(rectF, strokePaint);
            SystemUtils.shrinkRectByOnePixel(rectF);
            SystemUtils.shrinkRectByOnePixel(rectF);
            if (!specialAsHead && flag) {
                canvas.drawRect(rectF, paint);
                // The inset comes from the field focusEdge, not from the parameter of the same
                // name, which serves below only as a corner radius. The outer fill stays visible
                // as a ring, and the inset area is repainted with the rowHeight colour.
                float inset = this.focusEdge;
                rectF.set(rectF.left + inset, rectF.top + inset, rectF.right - inset, rectF.bottom - inset);
                paint.setColor(keyMetrics.rowHeight);
            }
            canvas.drawRect(rectF, paint);
        } else if (KeyDrawer.isSpecialOrHead(key) || key.popupType == 9 || (key.popupType == 0 && key.style == KeyCategory.SPECIAL)) {
            canvas.drawRoundRect(rectF, focusEdge, focusEdge, paint);
        } else if (key.style == KeyCategory.TAB) {
            canvas.drawRoundRect(rectF, focusEdge, focusEdge, paint);
        } else {
            // The border rectangle is drawn first and the fill goes over the shrunk rectangle, so
            // the border shows around the edge.
            canvas.drawRect(rectF, strokePaint);
            SystemUtils.shrinkRectByOnePixel(rectF);
            canvas.drawRect(rectF, paint);
        }
    }
}
