/*
 * Lays out and draws a horizontally scrolling grid of keys inside one keyboard row. The keys are
 * split into KeyRow groups placed side by side, each groupHeight wide, with their keys stacked
 * down the area's height. Drawing and hit testing both shift by scrollOffset minus the x of the
 * first laid-out group. Layout is rebuilt lazily: the resize hooks invalidate the layout and
 * relayout, and drawContent relayouts when it finds the layout invalid. FlickKeyboard's swipe
 * handling reaches scrollBy through containsPoint.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.inputmethodservice.Keyboard;
import android.widget.TextView;

import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.taltero.mobile.core.view.ScrollBarHost;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 横スクロール可能なキー領域の描画クラス。
 */
public class ScrollableKeyboard extends ScrollableKey {

    private final int separatorMargin;
    private final int shadowWidth;

    ScrollableKeyboard(Resources res, Keyboard.Row row, int x, int y, XmlResourceParser parser, KeyboardNavigator navigator, int keyHeight, int height) {
        super(res, row, x, y, parser, navigator, keyHeight, height);
        separatorMargin = res.getDimensionPixelSize(R.dimen.key_grid_separator_margin);
        shadowWidth = res.getDimensionPixelSize(R.dimen.key_scroll_shadow_long);
        // groupHeight is the integer quotient of width by height; orientation 1 makes the swipe
        // handler judge this area by horizontal travel.
        groupHeight = width / height;
        orientation = 1;
    }

    @Override
	void adjustWidth(boolean layoutFixed, int offset) {
    	super.adjustWidth(layoutFixed, offset);
    	for (KeyRow rowInfo : (ArrayList<KeyRow>) groups) {
    		for (Keyboard.Key key : rowInfo.keys) {
    			if (layoutFixed) {
    				key.x += offset;
    			}
    		}
    	}
    	visibleRows = (float) width / groupHeight;
    	if (layoutValid) {
			// 行高を再設定する
			lastScrollable = isScrollable();
			// Keys share the height left after the scroll bar, when it is shown. With height 200,
			// a 20 px bar and 4 columns, each key is 45 high, at y offsets 0, 45, 90 and 135.
			float keyHeight = (float) (lastScrollable ? (height - scrollbarWidth) : height) / pageLayout.getColumnCount();
			for (KeyRow rowInfo : (ArrayList<KeyRow>) groups) {
				if (rowInfo.headKey != null) {
					rowInfo.headKey.y = y;
				}
				for (int j = 0; j < rowInfo.keys.length; j++) {
					Keyboard.Key key = rowInfo.keys[j];
					key.height = (int) (keyHeight);
					key.y = y + (int) (j * keyHeight);
				}
			}
			scrollBy(0.0f);
		}
    }

	@Override
	public boolean containsPoint(float distanceX, float distanceY) {
		// Swipe distances arrive here; only the x distance is applied, and scrollBy's result is
		// returned.
		return scrollBy(distanceX);
	}

