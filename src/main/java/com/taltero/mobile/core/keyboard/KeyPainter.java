/*
 * Draws key faces, circular keys, flat flick keys and fan-shaped guides onto a Canvas for
 * KeyDrawer, taking colors from the host's theme captured at construction. The same four Paint
 * objects are reused across all calls, so each routine sets the color, size and typeface it needs,
 * and some reset typeface or alpha on exit. Settings that are not reset, such as the stroke
 * paint's style after drawFlatKey, carry over into later calls. drawKeyFace is the main path: it
 * picks fill and border colors, draws the face, then draws either a label through drawLabel or an
 * icon through drawIcon. Text is first shrunk to fit the key width, then centered vertically from
 * the paint's ascent and descent.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;

/**
 * {@link KeyDrawer} が使用するキー描画ルーチン。
 */
final class KeyPainter {

    private KeyDrawer host;
    private ThemeColors theme;
    /**
     * Shared by all text routines with CENTER alignment; drawLabel switches it to LEFT for the
     * half-width mark and then restores it.
     */
    private final Paint textPaint;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint();
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Display scale factor: 80 * scale is the reference box for full-color and flat-key icons, and
     * the flat key border is 2 * scale wide.
     */
    private final float scale;

    KeyPainter(KeyDrawer parent, float scale) {
        host = parent;
        theme = parent.theme;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setARGB(255, 0, 0, 0);
        strokePaint.setStrokeWidth(1.0f);
        outlinePaint.setColor(Color.TRANSPARENT);
        outlinePaint.setStrokeWidth(1.5f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        this.scale = scale;
    }

    /**
     * Find keys use the convert text palette and other keys the normal one. The pressed color is
     * chosen when the key is pressed, or when the theme highlights special-key text, the key is
     * special and there is no background image. Dummy keys keep their RGB but get alpha 0x66, so
     * 0xFF112233 becomes 0x66112233.
     */
    private int keyColor(boolean isPressed, boolean isSpecialKey, boolean isDummyKey, boolean isFindKey) {
        int color;
        if (isFindKey) {
            color = isPressed ? theme.convertTextColorPressed :
            		(theme.highlightsSpecialKeyText() && isSpecialKey && !theme.hasBackgroundImage()) ? theme.convertTextColorPressed : theme.convertTextColor;
        } else {
            color = isPressed ? theme.textColorPressed :
            		(theme.highlightsSpecialKeyText() && isSpecialKey && !theme.hasBackgroundImage()) ? theme.textColorPressed : theme.textColor;
        }
        return isDummyKey ? (color & 0x00ffffff) | 0x66000000 : color;
    }

    /**
     * アイコンを描画する。
     *
     * @param canvas canvas
     * @param inputIcon アイコンdrawable
     * @param isMonoIcon アイコンを単色で描画するならtrue
     * @param rect 描画範囲
     * @param isDummyKey ダミーキーの場合はtrue
     * @param iconColor アイコン描画色 (isMonoIconがtrueの場合)
     */
    private void drawIcon(Canvas canvas, Drawable inputIcon, boolean isMonoIcon, int iconColor, boolean isDummyKey, RectF rect) {

        // getCurrent returns the drawable for the current state, so tint and bounds apply to what
        // is actually drawn.
        final Drawable icon = inputIcon.getCurrent();

        if (isMonoIcon) {
            DrawableCompat.setTint(icon, iconColor);
        }

        final int iconWidth = icon.getIntrinsicWidth();
        final int iconHeight = icon.getIntrinsicHeight();
        // Mono icons are scaled by their own size to fill the rect, while full-color icons use at
        // least 80 * scale as their reference. With a 120x100 rect, scale 1 and a 40x40 icon, the
        // full-color ratio is min(1.5, 1.25) = 1.25, giving 50x50 at offset (35, 25). As a mono
        // icon the ratio is min(3, 2.5) = 2.5, giving 100x100 at offset (10, 0).
        final int scaleKeyWidth = isMonoIcon ? 0 : (int) (80 * scale);
        final int referenceWidth = Math.max(scaleKeyWidth, iconWidth);
        final int referenceHeight = Math.max(scaleKeyWidth, iconHeight);

        final float ratioForWidth = rect.width() / referenceWidth;
        final float ratioForHeight = rect.height() / referenceHeight;
        final float ratio = Math.min(ratioForWidth, ratioForHeight);

        // Alpha is set on every call because the drawable keeps it between draws; 102 of 255 dims
        // dummy keys.
        if (isDummyKey) {
            icon.setAlpha(102);
        } else {
            icon.setAlpha(255);
        }

        final int newWidth = (int) (iconWidth * ratio);
        final int newHeight = (int) (iconHeight * ratio);
        final int left = (int) (rect.left + (rect.width() - newWidth) / 2.0f);
        final int top = (int) (rect.top + (rect.height() - newHeight) / 2.0f);
        icon.setBounds(left, top, left + newWidth, top + newHeight);
        icon.draw(canvas);
    }

    private void drawLabel(Canvas c, int keyX, int keyY, int keyWidth, int keyHeight, CharSequence label, int color, boolean isSpecialKey, TextView labelView) {
        textPaint.setColor(color);

        float textHeight;
        // Before fitting to width, special keys start at 40% of key height, multi-character labels
        // at 30% in bold, and single characters at full height in bold.
        if (isSpecialKey) {
            textHeight = keyHeight * 0.4f;
        } else {
            if (label.length() > 1) {
                textHeight = keyHeight * 0.30f;
                textPaint.setTypeface(TypefaceCache.getInstance().getTypeface(Typeface.BOLD));
            } else {
                textHeight = keyHeight;
                textPaint.setTypeface(TypefaceCache.getInstance().getTypeface(Typeface.BOLD));
            }
        }
        textPaint.setTextSize(textHeight);

        float textWidth2 = textPaint.measureText(label, 0, label.length());
        // The allowed width is the key width minus 30% of its shorter side. For a 100x120 key that
        // gives 70, so a single character measuring 120 wide at size 120 shrinks to size 70.
        final float textWidth = keyWidth - (int) (Math.min(keyHeight, keyWidth) * 0.30f);
        if (textWidth < textWidth2) {
            textHeight *= textWidth / textWidth2;
            textPaint.setTextSize(textHeight);
        }
        // ascent is negative, so this is half the space left after the text's ascent-to-descent
        // height. Adding it to keyY and subtracting ascent gives a baseline that centers the text
        // vertically.
        float baseline = ((keyHeight + textPaint.ascent()) - textPaint.descent()) * 0.5f;

        Context context = BaseAtokInputMethodService.getInstance();

        // Special labels containing private-use characters are drawn through the TextView. The
        // view is laid out on the key rect and drawn with the canvas shifted to the key and the
        // centering offset.
        if (isSpecialKey && SystemUtils.containsPrivateUseChar(label)) {

            // 特殊文字の場合TextViewで表示する
            TextPaint p = labelView.getPaint();
            p.setFakeBoldText(true);
            labelView.setGravity(Gravity.CENTER);

            labelView.layout(keyX, keyY, keyX + keyWidth, keyY + keyHeight);

            labelView.setTextColor(color);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
            labelView.setText(label);

            c.save();
            c.translate((float) keyX, (float) keyY + (int) baseline);

            labelView.draw(c);
            c.restore();
        } else {
            c.drawText(label, 0, label.length(),
                    (float) keyX + keyWidth / 2, (float) keyY + baseline - textPaint.ascent(),
                    textPaint);

            // 該当するラベルは右下に半角表記を付加する
            if (KeyLabelUtils.needsHalfWidthMark(label)) {
                // The mark is drawn at 2/5 of the label size, left-aligned, with its right edge
                // and baseline inset by one eighth of the key width and height from the
                // bottom-right corner.
                float padX = keyWidth / 8;
                float padY = keyHeight / 8;
                Paint.Align align = textPaint.getTextAlign();

                String half = context.getResources().getString(R.string.half_width);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTextSize(textHeight * 2f / 5f);
                float length = textPaint.measureText(half, 0, half.length());

                c.drawText(half, 0, half.length(),
                        keyX + keyWidth - length - padX, keyY + keyHeight - padY,textPaint);
                textPaint.setTextAlign(align);
            }
        }
        // Cleared so that later users of the shared paint do not inherit the bold typeface.
        textPaint.setTypeface(null);
    }

    private void drawIconInRect(Canvas canvas, Drawable inputIcon, RectF rect, boolean active) {

        final Drawable icon = inputIcon.getCurrent();

        final int iconWidth = icon.getIntrinsicWidth();
        final int iconHeight = icon.getIntrinsicHeight();
        // Unlike drawIcon, this always uses the fixed 80 * scale reference, so the icon's
        // intrinsic size times that ratio sets the drawn size.
        final int scaleKeyWidth = (int) (80 * scale);

        final float ratioForWidth = rect.width() / scaleKeyWidth;
        final float ratioForHeight = rect.height() / scaleKeyWidth;
        final float ratio = Math.min(ratioForWidth, ratioForHeight);

        final int newWidth = (int) (iconWidth * ratio);
        final int newHeight = (int) (iconHeight * ratio);
        final int left = (int) (rect.left + (rect.width() - newWidth) / 2.0f);
        final int top = (int) (rect.top + (rect.height() - newHeight) / 2.0f);
        icon.setBounds(new Rect(left, top, left + newWidth , top + newHeight));

        // 非アクティブ時は半透明で描画する
        if (active) {
            icon.draw(canvas);
        } else {
            // Alpha goes back to 255 after the dimmed draw so the shared drawable is opaque the
            // next time it is drawn active.
            icon.setAlpha(150);
            icon.draw(canvas);
            icon.setAlpha(255);
        }
    }

    /**
     * ラベルキー描画
     * @param c canvas
     * @param keyX 描画範囲左上X
     * @param keyY 描画範囲左上Y
     * @param keyWidth 描画範囲幅
     * @param keyHeight 描画範囲高さ
     * @param label ラベル文字列
     * @param isPressed 押下中キーの場合はtrue
     * @param active 非アクティブの場合はfalse
     */
    private void drawLabelOnly(Canvas c, int keyX, int keyY, int keyWidth, int keyHeight, CharSequence label, boolean isPressed, boolean active) {

        textPaint.setTypeface(TypefaceCache.getInstance().getTypeface(Typeface.BOLD));

        int baseColor = isPressed ? theme.labelColorPressed : theme.labelColor;
        // Inactive labels keep the label color but use alpha 150.
        int color = active ? baseColor : Color.argb(150, Color.red(baseColor),
                Color.green(baseColor), Color.blue(baseColor));

        textPaint.setColor(color);

        int width = keyWidth;
        float textHeight;
        // Multi-character labels start at 30% of the height and lose 30% of the shorter side from
        // their width allowance; a single character starts at full height and may use the whole
        // key width.
        if (label.length() > 1) {
            textHeight = keyHeight * 0.30f;
            width = width - (int) (Math.min(keyHeight, width) * 0.30f);
        } else {
            textHeight = keyHeight;
        }
        textPaint.setTextSize(textHeight);

        float textWidth = textPaint.measureText(label, 0, label.length());
        if (width < textWidth) {
            textHeight *= width / textWidth;
            textPaint.setTextSize(textHeight);
        }

        float baseline = ((keyHeight + textPaint.ascent()) - textPaint.descent()) * 0.5f;
        c.drawText(label, 0, label.length(),
                (float) keyX + keyWidth / 2, (float) keyY + baseline - textPaint.ascent(),
                textPaint);

        textPaint.setTypeface(null);
    }

    /**
     * 円を塗りつぶして描画する。
     */
    void fillCircle(final Canvas canvas, final int x, final int y, final int radius, final int color) {
        // The shader is cleared so a shader left on the shared fill paint cannot replace the
        // color.
        fillPaint.setShader(null);
        fillPaint.setColor(color);
        canvas.drawCircle(x, y, radius, fillPaint);
        fillPaint.setAlpha(255);
    }

    /**
     * 円形キーを描画する。
     */
    void drawCornerKey(final Canvas c,
                       final int x, final int y, final int keyRadius, final int keyWidth, final int keyHeight,
                       final CharSequence label, final CharSequence shiftLabel, final int circleColor, final int textColor,
                       final boolean isFindKey, final boolean onScale) {
        if (label == null) {
            return;
        }

        // The background goes first so the centered text is painted over the circle.
        drawCircleBackground(c, x, y, keyRadius, keyWidth, keyHeight, circleColor, isFindKey, onScale);

        drawCenterText(c, x, y, keyRadius, label, shiftLabel, circleColor, textColor, isFindKey);
    }

    /**
     * キー描画用サブルーチン。
     * @param c
     * @param keyX 描画範囲左上X
     * @param keyY 描画範囲左上Y
     * @param keyWidth 描画範囲幅
     * @param keyHeight 描画範囲高さ
     * @param label ラベル文字列
     * @param icon アイコンdrawable
     * @param isFindKey 強調表示するキーの場合はtrue
     * @param isSpecialKey 特殊キーの場合はtrue
     * @param isDummyKey ダミーキーの場合はtrue
     * @param labelView 特殊キー用ラベルView
     */
    void drawKey(Canvas c, int keyX, int keyY, int keyWidth, int keyHeight, CharSequence label, Drawable icon,
                        boolean isFindKey, boolean isSpecialKey, boolean isDummyKey, TextView labelView) {
        drawKeyFace(c, keyX, keyY, keyWidth, keyHeight, label, icon, isFindKey, isSpecialKey, isDummyKey, false, labelView);
    }

    /**
     * キー描画用サブルーチン。
     * @param c
     * @param keyX 描画範囲左上X
     * @param keyY 描画範囲左上Y
     * @param keyWidth 描画範囲幅
     * @param keyHeight 描画範囲高さ
     * @param label ラベル文字列
     * @param icon アイコンdrawable
     * @param isFindKey 強調表示するキーの場合はtrue
     * @param isSpecialKey 特殊キーの場合はtrue
     * @param isDummyKey ダミーキーの場合はtrue
     * @param labelView 特殊キー用ラベルView
     */
    void drawKeyFace(Canvas c, int keyX, int keyY, int keyWidth, int keyHeight, CharSequence label, Drawable icon,
                        boolean isFindKey, boolean isSpecialKey, boolean isDummyKey, boolean converChar, TextView labelView) {
        if (label == null && icon == null) {
            // 何も描画しなくていい場合
            return;
        }
        RectF rect = new RectF();
        rect.set(keyX, keyY, keyX + keyWidth, keyY + keyHeight);

        // Special keys use the special border color. Their fill is the convert palette when
        // converChar is set and the special color otherwise, switching to the pressed variant when
        // isFindKey is set. Normal keys use the key border and key color.
        final int fillColor;
        int strokeColor;
        if (isSpecialKey) {
            strokeColor = theme.specialKeyBorderColor;
            if (converChar) {
                fillColor = isFindKey ? theme.convertKeyColorPressed : theme.convertKeyColor;
            } else {
                fillColor = isFindKey ? theme.keyColorPressed : theme.specialKeyColor;
            }
        } else {
            strokeColor = theme.keyBorderColor;
            fillColor = isFindKey ? theme.keyColorPressed : theme.keyColor;
        }

        if (isSpecialKey) {
            fillPaint.setColor(fillColor);
        } else {
            fillPaint.setColor(fillColor);
        }

        strokePaint.setColor(strokeColor);
        // With the stroke paint in its default fill style, this paints the whole rect in the
        // border color, and the shrunk fill drawn over it leaves only a rim visible.
        c.drawRect(rect, strokePaint);

        // 内側を少し小さくして塗りつぶす
        c.drawRect(SystemUtils.shrinkRectCopy(rect), fillPaint);

        // An icon found for the label takes precedence and is drawn as a tinted mono icon. The
        // passed icon is drawn in full color only when no such icon is found, and text is drawn
        // only when neither exists.
        Drawable inputIcon = host.iconLoader.getIcon(label);
        // The find-key state selects the pressed color, and converChar selects the convert
        // palette.
        final int iconColor = keyColor(isFindKey, isSpecialKey, isDummyKey, converChar);

        // ラベルとアイコンの描画
        if (inputIcon == null && icon == null) {
            drawLabel(c, keyX, keyY, keyWidth, keyHeight, label, iconColor, isSpecialKey, labelView);
        } else {
            final boolean isMonoIcon = inputIcon != null;
            if (!isMonoIcon) {
                inputIcon = icon;
            }

            drawIcon(c, inputIcon, isMonoIcon, iconColor, isDummyKey, rect);
        }
    }

    /**
     * 円形キーの背景
     */
    void drawCircleBackground(final Canvas c, int centerX, int centerY, final int radius,
                              final int keyWidth, final int keyHeight, final int circleColor,
                              final boolean isFindKey, final boolean onScale) {

        final int color;
        // Values 6 and 7 pick the accent colors even for a find key; any other value gives the
        // pressed circle color for a find key and the plain circle color otherwise.
        if (circleColor == 6) {
            color = theme.accentCircleColor;
        }else if(circleColor == 7) {
            color = theme.subAccentCircleColor;
        } else if (isFindKey) {
            color = theme.circleColorPressed;
        }
        else if(circleColor == 5) {
            color = theme.circleColor;
        }
        else {
            color = theme.circleColor;
        }

        fillPaint.setColor(color);
        c.drawCircle(centerX, centerY, radius, fillPaint);
        // The outline is a 1.5 px stroke using outlinePaint's color.
        if (onScale) {
            c.drawCircle(centerX, centerY, radius, outlinePaint);
        }
    }
    /**
     * 中央に配置されるテキスト
     */
    void drawCenterText(final Canvas c, final int centerX, final int centerY, final int radius,
                        final CharSequence label, final CharSequence shiftLabel, final int circleColor,
                        final int textColor, final boolean isFindKey) {
        if (label == null) {
            return;
        }

        final int keySize = 2 * radius;

        textPaint.setColor(isFindKey ? theme.textColorPressed : theme.textColor);

        // textColor values 1 to 5 use the cached normal typeface; any other value uses the default
        // typeface.
        textPaint.setTypeface(textColor != 1 && textColor != 2 && textColor != 3 && textColor != 4 && textColor != 5
                ? null : TypefaceCache.getInstance().getTypeface(Typeface.NORMAL));

        // Text size is 54% of the diameter, for example 54 for radius 50. The baseline below lies
        // half the ascent-plus-descent span below centerY, which centers the glyphs on centerY.
        textPaint.setTextSize(keySize * 0.54f);

        float baseline = centerY + -(textPaint.ascent() + textPaint.descent()) * 0.5f;

        if (isFindKey) {
            c.drawText(label, 0, label.length(),
                    centerX, baseline,
                    textPaint);
        } else {
            c.drawText(label, 0, label.length(),
                    (float) centerX, baseline,
                    textPaint);
        }
    }

    /**
     * フリック文字表示用
     */
    void drawFlatKey(Canvas c, int keyX, int keyY, int keyWidth, int keyHeight, CharSequence label, Drawable icon, boolean isDummyKey, boolean active) {
        if (label == null && icon == null) {
            // 何も描画しなくていい場合
            return;
        }
        RectF rect = new RectF();

        rect.set(keyX, keyY, keyX + keyWidth, keyY + keyHeight);

        final int strokeColor, fillColor;

        strokeColor = theme.keyBorderColor;
        // The pressed key color is used only for an active dummy key, and the same flag marks the
        // label as pressed in drawLabelOnly.
        fillColor = (isDummyKey && active) ? theme.keyColorPressed : theme.keyColor;

        fillPaint.setColor(fillColor);

        // 内側を少し小さくして塗りつぶす
        c.drawRect(SystemUtils.shrinkRectCopy(rect), fillPaint);

        // ラベルとアイコンの描画
        if (icon == null) {
            drawLabelOnly(c, keyX, keyY, keyWidth, keyHeight, label, isDummyKey, active);
        } else {
            drawIconInRect(c, icon, rect, active);
        }

        // 外枠部分の描画
        fillPaint.setAlpha(255);
        // The border is drawn last, over the label or icon, as a non-antialiased stroke 2 * scale
        // wide; these stroke paint settings stay in place after the call returns.
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * scale);
        strokePaint.setAntiAlias(false);
        c.drawRect(rect, strokePaint);
    }

