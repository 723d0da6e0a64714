/*
 * Draws on-screen keyboard keys onto a Canvas: each key's rounded background, then an icon or its
 * main label with optional sub-labels, symbol and marks, and a special adjuster bar or paired
 * icons for grip keys. The static create picks a concrete subclass from the theme and then fills
 * the per-category style table, which every draw call reads through getStyle. Text sizes are
 * prepared before drawing: computeGroupTextSizes stores one shared size per label cache group, and
 * updateKeyTextSizes refreshes ungrouped keys. Drawing enters through drawKey or drawKeys, runs
 * through drawKeyBody and the subclass's drawKeyBackground, then drawKeyContent chooses the icon
 * or label path. Scratch paints, rectangles and the path are reused across calls, so one instance
 * must not draw from overlapping calls.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.common.EmojiSupport;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.List;

public abstract class KeyDrawer {
    /**
     * Preferred, maximum and minimum label sizes, each multiplied by 1.2 on large screens;
     * maxTextSize caps fitTextSize, and minTextSize fills a group that was left without a computed
     * size.
     */
    private final float textSize;
    private final float maxTextSize;
    private final float minTextSize;
    private final float alignLeftTextSize;
    private final float alignLeftPadding;
    protected final int focusEdge;
    private final int adjusterBoundary;
    private final int adjusterBarHeight;
    private final int adjusterBarWidth;
    private final int sipAdjusterHeight;
    private final int adjusterIconRadius;
    /**
     * Half of the scaled preferred size, added to a measured width in fitTextSize as extra
     * horizontal room.
     */
    private final float halfTextSize;
    protected final Paint paint;
    protected final com.taltero.mobile.core.theme.ThemeColors theme;
    protected final boolean useNormalKeyColor;
    protected final boolean noSubLabel;
    final KeyIconProvider iconLoader;
    protected final Resources resources;
    private final String halfWidthLabel;
    private final String longPressLabel;
    protected final int switchMargin;
    /**
     * Sizes keyed by a key's labelCacheGroup; computeGroupTextSizes keeps the smallest size any
     * member needs, so every key in a group gets the same label, sub-label and symbol size. They
     * are cleared only by resetCache.
     */
    private final SparseArray groupTextSizes = new SparseArray();
    private final SparseArray groupSubTextSizes = new SparseArray();
    private final SparseArray groupSymbolTextSizes = new SparseArray();
    /**
     * Width, height and popup type recorded by setLastKey; -1 means nothing is recorded yet, so
     * isLayoutChanged reports a change for any key.
     */
    private int lastKeyType = -1;
    private int lastKeyWidth = -1;
    private int lastKeyHeight = -1;
    /**
     * Shared label paint; every method that puts a per-key typeface on it sets the typeface back
     * to null afterwards, so a later measurement does not inherit it.
     */
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch geometry: tmpRect holds the outer bounds from drawKey or drawKeyList, tmpRect2 and
     * tmpRectF hold the inset body in drawKeyBody, and tmpRectF is also used by drawGripKey.
     */
    private final Rect tmpRect = new Rect();
    private final Rect tmpRect2 = new Rect();
    private final RectF tmpRectF = new RectF();
    private final Path tmpPath = new Path();
    /**
     * Indexed by KeyCategory ordinal and null until initStyles runs.
     */
    private KeyboardSpec[] keyStyles;

    /**
     * Reads the sizes from resources once and applies the large-screen factor to the three label
     * sizes only. Example: a 20px preferred size becomes 24px, and halfTextSize becomes 12px. The
     * style table is not built here; create builds it after construction.
     */
    protected KeyDrawer(Resources res, final com.taltero.mobile.core.theme.ThemeColors theme, boolean normalKeyColor, boolean noSubLabel, KeyIconProvider keyIconLoader) {
        this.resources = res;
        float textSize = res.getDimension(R.dimen.key_pref_text_size);
        float maxTextSize = res.getDimension(R.dimen.key_max_text_size);
        float minTextSize = res.getDimension(R.dimen.key_min_text_size);
        boolean large = isLargeScreen(res);
        float keyScaleParam = large ? 1.2F : 1.0F;
        this.textSize = textSize * keyScaleParam;
        this.maxTextSize = maxTextSize * keyScaleParam;
        this.minTextSize = minTextSize * keyScaleParam;
        this.alignLeftTextSize = res.getDimension(R.dimen.key_align_left_text_size);
        this.alignLeftPadding = res.getDimension(R.dimen.key_align_left_padding);
        this.adjusterBoundary = res.getDimensionPixelSize(R.dimen.adjuster_boundary);
        this.adjusterBarHeight = res.getDimensionPixelSize(R.dimen.adjuster_center_bar_height);
        this.adjusterBarWidth = res.getDimensionPixelSize(R.dimen.adjuster_center_bar_default_width);
        this.sipAdjusterHeight = res.getDimensionPixelSize(R.dimen.sip_adjuster_height);
        this.adjusterIconRadius = res.getDimensionPixelSize(R.dimen.adjuster_side_icon_r);
        this.focusEdge = res.getDimensionPixelSize(R.dimen.key_focus_edge);
        this.halfTextSize = this.textSize * 0.5F;
        // Measuring paint for fitTextSize, which depends on it staying at the scaled preferred
        // size; drawGripKey also uses it to fill the adjuster.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setARGB(255, 0, 0, 0);
        this.paint.setTextSize(this.textSize);
        this.switchMargin = res.getDimensionPixelSize(R.dimen.key_switch_margin);
        this.halfWidthLabel = res.getString(R.string.half_width);
        this.longPressLabel = res.getString(R.string.key_ic_longpress);
        this.theme = theme;
        this.useNormalKeyColor = normalKeyColor;
        this.noSubLabel = noSubLabel;
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.iconLoader = keyIconLoader;
    }

    /**
     * Takes the icon path when either a provider icon or the key's own icon exists; otherwise it
     * draws a non-empty label. An empty or null label with no icon draws nothing.
     */
    private void drawKeyContent(Canvas canvas, AtokKey key, Rect keyRect, int color, boolean on, boolean enabled, TextView view) {
        Drawable icon;
        // Only keys whose typeface index is 1 look up a drawable by their label in the icon
        // provider.
        if (TypefaceCache.KeyTypefaceIndex.getIndex(key) == 1) {
            icon = this.iconLoader.getIcon(key.label);
        } else {
            icon = null;
        }
        if (icon == null && key.icon == null) {
            CharSequence labelChars = key.label;
            if (labelChars != null && labelChars.length() > 0) {
                // cachedLabelWidth holds a text size, not a width. A switch key with a
                // non-negative cached size keeps that size; every other key gets a refreshed size
                // here.
                if (key.style != KeyCategory.SWITCH || key.cachedLabelWidth < 0) {
                    if (isSpecialOrHead(key)) {
                        // computeGroupTextSizes set grouped keys to -1, so their first draw takes
                        // the group's shared size. If the group has no entry, the default -1 makes
                        // the key fall back to its own computed size. The stored result lets later
                        // draws skip this step.
                        if (key.cachedLabelWidth == -1.0F) {
                            int g = key.labelCacheGroup;
                            Float fontSize = (Float) this.groupTextSizes.get(g, Float.valueOf(-1.0F));
                            if (fontSize < 0.0F) {
                                fontSize = computeLabelSize(key);
                            }
                            key.cachedLabelWidth = fontSize;
                        }
                    } else {
                        // Keys that are neither special nor head are resized on every draw.
                        key.cachedLabelWidth = computeLabelSize(key);
                    }
                }
                Paint paint = this.labelPaint;
                // Labels that contain private-use characters and have no typeface for the key are
                // rendered through the TextView; every other label is drawn straight onto the
                // canvas.
                if (com.taltero.mobile.core.common.SystemUtils.containsPrivateUseChar(labelChars) && TypefaceCache.getInstance().getTypefaceForKey(key) == null) {
                    drawViewLabel(canvas, key, paint, color, view);
                } else {
                    final int code = key.getCode();
                    // Key code -97 gets the two-character layout with the long-press mark.
                    if (code == -97) {
                        drawTwoCharLabel(canvas, key, paint, color, on, enabled);
                    } else {
                        drawKeyLabels(canvas, key, paint, color, on, enabled, keyRect);
                    }
                }
            }
        } else {
            drawKeyIconImage(canvas, key, icon, color, on, enabled, keyRect);
        }
    }

    /**
     * Draws a group of keys as one key over the union of their bounds. Example: members at x 0 and
     * x 50, each 50 wide, give left 0 and right 100. The key that supplies the style, label and
     * icon starts as the first member. It moves to any later member with an icon, or to one with a
     * label while the current choice has no icon.
     */
    private void drawKeyList(Canvas canvas, ArrayList<AtokKey> keys, boolean on, boolean enabled) {
        AtokKey mainKey = keys.get(0);
        int left = mainKey.x;
        int top = mainKey.y;
        int right = left + mainKey.width;
        int bottom = top + mainKey.height;
        int size = keys.size();
        for (int i = 1; i < size; ++i) {
            AtokKey k = keys.get(i);
            if (k.icon != null || k.label != null && mainKey.icon == null) {
                mainKey = k;
            }

            final int kLeft = k.x;
            if (left > kLeft) {
                left = kLeft;
            }
            final int kTop = k.y;
            if (top > kTop) {
                top = kTop;
            }
            final int kRight = kLeft + k.width;
            if (right < kRight) {
                right = kRight;
            }
            final int kBottom = kTop + k.height;
            if (bottom < kBottom) {
                bottom = kBottom;
            }
        }

        Rect keyRect = tmpRect;
        keyRect.set(left, top, right, bottom);
        drawKeyBody(canvas, mainKey, keyRect, on, enabled, (TextView) null);
    }

    /**
     * True when the key is drawn pressed and its label is not the empty string, or when a sticky
     * or modifier key is latched on. drawKeyBody then uses the pressed label color, and
     * drawKeyIconImage uses the theme icon color.
     */
    protected static boolean isLabelVisible(AtokKey key, boolean on) {
        return on && !"".equals(key.label) || (key.sticky || key.modifier) && key.on;
    }

    /**
     * Returns the key's isRepeatable flag; drawKeyBody uses it to pick the switch-on color for
     * SWITCH keys.
     */
    protected static boolean isSwitchOn(AtokKey key) {
        return key.isRepeatable;
    }

    /**
     * The base size is 18% of the key height for popup types 4 and 5 and 16% for all others. Only
     * popup type 1 with both sub-labels present is shrunk, so that their combined width stays
     * within the key width minus three 8% margins. Example: height 100 and width 80 give 16px with
     * a 60.8px limit, and a combined width of 76px scales the size to 12.8px.
     */
    private float getSubTextSize(AtokKey key) {
        CharSequence sub1 = key.subLabel1;
        CharSequence sub2 = key.subLabel2;
        int popupType = key.popupType;
        int keyHeight = key.height;
        int keyWidth = key.width;
        Paint paint = this.labelPaint;
        float subSize;
        if (popupType != 4 && popupType != 5) {
            if (popupType == 1) {
                subSize = (float) keyHeight * 0.16F;
                float t = (float) keyWidth;
                float maxSize = t - t * 0.08F * 3.0F;
                if (sub1 != null && sub1.length() != 0 && sub2 != null && sub2.length() != 0) {
                    TypefaceCache loader = TypefaceCache.getInstance();
                    paint.setTypeface(loader.getTypefaceForKey(key));
                    paint.setTextSize(subSize);
                    float len = paint.measureText(sub1, 0, sub1.length()) + paint.measureText(sub2, 0, sub2.length());
                    if (len > maxSize) {
                        subSize *= maxSize / len;
                    }

                    paint.setTypeface((Typeface) null);
                }
            } else {
                subSize = (float) keyHeight * 0.16F;
            }
        } else {
            subSize = (float) keyHeight * 0.18F;
        }

        return subSize;
    }

    /**
     * Starts at 24% of the key height and shrinks it so a non-empty symbol fits within the width
     * minus three 8% margins. Example: height 100 and width 80 give 24px with a 60.8px limit, and
     * a symbol measuring 76px scales the size to 19.2px. An empty or null symbol keeps the base
     * size.
     */
    private float getSymbolTextSize(AtokKey key) {
        CharSequence symbol = key.symbolLabel;
        int keyHeight = key.height;
        int keyWidth = key.width;
        Paint paint = this.labelPaint;
        float symbolSize = (float) keyHeight * 0.24F;
        float t = (float) keyWidth;
        float maxSize = t - t * 0.08F * 3.0F;
        if (symbol != null && symbol.length() != 0) {
            TypefaceCache loader = TypefaceCache.getInstance();
            paint.setTypeface(loader.getTypefaceForKey(key));
            paint.setTextSize(symbolSize);
            float len = paint.measureText(symbol, 0, symbol.length());
            if (len > maxSize) {
                symbolSize *= maxSize / len;
            }

            paint.setTypeface((Typeface) null);
        }

        return symbolSize;
    }

    /**
     * Icon themes are checked before other themed themes, and the color-filter drawer is the
     * fallback. initStyles runs only after construction is complete, because the subclass style
     * factories run as ordinary overrides and, if called from the base constructor, could read
     * subclass fields that are not yet assigned.
     */
    public static KeyDrawer create(Context context, com.taltero.mobile.core.theme.ThemeColors theme, boolean normalKeyColor, boolean noSubLabel) {
        Resources res = context.getResources();
        KeyIconProvider iconLoader = new KeyIconProvider(context);
        KeyDrawer drawer;
        if (theme.isIconTheme()) {
            drawer = new IconThemeKeyStyle(context, res, theme, normalKeyColor, noSubLabel, iconLoader);
        } else if (theme.isThemed()) {
            drawer = new ThemedKeyDrawer(res, theme, normalKeyColor, noSubLabel, iconLoader);
        } else {
            drawer = new ColorFilterKeyDrawer(res, theme, normalKeyColor, noSubLabel, iconLoader);
        }

        drawer.initStyles();
        return drawer;
    }

    /**
     * The label must be a String with at least one character. The size starts at the key height
     * and scales by width when the label is too wide. Example: height 100 and width 80, with the
     * label measuring 160px at 100px, give (int)(100 × 80 / 160) = 50px.
     */
    private void drawTwoCharLabel(Canvas canvas, AtokKey key, Paint paint, int color, boolean on, boolean enabled) {
        String labelString = (String) key.label;
        String first = labelString.substring(0, 1);
        // Unthemed keys use the passed color only when pressed, while themed keys always use it.
        // Except for an emphasized key drawn with enabled false, the colors are combined with the
        // theme text color by bitwise AND of their ARGB values, so no channel can increase.
        int colorLabel = on ? color : this.theme.labelColor;
        if (this.theme.isThemed()) {
            colorLabel = color;
        }

        int colorSub2;
        if (!enabled && key.emphasized) {
            colorSub2 = color;
        } else {
            int textColor = this.theme.textColor;
            colorLabel &= textColor;
            colorSub2 = color & textColor;
        }
        TypefaceCache loader = TypefaceCache.getInstance();
        paint.setTypeface(loader.getTypeface(1));
        int keyHeight = key.height;
        paint.setTextSize((float) keyHeight);
        int keyWidth = key.width;
        float labelWidth = paint.measureText(labelString);
        int textSize;
        if (labelWidth > (float) keyWidth) {
            textSize = (int) ((float) keyHeight * ((float) keyWidth / labelWidth));
        } else {
            textSize = keyHeight;
        }

        paint.setTextSize((float) textSize);
        float firstWidth = paint.measureText(first);
        // ascent is negative, so (height + ascent − descent) / 2 is the empty space above the text
        // that centers it vertically; subtracting ascent then moves from the top of the text to
        // its baseline.
        float baseLine = ((float) key.height + paint.ascent() - paint.descent()) * 0.5F;
        float y = (float) key.y + baseLine - paint.ascent();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(colorLabel);
        // The first character is centered on the key. The second character, when present, and then
        // the long-press mark are both centered at the key center plus half the first character's
        // width.
        canvas.drawText(first, (float) key.x + (float) (key.width / 2), y, paint);
        if (labelString.length() > 1) {
            if (!this.theme.isThemed() && this.useNormalKeyColor) {
                paint.setColor(this.theme.keyColor);
            } else {
                paint.setColor(on ? color : (!enabled && key.emphasized ? this.theme.subTextColor : this.theme.textColor) & color);
            }

            canvas.drawText(labelString.substring(1, 2), (float) key.x + (float) (key.width / 2) + firstWidth / 2F, y, paint);
        }

        paint.setColor(colorSub2);
        canvas.drawText(this.longPressLabel, (float) key.x + (float) (key.width / 2) + firstWidth / 2F, y, paint);
        paint.setTypeface((Typeface) null);
    }

    /**
     * Draws a capsule of length len in coordinates translated to x, y: two end circles with a
     * radius of half the bar height, joined by a rectangle. A vertical bar runs along the height
     * and is centered across the width. A horizontal bar runs along the width and is centered in
     * the part of the height below adjusterBoundary. Example: vertical with height 200 and len 100
     * spans from 50 to 150.
     */
    private void drawGripDots(Canvas canvas, Paint paint, int len, int x, int y, int width, int height, boolean isVertical) {
        if (!this.theme.isThemed()) {
            paint.setColor(this.theme.keyColor);
        }

        int r = this.adjusterBarHeight / 2;
        canvas.save();
        canvas.translate((float) x, (float) y);
        int y0;
        int y1;
        int cy;
        if (isVertical) {
            y0 = (height - len) / 2;
            y1 = (height + len) / 2;
            cy = width / 2;
            float topCx;
            float topCy;
            float bottomCx;
            if (this.theme.isThemed()) {
                // Themed vertical bars are one rounded rectangle extending r beyond both ends, in
                // the grip color with alpha masked by 0x80.
                paint.setColor(0x80ffffff & this.theme.gripColor);
                RectF area = new RectF();
                area.set((float) (cy - r), (float) (y0 - r), (float) (cy + r), (float) (y1 + r));
                canvas.drawRoundRect(area, (float) r, (float) r, paint);
            } else {
                topCx = (float) cy;
                topCy = (float) (y0 + r);
                bottomCx = (float) r;
                canvas.drawCircle(topCx, topCy, bottomCx, paint);
                bottomCx = (float) (y1 - r);
                canvas.drawCircle((float) cy, bottomCx, (float) r, paint);
                float rectLeft = (float) (cy - r);
                topCx = (float) (cy + r);
                canvas.drawRect(rectLeft, topCy, topCx, bottomCx, paint);
            }
        } else {
            y0 = (width - len) / 2;
            y1 = (width + len) / 2;
            cy = this.adjusterBoundary + (height - this.adjusterBoundary) / 2;
            float leftC = (float) (y0 + r);
            canvas.drawCircle(leftC, (float) cy, (float) r, paint);
            leftC = (float) (y1 - r);
            canvas.drawCircle(leftC, (float) cy, (float) r, paint);
            float top = (float) (cy - r);
            leftC = (float) (y0 + r);
            float right = (float) (y1 - r);
            float bottom = (float) (cy + r);
            canvas.drawRect(leftC, top, right, bottom, paint);
        }

        canvas.restore();
    }

    /**
     * Renders the label with a TextView. Left-aligned keys use the fixed left-aligned size and
     * padding on both sides. The view is laid out over the key, then drawn after the canvas is
     * translated to the key's left edge plus padding and to its top plus the vertical centering
     * offset. The view must be non-null, and when emoji support is available it must be an
     * AtokTextView.
     */
    private void drawViewLabel(Canvas canvas, AtokKey key, Paint paint, int color, TextView view) {
        int x0 = key.x;
        int y0 = key.y;
        int width = key.width;
        int height = key.height;
        int iconSizeX = x0 + width;
        int iconSizeY = y0 + height;
        CharSequence label = key.label;
        float textSize = key.cachedLabelWidth;
        int labelPadding;
        if (key.alignLeft) {
            labelPadding = (int) this.alignLeftPadding;
            textSize = this.alignLeftTextSize;
        } else {
            labelPadding = 0;
        }

        paint.setColor(color);
        paint.setTextSize(textSize);
        float labelViewY = ((float) key.height + paint.ascent() - paint.descent()) * 0.5F;
        view.getPaint().setFakeBoldText(true);
        if (key.alignLeft) {
            view.setGravity(Gravity.LEFT);
        } else {
            view.setGravity(Gravity.CENTER);
        }

        x0 += labelPadding;
        view.layout(x0, y0, iconSizeX - labelPadding, iconSizeY);
        view.setTextColor(color);
        view.setTextSize(0, textSize);
        // With emoji support available, the text is set only when it differs from the view's raw
        // text, so unchanged text is not set again on each draw.
        if (!EmojiSupport.isAvailable() || label == null || !label.equals(((AtokTextView) view).getRawText())) {
            view.setText(label);
        }

        canvas.save();
        canvas.translate((float) x0, (float) (y0 + (int) labelViewY));
        view.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws the main label, then at most one of these in priority order: sub-labels 1 and 2,
     * sub-label 3, or the symbol. It then draws the half-width mark and the TAB arrows. The
     * paint's alignment is saved and restored after each part, and its typeface is cleared before
     * the arrows.
     */
    private void drawKeyLabels(Canvas canvas, AtokKey key, Paint paint, int color, boolean on, boolean enabled, Rect rect) {
        // When nicola is true the raw color is used; otherwise the color is masked with the theme
        // text color.
        boolean nicola = key.emphasized && !enabled;
        int left = rect.left;
        int top = rect.top;
        int width = rect.width();
        int height = rect.height();
        int right = left + width;
        int bottom = top + height;
        CharSequence label = key.label;
        float sW = (float) width * 0.08F;
        float sH = (float) height * 0.08F;
        String sub1 = key.subLabel1;
        String sub2 = key.subLabel2;
        String sub3 = key.subLabel3;
        String symbol = key.symbolLabel;
        boolean hasSub1 = sub1 != null && sub1.length() != 0;
        boolean hasSub2 = sub2 != null && sub2.length() != 0;
        boolean xSub = (hasSub1 || hasSub2) && !this.noSubLabel;
        boolean ySub = sub3 != null;
        boolean zSub = symbol != null;
        Align align = paint.getTextAlign();
        float textSize = key.cachedLabelWidth;
        // Fitted size of one reference character across the key width; only sub-label 3 uses it,
        // at 60%.
        float qSubSize = fitTextSize(width, "あ");
        if (key.alignLeft) {
            textSize = this.alignLeftTextSize;
        }

        paint.setColor(nicola ? color : color & this.theme.textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(TypefaceCache.getInstance().getTypefaceForKey(key));
        float labelViewY = ((float) height + paint.ascent() - paint.descent()) * 0.5F;
        float subXOffset = 0.0F;
        // When sub-label 3 exists, the centered main label moves up by 17.5% of the height for
        // popup types 1, 4 and 5, and by an integer eighth otherwise. Example: height 80 gives a
        // shift of 14 or 10.
        if (ySub) {
            int popupType = key.popupType;
            if (popupType != 1 && popupType != 5 && popupType != 4) {
                subXOffset = height / 8;
            } else {
                subXOffset = (float) height * 0.175F;
            }
        }

        float labelX;
        float labelY;
        if (key.alignLeft) {
            paint.setTextAlign(Align.LEFT);
            labelX = left + this.alignLeftPadding;
            labelY = top + labelViewY - paint.ascent();
        } else {
            paint.setTextAlign(Align.CENTER);
            labelX = width / 2 + left;
            labelY = top + labelViewY - paint.ascent() - subXOffset;
        }

        // Code -35 also draws the long-press mark at the key's right edge, positioned under the
        // current alignment.
        if (this.isLongPressCode(key.getCode())) {
            canvas.drawText(this.longPressLabel, (float) right, labelY, paint);
        }

        float sy;
        // For keys with a symbol mark, the label is drawn an eighth of the height higher to leave
        // room for the symbol below it.
        if (this.hasSymbolMark(key, symbol)) {
            sy = labelY - height / 8;
            canvas.drawText(label, 0, label.length(), labelX, sy, paint);
        } else {
            canvas.drawText(label, 0, label.length(), labelX, labelY, paint);
        }

        paint.setTextAlign(align);
        int g = key.labelCacheGroup;
        // The key's own sub size is computed every time but is used only when its group has no
        // entry.
        float subSize = ((Float) this.groupSubTextSizes.get(g, this.getSubTextSize(key))).floatValue();
        if (xSub) {
            paint.setTextAlign(Align.LEFT);
            paint.setTextSize(subSize);
            if (hasSub1) {
                // Sub-label 1 sits 8% in from the left and bottom; sub-label 2 is measured so its
                // right end sits 8% in from the right edge.
                canvas.drawText(sub1, 0, sub1.length(), (float) left + sW, (float) bottom - sH, paint);
            }

            if (hasSub2) {
                float sub2Width = paint.measureText(sub2, 0, sub2.length());
                canvas.drawText(sub2, 0, sub2.length(), (float) right - sub2Width - sW, (float) bottom - sH, paint);
            }

            paint.setTextAlign(align);
        } else if (ySub) {
            float x;
            float y;
            int popupType = key.popupType;
            // Outside popup types 4 and 5, sub-label 3 is drawn small in the bottom-right, a sixth
            // of the width in from the edge. For those two types it is centered, 16.4% of the
            // height up.
            if (popupType != 5 && popupType != 4) {
                paint.setTextAlign(Align.LEFT);
                paint.setTextSize(qSubSize * 6.0F / 10.0F);
                x = (float) right - paint.measureText(sub3, 0, sub3.length()) - (float) width / 6.0F;
                y = (float) (bottom - height * 3 / 20);
            } else {
                paint.setTextAlign(Align.CENTER);
                paint.setTextSize(subSize);
                x = (float) (right - width / 2);
                y = (float) bottom - (float) height * 0.164F;
            }

            canvas.drawText(sub3, 0, sub3.length(), x, y, paint);
            paint.setTextAlign(align);
        } else if (zSub) {
            // Uses the group symbol size, falling back to the key's own size. A symbol-mark key
            // puts the baseline 15% of the height above the bottom, and other keys use the 8%
            // margin.
            float symbolSize = ((Float) this.groupSymbolTextSizes.get(g, this.getSymbolTextSize(key))).floatValue();
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(symbolSize);
            if (this.hasSymbolMark(key, symbol)) {
                sy = (float) (bottom - height * 3 / 20);
            } else {
                sy = (float) bottom - sH;
            }

            canvas.drawText(symbol, 0, symbol.length(), (float) (left + width / 2), sy, paint);
            paint.setTextAlign(align);
        }

        // The half-width mark is drawn at sub-label size, right-aligned into the bottom-right
        // margin.
        if (key.showHalfWidth && KeyLabelUtils.isSpecialLabel(label)) {
            paint.setTextAlign(Align.LEFT);
            paint.setTextSize(subSize);
            float adj = paint.measureText(this.halfWidthLabel, 0, this.halfWidthLabel.length());
            canvas.drawText(this.halfWidthLabel, 0, this.halfWidthLabel.length(), (float) right - adj - sW, (float) bottom - sH, paint);
            paint.setTextAlign(align);
        }

        paint.setTypeface((Typeface) null);
        // TAB keys get two triangles near the right edge: one pointing up 30% below the top and
        // one pointing down 30% above the bottom. Example: height 100 gives a side of 15, with
        // both apexes 45 in from the right edge.
        if (key.style == KeyCategory.TAB) {
            float markL = 0.15F * (float) height;
            float bY = (float) top + (float) height * 0.3F;
            float hY = (float) bottom - (float) height * 0.3F;
            float hX = (float) right - (float) height * 0.3F;
            Path path = this.tmpPath;
            path.reset();
            path.moveTo(hX - markL, bY);
            path.lineTo(hX, bY + markL);
            path.lineTo(hX - 2.0F * markL, bY + markL);
            path.lineTo(hX - markL, bY);
            canvas.drawPath(path, paint);
            path.reset();
            path.moveTo(hX - markL, hY);
            path.lineTo(hX, hY - markL);
            path.lineTo(hX - 2.0F * markL, hY - markL);
            path.lineTo(hX - markL, hY);
            canvas.drawPath(path, paint);
        }

    }

    /**
     * Masks screenLayout with 15 to get the size class and compares it with 3, the large class.
     * One device matched by both product and brand is excluded.
     */
    private static boolean isLargeScreen(Resources res) {
        return (res.getConfiguration().screenLayout & 15) == 3
                && (!"SC-01C".equalsIgnoreCase(Build.PRODUCT) || !"samsung".equalsIgnoreCase(Build.BRAND));
    }

    private boolean isLongPressCode(int code) {
        return -35 == code;
    }

    /**
     * True only for popup type 1 keys whose symbol is not a single space and whose code is 42, 48
     * or 35.
     */
    private boolean hasSymbolMark(AtokKey key, String symbol) {
        boolean result;

        if (symbol != null && !symbol.equals(" ") && key.popupType == 1) {
            int code = key.getCode();
            if (code == 42 || code == 48 || code == 35) {
                result = true;
                return result;
            }
        }

        result = false;
        return result;
    }

    /**
     * Popup types 2 to 5 count as special, and isSpecialOrHead adds type 1; isPlainKey is the
     * negation, covering type 0, 9 and any other.
     */
    protected static boolean isSpecialType(AtokKey key) {
        int popupType = key.popupType;
        return popupType == 2 || popupType == 3 || popupType == 4 || popupType == 5;
    }

    protected static boolean isPlainKey(AtokKey key) {
        return !isSpecialOrHead(key);
    }

    protected static boolean isSpecialOrHead(AtokKey key) {
        return isSpecialType(key) || key.popupType == 1;
    }

    // Draws the keyboard size adjuster bar, or the paired grip icons of a grip key.
    private void drawGripKey(Canvas canvas, ArrayList<AtokKey> keys, boolean on) {
        AtokKey mainKey = keys.get(0);
        // Popup type 1 draws the adjuster: the union of the members' bounds narrowed to one side,
        // a background, and a vertical bar.
        if (mainKey.popupType == 1) {
            int left = mainKey.x;
            int top = mainKey.y;
            int right = left + mainKey.width;
            int bottom = top + mainKey.height;
            int size = keys.size();

            for (int i = 1; i < size; ++i) {
                AtokKey k = keys.get(i);
                if (k.icon != null) {
                    mainKey = k;
                }

                int kLeft = k.x;
                if (left > kLeft) {
                    left = kLeft;
                }

                int kTop = k.y;
                if (top > kTop) {
                    top = kTop;
                }

                int kRight = kLeft + k.width;
                if (right < kRight) {
                    right = kRight;
                }

                int kBottom = kTop + k.height;
                if (bottom < kBottom) {
                    bottom = kBottom;
                }
            }

            // The area is cut to sipAdjusterHeight wide, at the left edge for left_grip and at the
            // right edge for every other group.
            if ("left_grip".equals(mainKey.groupName)) {
                right = left + this.sipAdjusterHeight;
            } else {
                left = right - this.sipAdjusterHeight;
            }

            // The inset is 1.5% of the height, and six insets form the bar margin. Example: height
            // 200 gives an inset of 3 and a margin of 18.
            int inset = (int) ((float) mainKey.height * 0.015F);
            left += inset;
            top += inset;
            right -= inset;
            bottom -= inset;
            int nW = right - left;
            int nH = bottom - top;
            Paint paint = this.paint;
            if (!this.theme.isThemed()) {
                paint.setColor(this.theme.backgroundColor);
                paint.setShader(null);
                canvas.drawRect((float) left, (float) top, (float) right, (float) bottom, paint);
            } else {
                KeyboardSpec keySpec = getStyle(mainKey.style);
                RectF area = this.tmpRectF;
                area.set((float) left, (float) top, (float) right, (float) bottom);
                drawKeyBackground(canvas, mainKey, area, (int) ((float) mainKey.height * 0.05F), keySpec, false);
            }

            // The bar is two thirds of the inner height, capped by the default width, and
            // shortened so bar, margin and four icon radii fit. Example: nH 120, cap 90, margin 18
            // and radius 10 give 80, then 120 − 58 = 62.
            int barWidth = Math.min(nH * 2 / 3, this.adjusterBarWidth);
            int margin = inset * 6;
            int iconRadius = this.adjusterIconRadius;
            if (nH < barWidth + margin + iconRadius * 4) {
                barWidth = nH - (margin + iconRadius * 4);
            }

            this.drawGripDots(canvas, paint, barWidth, left, top, nW, nH, true);
        } else {
            // This branch scans from index 1, so the first key adds no bounds. Among keys with
            // icons it keeps the last icon and preview, the largest left, the smallest top and
            // right, and the largest bottom.
            int size = keys.size();
            int top = Integer.MAX_VALUE;
            Drawable iconPre = null;
            int bottom = -1;
            int left = -1;
            int right = Integer.MAX_VALUE;
            Drawable icon = null;

            for (int i = 1; i < size; ++i) {
                Keyboard.Key k = keys.get(i);
                if (k != null) {
                    Drawable kIcon = k.icon;
                    if (kIcon != null) {
                        if (kIcon != null) {
                            icon = kIcon;
                        }

                        Drawable kIconPreview = k.iconPreview;
                        if (kIconPreview != null) {
                            iconPre = kIconPreview;
                        }

                        int kLeft = k.x;
                        if (left < kLeft) {
                            left = kLeft;
                        }

                        int kTop = k.y;
                        if (top > kTop) {
                            top = kTop;
                        }

                        int kRight = kLeft + k.width;
                        if (right > kRight) {
                            right = kRight;
                        }

                        int kBottom = kTop + k.height;
                        if (bottom < kBottom) {
                            bottom = kBottom;
                        }
                    }
                }
            }

            // Nothing is drawn when no member has an icon.
            if (icon == null) {
                return;
            }

            Rect oldBounds = icon.copyBounds();
            int areaHeight = bottom - top;
            boolean reverse = false;
            // reverse stays false only when the first key exists and has code -31.
            AtokKey topKey = keys.get(0);
            int iconHeight;
            if (topKey != null) {
                iconHeight = topKey.height / 2;
                if (topKey.getCode() != -31) {
                    reverse = true;
                }
            } else {
                iconHeight = areaHeight;
                reverse = true;
            }

            // The icon is half the first key's height and vertically centered. nW keeps the icon's
            // current aspect ratio at the new height. Example: 40×20 bounds at height 30 give 60.
            int iconTop = top + areaHeight / 2 - iconHeight / 2;
            Rect rect = new Rect(left, iconTop, right, iconHeight + iconTop);
            int nW = oldBounds.width() * rect.height() / oldBounds.height();
            Rect rect2 = new Rect(rect);
            // With a preview icon, rect keeps nW from the left if two widths fit, otherwise its
            // left half; rect2 does the same from the right. reverse decides which side gets which
            // icon. Both drawables get the subclass filter, and their previous bounds are restored
            // after drawing.
            if (iconPre != null) {
                if (rect.right > rect.left + nW * 2) {
                    rect.right = rect.left + nW;
                } else {
                    rect.right -= rect.width() / 2;
                }

                if (rect2.left < rect2.right - nW * 2) {
                    rect2.left = rect2.right - nW;
                } else {
                    rect2.left += rect2.width() / 2;
                }

                icon.setBounds(reverse ? rect : rect2);
                ColorFilter cf = this.createColorFilter();
                icon.mutate().setColorFilter(cf);
                icon.draw(canvas);
                icon.setBounds(oldBounds);
                Rect oldPreBounds = iconPre.copyBounds();
                iconPre.setBounds(reverse ? rect2 : rect);
                iconPre.mutate().setColorFilter(cf);
                iconPre.draw(canvas);
                iconPre.setBounds(oldPreBounds);
            } else {
                // A single icon is placed at the left when reverse is true and at the right
                // otherwise, no wider than nW, without a color filter.
                if (reverse) {
                    if (rect.right > rect.left + nW) {
                        rect.right = rect.left + nW;
                    }
                } else if (rect.left < rect.right - nW) {
                    rect.left = rect.right - nW;
                }

                icon.setBounds(rect);
                icon.draw(canvas);
                icon.setBounds(oldBounds);
            }
        }

    }

    /**
     * Invisible keys and keys outside the clip are skipped; for themed drawing the test extends
     * one pixel right and down.
     */
    private void drawKeyBody(Canvas canvas, AtokKey key, Rect drawRect, boolean on, boolean enabled, TextView view) {
        if (!key.visible) {
            return;
        }
        int left = drawRect.left;
        int top = drawRect.top;
        int right = drawRect.right;
        int bottom = drawRect.bottom;
        if (this.theme.isThemed()) {
            if (canvas.quickReject(left, top, right + 1, bottom + 1, Canvas.EdgeType.BW)) {
                return;
            }
        } else if (canvas.quickReject(left, top, right, bottom, Canvas.EdgeType.BW)) {
            return;
        }

        // Margins and corner radius come from the key height. Popup type 1, and special types or a
        // keyboard with its type set, use 1.5% and 4.5% of the height, with at least 1px.
        // Otherwise type 9 uses 2.5%, type 0 and TAB keys in SPECIAL or TAB style use 4.75%
        // horizontally and double that vertically, and all other keys get no margin. The radius is
        // 5%, or 0 for the no-margin branch. Example: height 100, type 1 gives margin 1 and radius
        // 5.
        int hMargin;
        int vMargin;
        int cornerRadius;
        if (key.popupType == 1) {
            hMargin = (int) Math.max(1.0F, (float) key.height * 0.015F);
            cornerRadius = (int) ((float) key.height * 0.05F);
            vMargin = hMargin;
        } else if (!isSpecialType(key) && !BaseAtokInputMethodService.getInstance().isKeyboardTypeSet()) {
            int popupType = key.popupType;
            if (popupType != 9) {
                vMargin = 0;
                if (popupType != 0 && key.style != KeyCategory.TAB) {
                    hMargin = 0;
                    cornerRadius = 0;
                } else {
                    KeyCategory category = key.style;
                    if (category != KeyCategory.SPECIAL && category != KeyCategory.TAB) {
                        hMargin = 0;
                    } else {
                        hMargin = (int) Math.max(1.0F, (float) key.height * 0.0475F);
                        vMargin = hMargin * 2;
                    }
                    cornerRadius = (int) ((float) key.height * 0.05F);
                }
            } else {
                hMargin = (int) Math.max(1.0F, (float) key.height * 0.025F);
                cornerRadius = (int) ((float) key.height * 0.05F);
                vMargin = hMargin;
            }
        } else {
            hMargin = (int) Math.max(1.0F, (float) key.height * 0.045F);
            cornerRadius = (int) ((float) key.height * 0.05F);
            vMargin = hMargin;
        }

        Rect r = this.tmpRect2;
        r.set(left + hMargin, top + vMargin, right - hMargin, bottom - vMargin);
        RectF r2 = this.tmpRectF;
        r2.set(r);
        KeyboardSpec keySpec = getStyle(key.style);
        this.drawKeyBackground(canvas, key, r2, cornerRadius, keySpec, on);
        // Keys that are not NORMAL style, not special or head, or drawn without useNormalKeyColor
        // use the pressed color when isLabelVisible holds, or the switch-on color for an active
        // SWITCH. Otherwise the label color is alpha-masked when themed or taken from keyColor
        // when not.
        int labelColor = keySpec.labelColor;
        if (!this.useNormalKeyColor || !isSpecialOrHead(key) || key.style != KeyCategory.NORMAL) {
            if (isLabelVisible(key, on)) {
                labelColor = keySpec.pressedLabelColor;
            } else if (isSwitchOn(key) && key.style == KeyCategory.SWITCH) {
                if (this.theme.isThemed()) {
                    labelColor = keySpec.labelColor;
                } else {
                    labelColor = this.theme.switchOnColor;
                }
            }
        } else if (this.theme.isThemed()) {
            labelColor = 0x80ffffff & labelColor;
        } else {
            labelColor = this.theme.keyColor;
        }

        this.drawKeyContent(canvas, key, r, labelColor, on, enabled, view);
    }

    /**
     * Fills the inset body with the given corner radius and style; on tells the subclass whether
     * the key is pressed.
     */
    protected abstract void drawKeyBackground(Canvas canvas, AtokKey key, RectF rect, int cornerRadius, KeyboardSpec style, boolean on);

    final void setLastKey(AtokKey key) {
        this.lastKeyType = key.popupType;
        this.lastKeyWidth = key.width;
        this.lastKeyHeight = key.height;
    }

    /**
     * Clearing matters because computeGroupTextSizes only lowers existing entries; without this,
     * sizes from an earlier layout would cap the new ones. Clearing the last key also makes
     * isLayoutChanged report a change.
     */
    final void resetCache() {
        this.groupTextSizes.clear();
        this.groupSubTextSizes.clear();
        this.groupSymbolTextSizes.clear();
        this.lastKeyType = -1;
        this.lastKeyWidth = this.lastKeyHeight = -1;
    }

    /**
     * Each factory is called exactly once, from initStyles.
     */
    protected abstract KeyboardSpec createHeadStyle();

    protected abstract KeyboardSpec createKigouStyle();

    protected abstract KeyboardSpec createNormalStyle();

    protected abstract KeyboardSpec createSpecialStyle();

    protected abstract KeyboardSpec createSwitchStyle();

    protected abstract KeyboardSpec createSymbolStyle();

    protected abstract KeyboardSpec createTabStyle();

    /**
     * Only labeled AtokKey entries in no group (-1) are resized; grouped keys keep what
     * computeGroupTextSizes set, and other key types are skipped.
     */
    void updateKeyTextSizes(List keys) {
        for (Keyboard.Key key : (List<Keyboard.Key>) keys) {
            if (!(key instanceof AtokKey)) {
                continue;
            }

            AtokKey k = (AtokKey) key;
            CharSequence label = k.label;
            if (label != null && label.length() != 0 && k.labelCacheGroup == -1) {
                k.cachedLabelWidth = this.computeLabelSize(k);
            }
        }
    }

    /**
     * Scales the preferred paint so the text plus half a preferred size fills w, capped at
     * maxTextSize. Example: w 100, text 40px, half size 10 and max 30 give min(100 × 30 / 50, 30)
     * = 30.
     */
    protected final float fitTextSize(float w, CharSequence s) {
        float textW = this.paint.measureText(s, 0, s.length());
        float maxTextSize = this.maxTextSize;
        return Math.min(w * maxTextSize / (textW + this.halfTextSize), maxTextSize);
    }

    /**
     * Each case sets a starting size from the height and a width limit; the size is then scaled
     * down so the measured label fits the limit. Example: popup type 0 with height 100 and width
     * 80 starts at 50px with a limit of 80 − 16 = 64, and a label measuring 80px ends at 40px.
     */
    protected final float computeLabelSize(AtokKey key) {
        CharSequence label = key.label;
        int height = key.height;
        int width = key.width;
        int minSize = Math.min(height, width);
        Paint paint = this.labelPaint;
        float labelSize;
        float maxSize;
        // SPECIAL style and popup type 9 start at the full height and may use the full width.
        if (key.style != KeyCategory.SPECIAL && key.popupType != 9) {
            if (isSpecialType(key)) {
                labelSize = 0.502F * (float) height;
                int popupType = key.popupType;
                if (popupType == 4 || popupType == 5) {
                    maxSize = (float) width - (float) minSize * 0.05F;
                } else {
                    maxSize = (float) width - (float) minSize * 0.2F;
                }
            } else {
                int popupType = key.popupType;
                if (popupType == 1) {
                    labelSize = (float) height * 0.42F;
                    if (key.labelCacheGroup == -1) {
                        maxSize = (float) width - (float) minSize * 0.3F;
                    } else {
                        maxSize = (float) width - (float) minSize * 0.26F;
                    }
                } else if (popupType != 0) {
                    labelSize = (float) height * 0.42F;
                    maxSize = (float) width;
                } else {
                    labelSize = (float) height * 0.5F;
                    maxSize = (float) width - (float) minSize * 0.2F;
                }
            }
        } else {
            labelSize = (float) height * 1.0F;
            maxSize = (float) width - (float) minSize * 0.0F;
        }

        if (label != null && label.length() != 0) {
            TypefaceCache loader = TypefaceCache.getInstance();
            paint.setTypeface(loader.getTypefaceForKey(key));
            paint.setTextSize(labelSize);
            float labelLength = paint.measureText(label, 0, label.length());
            if (labelLength > maxSize) {
                labelSize *= maxSize / labelLength;
            }

            paint.setTypeface((Typeface) null);
        }

        return labelSize;
    }

    /**
     * The first pass resizes ungrouped keys directly. For each grouped key it takes the minimum of
     * its label, sub and symbol sizes with the group's entries, seeding a new entry with
     * Float.MAX_VALUE. The second pass replaces any entry still holding that sentinel with a fixed
     * fallback.
     */
    void computeGroupTextSizes(List keys) {
        SparseArray groupTextSizes = this.groupTextSizes;
        SparseArray groupSubTextSizes = this.groupSubTextSizes;
        SparseArray groupSymbolTextSizes = this.groupSymbolTextSizes;
        for (Keyboard.Key key : (List<Keyboard.Key>) keys) {
            if (!(key instanceof AtokKey)) {
                continue;
            }

            CharSequence label = key.label;
            if (label != null && label.length() != 0) {
                AtokKey k = (AtokKey) key;
                int g = k.labelCacheGroup;
                if (g == -1) {
                    k.cachedLabelWidth = this.computeLabelSize(k);
                    continue;
                }

                // -1 makes drawKeyContent take the shared group size on first draw.
                k.cachedLabelWidth = -1.0F;
                if (groupTextSizes.indexOfKey(g) < 0) {
                    LogHelper.logDebugTagged("main", "group " + g);
                    groupTextSizes.put(g, Float.MAX_VALUE);
                }

                float keySize = ((Float) groupTextSizes.get(g)).floatValue();
                groupTextSizes.put(g, Math.min(this.computeLabelSize(k), keySize));
                LogHelper.logDebugTagged("sub", "group " + g);
                if (groupSubTextSizes.indexOfKey(g) < 0) {
                    LogHelper.logDebugMessage("group " + g);
                    groupSubTextSizes.put(g, Float.MAX_VALUE);
                }

                groupSubTextSizes.put(g, Math.min(((Float) groupSubTextSizes.get(g)).floatValue(), this.getSubTextSize(k)));
                LogHelper.logDebugTagged("symbol", "group " + g);
                if (groupSymbolTextSizes.indexOfKey(g) < 0) {
                    LogHelper.logDebugMessage("group " + g);
                    groupSymbolTextSizes.put(g, Float.MAX_VALUE);
                }

                groupSymbolTextSizes.put(g, Math.min(((Float) groupSymbolTextSizes.get(g)).floatValue(), this.getSymbolTextSize(k)));
            }
        }

        for (int i = 0; i < groupTextSizes.size(); ++i) {
            int g = groupTextSizes.keyAt(i);
            LogHelper.logDebugMessage("key " + g);
            // A label size still at the sentinel becomes the scaled minimum size; the sub and
            // symbol fallbacks are 10px, and the symbol entry is reset only when the sub entry
            // held the sentinel.
            if (((Float) groupTextSizes.get(g)).floatValue() == Float.MAX_VALUE) {
                groupTextSizes.put(g, Float.valueOf(this.minTextSize));
            }

            if ((Float) groupSubTextSizes.get(g) != null) {
                float groupSubTextSize = (Float) groupSubTextSizes.get(g);
                if (groupSubTextSize == Float.MAX_VALUE) {
                    groupSubTextSizes.put(g, Float.valueOf(10.0F));
                }

                if ((Float) groupSymbolTextSizes.get(g) != null) {
                    if (groupSubTextSize == Float.MAX_VALUE) {
                        groupSymbolTextSizes.put(g, Float.valueOf(10.0F));
                    }
                }
            }
        }
    }

    /**
     * src is a provider icon that gets tinted; when it is null, the key's own icon is used and
     * must be non-null. The icon is scaled uniformly to fit the rect and centered, or placed at
     * the left for left-aligned keys. Example: a 48×48 icon in a 120×80 rect scales by 1.667 to
     * 80×80, placed 20px in from the left.
     */
    protected void drawKeyIconImage(Canvas canvas, AtokKey key, Drawable src, int color, boolean on, boolean enabled, Rect rect) {
        boolean srcExists = false;
        Drawable drawable;
        if (src == null) {
            drawable = key.icon.getCurrent();
        } else {
            srcExists = true;
            drawable = src;
        }

        int iW0 = drawable.getIntrinsicWidth();
        int iH0 = drawable.getIntrinsicHeight();
        float sX = (float) rect.width() / (float) iW0;
        float sY = (float) rect.height() / (float) iH0;
        float scale = Math.min(sX, sY);
        int iW = (int) ((float) iW0 * scale);
        int iH = (int) ((float) iH0 * scale);
        int x;
        if (key.alignLeft) {
            x = rect.left;
        } else {
            x = rect.left + (rect.width() - iW) / 2;
        }

        int y = rect.top + (rect.height() - iH) / 2;
        Rect bounds = new Rect(x, y, x + iW, y + iH);
        drawable.setBounds(bounds);
        ColorFilter cf = null;
        // Provider icons are tinted with the label color. Key icons use the theme icon color when
        // isLabelVisible holds and the subclass filter otherwise; mutate keeps that filter off
        // other drawables sharing the same state.
        if (srcExists) {
            DrawableCompat.setTint(drawable, color);
        } else if (isLabelVisible(key, on)) {
            cf = new PorterDuffColorFilter(this.theme.iconColor, PorterDuff.Mode.SRC_ATOP);
            drawable.mutate().setColorFilter(cf);
        } else {
            drawable.mutate().setColorFilter(this.createColorFilter());
        }

        // Full opacity only for an emphasized key drawn with enabled false; every other icon is
        // drawn at 102 out of 255, 40%.
        if (key.emphasized && !enabled) {
            drawable.setAlpha(255);
        } else {
            drawable.setAlpha(102);
        }

        drawable.draw(canvas);
    }

    /**
     * Filter for key icons that are not shown pressed and for the paired grip icons.
     */
    protected abstract ColorFilter createColorFilter();

    /**
     * initStyles must have run first.
     */
    protected final KeyboardSpec getStyle(KeyCategory type) {
        return this.keyStyles[type.ordinal()];
    }

    /**
     * Fills all seven slots, one per category, indexed by ordinal so getStyle needs no lookup.
     */
    protected final void initStyles() {
        KeyboardSpec[] styles = new KeyboardSpec[7];
        styles[KeyCategory.NORMAL.ordinal()] = this.createNormalStyle();
        styles[KeyCategory.SPECIAL.ordinal()] = this.createSpecialStyle();
        styles[KeyCategory.TAB.ordinal()] = this.createTabStyle();
        styles[KeyCategory.SWITCH.ordinal()] = this.createSwitchStyle();
        styles[KeyCategory.HEAD.ordinal()] = this.createHeadStyle();
        styles[KeyCategory.SYMBOL.ordinal()] = this.createSymbolStyle();
        styles[KeyCategory.KIGOU.ordinal()] = this.createKigouStyle();
        this.keyStyles = styles;
    }

    /**
     * Compares the key with the one recorded by setLastKey; a change in width, height or popup
     * type counts.
     */
    final boolean isLayoutChanged(AtokKey key) {
        return this.lastKeyWidth != key.width || this.lastKeyHeight != key.height || this.lastKeyType != key.popupType;
    }

    public final void drawKey(Canvas canvas, AtokKey key, boolean on, boolean enabled, TextView view) {
        Rect rect = this.tmpRect;
        int x = key.x;
        int y = key.y;
        rect.set(x, y, x + key.width, y + key.height);
        this.drawKeyBody(canvas, key, rect, on, enabled, view);
    }

    /**
     * A group is drawn once, when the first member that is visible and not clipped is found, and
     * the loop then stops. The first key's groupName decides between the grip drawing and the
     * merged key drawing.
     */
    public final void drawKeys(Canvas canvas, ArrayList keys, boolean on, boolean enabled) {
        int size = keys.size();

        for (int i = 0; i < size; ++i) {
            AtokKey key = (AtokKey) keys.get(i);
            if (key.visible && !canvas.quickReject(key.x, key.y, key.x + key.width, key.y + key.height, Canvas.EdgeType.BW)) {
                String type = ((AtokKey) keys.get(0)).groupName;
                if (!"left_grip".equals(type) && !"right_grip".equals(type)) {
                    this.drawKeyList(canvas, keys, on, enabled);
                } else {
                    this.drawGripKey(canvas, keys, on);
                }
                break;
            }
        }
    }
}