	@Override
	protected void drawContent(Canvas canvas, KeyboardDrawer drawer, boolean imeOff, List views) {
    	if (!layoutValid) {
    		relayout();
    	}

        // On API 28 and later the canvas state is saved and restored. Earlier versions restore the
        // clip at the end by replacing it with the bounds captured below.
        if (SystemUtils.isAtLeastApi28()) {
            canvas.save();
        }

        // Groups are laid out starting at groupIndex, so only the scroll beyond that group's
        // position is applied as translation.
        float offset = scrollOffset - groupIndex * groupHeight;
        int endX = x + width;
        int endY = y + height;
        ThemeColors theme = BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors();
        Rect clipRect = canvas.getClipBounds();
        canvas.clipRect(x, y, endX, endY);
        canvas.translate(-offset, 0f);
        if (!theme.hasBackgroundImage()) {
            canvas.drawColor(theme.convertKeyColor);
        }
    	canvas.save();
    	// バーとの境界線で切り取る
    	if (lastScrollable) {
    		// offset is added because the canvas is already translated, which keeps the clip fixed
    		// on screen. The clip leaves a separator margin at top and bottom and excludes the
    		// scroll bar when it is shown.
    		canvas.clipRect(x + offset, y + separatorMargin, endX + offset, endY - separatorMargin - scrollbarWidth);
		} else {
			canvas.clipRect(x + offset, y + separatorMargin, endX + offset, endY - separatorMargin);
		}

		int columns = groups.size();
    	int viewIndex = 0;
    	for (int row = 0; row < columns; row++) {
    		KeyRow rowInfo = (KeyRow) groups.get(row);
    		AtokKey headKey = rowInfo.headKey;
    		if (headKey != null && headKey.label != null) {
    			drawer.drawKey(canvas, headKey, imeOff, null);
    		}
    		int keys = rowInfo.keys.length;
    		for (int j = 0; j < keys; j++) {
    			AtokKey key = rowInfo.keys[j];
                boolean oldRepeatable = key.isRepeatable;
    			if (enabled && focused) {
    				// The cursor key is made to look pressed while the area is enabled and
    				// focused, by setting isRepeatable for this draw only; the old value is
    				// restored afterwards.
    				key.isRepeatable = oldRepeatable | (((j == getCursorX()) && (row + groupIndex == getCursorY())) ? true : false);
    			}
                boolean press = (key.isRepeatable || key.pressed) && key.enabled;
                int restoreCount = -1;
                if (press) {
                    restoreCount = canvas.save();
                    int px = key.x;
                    int py = key.y;
                    // Pressed keys are clipped 1 px inside their bounds.
                    canvas.clipRect(px + 1, py + 1,
                            px + key.width - 1, py + key.height - 1);
                }
    			if (key.label != null) {
    				// views is indexed by labeled keys only, in drawing order, so it needs one
    				// TextView for each labeled key; head keys use none.
    				drawer.drawKey(canvas, key, imeOff, (views == null) ? null : (TextView) views.get(viewIndex));
    				viewIndex++;
    			}
    			if (press && restoreCount != -1) {
                    canvas.restoreToCount(restoreCount);
                }
                key.isRepeatable = oldRepeatable;
    		}
    	}
    	canvas.restore();
		canvas.translate(offset, 0f);
    	if (lastScrollable) {
			// Content width is rowCount groups, and the scroll bar range is the part of it that
			// exceeds the visible width, never below zero.
			int wx = pageLayout.getRowCount() * groupHeight;
			int scrollableX = Math.max(0, wx - width);
			ScrollBarHost.ScrollBarPainter.drawHorizontalScrollBar(canvas, theme.scrollBarColor,
					x, y, endX, endY, scrollOffset, scrollbarWidth,
					scrollableX, shadowWidth, paint);
		}
        if (SystemUtils.isAtLeastApi28()) {
            canvas.restore();
        } else {
            canvas.clipRect(clipRect, Region.Op.REPLACE);
        }
    }

	@Override
	public AtokKey getKeyAt(int x, int y) {
		if (!isInside(x, y)) {
			return null;
		}
		// Converts the view x into laid-out coordinates using the same offset as drawing.
		x += (int) scrollOffset - groupIndex * groupHeight;

		for (KeyRow rowInfo : (ArrayList<KeyRow>) groups) {
			AtokKey key = rowInfo.findKeyAt(x, y);
			if (key != null) {
				return key;
			}
		}
		return null;
	}

	@Override
	protected void layoutItems() {
		groups.clear();
		int column = pageLayout.getColumnCount();
		float keyHeight = (float) (lastScrollable ? (height - scrollbarWidth) : height) / column;
		int currentX = x;
		// pageRows + 1 groups are built, starting at x and advancing by groupHeight each time.
		for (int i = 0; i <= pageRows; i++) {
			KeyRow rowInfo = new KeyRow(row, column, currentX, y, (int) headerWidth, groupHeight, keyHeight, false);
			groups.add(rowInfo);
			currentX += groupHeight;
		}
	}

	@Override
	protected void measureItems() {
		// Acts only when the layout is valid: it invalidates the layout, relayouts, selects the
		// first group and applies a zero scroll.
		if (!layoutValid) {
			return;
		}
		layoutValid = false;
		relayout();
		selectGroup(0);
		scrollBy(0.0f);
	}

	@Override
	protected void prepareLayout() {
		// Height is recomputed from the row's default height times rowSpan, even when no relayout
		// follows.
		height = row.defaultHeight * rowSpan;
		if (!layoutValid) {
			return;
		}
		layoutValid = false;
		relayout();
		selectGroup(0);
		scrollBy(0.0f);
	}

    @Override
	void setBounds(int width, int top) {
		int oldHeight = height;
		int heightDelta = top - y;
		super.setBounds(width, top);
		for (KeyRow rowInfo : (ArrayList<KeyRow>) groups) {
			if (rowInfo.headKey != null) {
				rowInfo.headKey.y += heightDelta;
			}
			int keys = rowInfo.keys.length;
			// Each key grows by (width - oldHeight) / keys, integer-divided, and key j moves down
			// by heightDelta plus j such shares. With width 240, old height 200 and 4 keys the
			// share is 10, so key 2 moves down by heightDelta + 20.
			int keyHeightDelta = (width - oldHeight) / keys;
			for (int j = 0; j < keys; j++) {
				Keyboard.Key key = rowInfo.keys[j];
				key.height += keyHeightDelta;
				key.y += heightDelta + (keyHeightDelta * j);
			}
		}
	}
}