    /**
     * ガイド表示
     * 描画するガイドキーの半径、中心角度と弧の角度を指定して扇形のガイドを描画する。
     */
    void drawArcGuide(final Canvas c, final int startX, final int startY, final int radius, int totalHeight, final float startAngle, final float angle,
                      final int textColor, final int circleColor, final CharSequence label, final boolean isFindKey, final int bottomOffset, final boolean isU2) {

        if(label == null) {
            return;
        }
        final int keySize = 2 * radius;

        // 色決定
        int textColorActual = isFindKey ? theme.textColorPressed : theme.textColor;
        int circleColorActual = isFindKey ? theme.circleColorPressed : theme.circleColor;
        textPaint.setColor(textColorActual);
        fillPaint.setColor(circleColorActual);

        // 扇形の描画
        RectF rect = new RectF(startX - radius, startY - radius, startX + radius, startY + radius);
        // 指定された角度を中心とした弧
        c.drawArc(rect, startAngle - (angle / 2.0f), angle, true, fillPaint);
        c.drawArc(rect, startAngle - (angle / 2.0f), angle, true, outlinePaint);

        // 文字
        final float horizontalMargin = 4;

        float textWidth = keySize - horizontalMargin;
        float textHeight;

        // The host fits the text size to the diameter minus a 4 px margin, and the result is then
        // capped by the key_guide_max_text_size dimension.
        textHeight = host.fitTextSize(textWidth, label);

        // 最大文字サイズを抑える
        float maxTextSize = BaseAtokInputMethodService.getInstance().getResources().getDimension(R.dimen.key_guide_max_text_size);
        if (textHeight > maxTextSize) {
            textHeight = maxTextSize;
        }
        textPaint.setTextSize(textHeight);

        float centerOffset = -(textPaint.ascent() + textPaint.descent()) * 0.5f;
        // centerOffset places the text's vertical center half a radius below startY: for radius
        // 100 the center is at startY + 50, or at startY + 75 when startAngle is 90.
        float baseline = startY + radius / 2 + centerOffset;

        if (startAngle == 90f) {
            // 描画範囲の下端を超えないよう補正する
            if (isU2) {
                // For the downward guide, the text center is kept no lower than bottomOffset plus
                // three quarters of the maximum text size above the bottom of the area.
                baseline += (float) (radius / 4);
                float targetY = startY + totalHeight - bottomOffset - maxTextSize * 3.0f / 4.0f;
                if (!(baseline - centerOffset < targetY)) {
                    baseline = targetY + centerOffset;
                }
            } else {
                // Without isU2, baseline plus centerOffset is kept no lower than one radius plus
                // half the maximum text size above the bottom of the area.
                baseline += (float) (radius / 4);
                float targetY = startY + totalHeight - radius - maxTextSize / 2.0f;
                if (!(baseline + centerOffset < targetY)) {
                    baseline = targetY - centerOffset;
                }
            }
        }
        if (isFindKey) {
            c.drawText(label, 0, label.length(),
                    startX, baseline,
                    textPaint);
        } else {
            c.drawText(label, 0, label.length(),
                    startX, baseline,
                    textPaint);
        }
    }
}
