/*
 * Draws key backgrounds with drawables instead of a color filter: the constructor loads three
 * normal and three pressed drawables, createBaseStyle copies them into each new KeyDrawables, and
 * the create*Style methods set only the width or replace the drawables. drawKeyBackground then
 * picks one of the three slots by the key's popup type and draws it into the key's bounds.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import androidx.core.content.ContextCompat;

import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;

final class IconThemeKeyStyle extends KeyDrawer {
	/**
	 * Index 0, 1 and 2 are the slots drawKeyBackground selects; all six are loaded from the same
	 * resource.
	 */
	private Drawable[] normalIcons = new Drawable[3];
	private Drawable[] pressedIcons = new Drawable[3];

	private final Rect iconBounds = new Rect();

	IconThemeKeyStyle(Context context, Resources r, ThemeColors themeColors, boolean showGuide, boolean displaySuggestionSubLabels, KeyIconProvider iconProvider) {
		super(r, themeColors, showGuide, displaySuggestionSubLabels, iconProvider);

		normalIcons[0] = ContextCompat.getDrawable(context, R.drawable.icon_atok);
		normalIcons[1] = ContextCompat.getDrawable(context, R.drawable.icon_atok);
		normalIcons[2] = ContextCompat.getDrawable(context, R.drawable.icon_atok);

		pressedIcons[0] = ContextCompat.getDrawable(context, R.drawable.icon_atok);
		pressedIcons[1] = ContextCompat.getDrawable(context, R.drawable.icon_atok);
		pressedIcons[2] = ContextCompat.getDrawable(context, R.drawable.icon_atok);
	}

	/**
	 * キーボード共通のスタイル設定<br>
	 *
	 * 常に同一オブジェクトを使いまわすことはしない
	 */
	private KeyboardSpec.KeyDrawables createBaseStyle() {
		KeyboardSpec.KeyDrawables style = new KeyboardSpec.KeyDrawables();

		style.backgroundColor = theme.backgroundColor;
		style.gap = Color.argb(200, 100, 100, 100);

		// Every style references the same Drawable objects, so a style whose arrays hold more than
		// three entries would fail with an index error.
		for (int i = 0; i < style.normalDrawables.length; i++) {
			style.normalDrawables[i] = normalIcons[i];
			style.pressedDrawables[i] = pressedIcons[i];
		}
		return style;
	}

	@Override
	protected void drawKeyBackground(Canvas canvas, AtokKey key, RectF bounds, int keyBoundsOffsetBottom, KeyboardSpec keyboardSpec, boolean isKeyPressed) {
		Drawable background;
		// The cast requires the style passed in to have been built by one of this class's create
		// methods.
		KeyboardSpec.KeyDrawables tempStyle = (KeyboardSpec.KeyDrawables)keyboardSpec;

		// Bounds are truncated to ints, and because the drawables are shared they are set again
		// right before each draw: (10.7, 20.2, 50.9, 60.5) becomes (10, 20, 50, 60).
		iconBounds.set((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
		switch (key.popupType) {
		case 1:
			background = tempStyle.getDrawable(1, isKeyPressed);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			background = tempStyle.getDrawable(0, isKeyPressed);
			break;
		default:
			// Other popup types use slot 2 inset by one pixel per side, so the example bounds
			// become (11, 21, 49, 59).
			background = tempStyle.getDrawable(2, isKeyPressed);
			iconBounds.set(iconBounds.left + 1, iconBounds.top + 1, iconBounds.right - 1, iconBounds.bottom - 1);
			break;
		}
		background.setBounds(iconBounds);
		background.draw(canvas);
	}
	@Override
	protected KeyboardSpec createNormalStyle() {
		KeyboardSpec.KeyDrawables style = createBaseStyle();

		style.width = theme.keyWidth;

		return style;
	}

	@Override
	protected KeyboardSpec.KeyDrawables createHeadStyle() {
		RectF angle;
		RoundRectShape rect;
		ShapeDrawable drawable;
		KeyboardSpec.KeyDrawables style = createBaseStyle();

		style.width = -1;
		angle = new RectF(0F, 0F, 50F, 50F);
		// All outer radii are zero and the inset rect cuts a square hole 50 in from the right and
		// bottom edges; with no inner radii the hole has square corners.
		rect = new RoundRectShape(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }, angle, null);
		drawable = new ShapeDrawable(rect);

		// SRC mode with an opaque color replaces the shape's own paint color with that dark grey.
		drawable.setColorFilter(0xFF313032, PorterDuff.Mode.SRC);

		// One drawable fills every normal and pressed slot, so head keys look the same when
		// pressed.
		for (int i = 0; i < style.normalDrawables.length; i++) {
			style.normalDrawables[i] = drawable;
			style.pressedDrawables[i] = drawable;
		}
		return style;
	}

	@Override
	protected KeyboardSpec.KeyDrawables createKigouStyle() {
		KeyboardSpec.KeyDrawables style = createBaseStyle();
		return style;
	}

	@Override
	protected KeyboardSpec.KeyDrawables createSpecialStyle() {
		KeyboardSpec.KeyDrawables style = createBaseStyle();

		style.width = theme.keyWidth;

		return style;
	}

	@Override
	protected KeyboardSpec.KeyDrawables createSwitchStyle() {
		KeyboardSpec.KeyDrawables style = createBaseStyle();

		style.width = theme.keyWidth;

		return style;
	}

	@Override
	protected KeyboardSpec.KeyDrawables createSymbolStyle() {
		KeyboardSpec.KeyDrawables style = createBaseStyle();

		style.width = theme.symbolKeyWidth;

		return style;
	}

	@Override
	protected KeyboardSpec.KeyDrawables createTabStyle() {
		KeyboardSpec.KeyDrawables style = createBaseStyle();

		style.width = theme.keyWidth;

		return style;
	}

	@Override
	protected ColorFilter createColorFilter() {
		// Null means no color filter is applied, since appearance comes from the drawables alone.
		return null;
	}
}
