/*
 * A key area that scrolls vertically and shows a grid of keys built as KeyRow groups. Each group
 * has pageLayout.getColumnCount() keys plus an optional head key. prepareLayout and measureItems
 * set pageRows and the visible height. layoutItems builds the groups, and relayoutKeys spreads
 * whole-pixel widths across them. drawContent and getKeyAt both convert coordinates by the same
 * scroll offset measured from groupIndex, so what is drawn matches what is hit. setBounds shifts
 * the existing keys rather than rebuilding them, and reflows widths only when the area starts or
 * stops being scrollable, because that changes whether scrollbar space is reserved.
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

public class ScrollableKeyRow extends ScrollableKey {
    private final int maxRows;

    private final int scrollShadowSize;

    ScrollableKeyRow(Resources res, Keyboard.Row row, int x, int y, XmlResourceParser parser, KeyboardNavigator navigator, int nextRowWidth, int parentKeyWidth) {
        super(res, row, x, y, parser, navigator, nextRowWidth, parentKeyWidth);

        this.groupHeight = res.getDimensionPixelSize(R.dimen.key_height_code);
        this.scrollShadowSize = res.getDimensionPixelSize(R.dimen.key_scroll_shadow_short);

        // A fractional row count. For example, height 300 with groupHeight 120 gives 2.5.
        this.visibleRows = (float) this.height / this.groupHeight;
        // maxRows keeps the parentKeyWidth argument, which prepareLayout later uses as pageRows.
        this.maxRows = parentKeyWidth;
        this.orientation = 0;
    }

    private void relayoutKeys() {
        int columns = this.pageLayout.getColumnCount();
        // Skipping zero columns avoids dividing by zero, and skipping empty groups avoids reading
        // groups.get(0). The first group's head key width is used for every row.
        if (columns != 0) {
            if (this.groups.size() != 0) {
                Keyboard.Key headKey = this.groups.get(0).headKey;
                int headKeyWidth = headKey != null ? headKey.width : 0;
                int scrollOffset = this.lastScrollable ? this.scrollbarWidth : 0;
                int availableWidth = this.width - headKeyWidth - scrollOffset;
                int normalWidth = availableWidth / columns;
                // The leftover pixels are spread one by one over the first keys of each row
                int extra = availableWidth - columns * normalWidth;

                for (KeyRow row : this.groups) {
                    headKey = row.headKey;
                    int x = this.x;
                    if (headKey != null) {
                        headKey.x = x;
                        x += headKey.width;
                    }

                    for (int i = 0; i < row.keys.length; ++i) {
                        Keyboard.Key key = row.keys[i];
                        key.width = i < extra ? normalWidth + 1 : normalWidth;
                        key.x = x;
                        x += key.width;
                    }
                }
            }
        }
    }

    void adjustWidth(boolean asLastScrollable, int newWidth) {
        super.adjustWidth(asLastScrollable, newWidth);
        this.relayoutKeys();
    }

    public boolean containsPoint(float x, float y) {
        // Passes y to scrollBy and returns its result; x is not used.
        return this.scrollBy(y);
    }

    public void drawContent(Canvas canvas, KeyboardDrawer drawer, boolean recreateKeyboardView, List textViews) {
        if (!this.layoutValid) {
            this.relayout();
        }

        // Clipping with Region.Op.REPLACE is not permitted from API 28, so newer devices restore
        // the saved canvas state instead.
        if (SystemUtils.isAtLeastApi28()) canvas.save();

        // The groups start at row groupIndex, so only the offset within that page is translated.
        // Example: groupHeight 120, groupIndex 3 and scrollOffset 400 give scrollY 40.
        float scrollY = this.scrollOffset - (float) (this.groupHeight * this.groupIndex);
        int right = this.x + this.width;
        int bottom = this.y + this.height;
        ThemeColors themeColors = BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors();
        Rect clipBounds = canvas.getClipBounds();
        canvas.clipRect(this.x, this.y, right, bottom);
        canvas.translate(0.0F, -scrollY);
        if (!themeColors.hasBackgroundImage()) {
            canvas.drawColor(themeColors.backgroundColor);
        }

        int j = 0;
        int groupCount = this.groups.size();

        for (int i = 0; i < groupCount; ++i) {
            KeyRow row = this.groups.get(i);
            AtokKey headKey = row.headKey;
            if (headKey != null && headKey.label != null) {
                drawer.drawKey(canvas, headKey, recreateKeyboardView, null);
            }

            int keyCount = row.keys.length;
            for (int k = 0; k < keyCount; ++k) {
                AtokKey key = row.keys[k];
                boolean isRepeatableState = key.isRepeatable;
                TextView textView;
                // Marks the cursor key (column k, absolute row i + groupIndex) for this draw only;
                // the saved value is restored afterwards.
                if (this.enabled && this.focused) {
                    key.isRepeatable |= k == this.getCursorX() && i + this.groupIndex == this.getCursorY();
                }

                // A key without a label is skipped unless it is marked and the area is locked. j
                // counts only the keys that are drawn, so textViews must be ordered to match them.
                if (!(key.isRepeatable && this.locked) && key.label == null) {
                    key.isRepeatable = isRepeatableState;
                } else {
                    textView = textViews != null ? (TextView) textViews.get(j) : null;
                    drawer.drawKey(canvas, key, recreateKeyboardView, textView);
                    ++j;
                    key.isRepeatable = isRepeatableState;
                }
            }
        }

        // Undoes the scroll translation so the scrollbar is drawn in fixed coordinates.
        canvas.translate(0.0F, scrollY);
        if (this.lastScrollable) {
            // Example: 10 rows of 120 in a height of 300 give a range of 900. Content shorter than
            // the area gives 0.
            int scrollRange = Math.max(0, this.pageLayout.getRowCount() * this.groupHeight - this.height);
            ScrollBarHost.ScrollBarPainter.drawVerticalScrollBar(canvas, themeColors.scrollBarColor, this.x, this.y, right, bottom, this.scrollOffset, this.scrollbarWidth, scrollRange, this.scrollShadowSize, paint);
        }

        if (SystemUtils.isAtLeastApi28()) canvas.restore();
        else canvas.clipRect(clipBounds, Region.Op.REPLACE);
    }

    public AtokKey getKeyAt(int x, int y) {
        if (!this.isInside(x, y)) {
            return null;
        }
        AtokKey keyAt = null;
        // Applies the same page-relative scroll offset as drawContent. Returns null outside the
        // bounds or when no row contains the point.
        y += (int) this.scrollOffset - this.groupIndex * this.groupHeight;

        for (KeyRow value : this.groups) {
            keyAt = value.findKeyAt(x, y);
            if (keyAt != null) {
                break;
            }
        }
        return keyAt;
    }

    protected void layoutItems() {
        this.groups.clear();
        int columns = this.pageLayout.getColumnCount();
        float width = (float) (this.width - this.headerWidth);
        if (this.lastScrollable) {
            width -= this.scrollbarWidth;
        }
        // Column widths stay fractional here. Example: 500 - 50 header - 10 scrollbar over 4
        // columns gives 110.0.
        width /= columns;
        int top = this.y;

        // Builds pageRows + 1 rows so that a partly scrolled row below the page still has keys.
        for (int i = 0; i <= this.pageRows; ++i) {
            KeyRow row = new KeyRow(this.row, columns, this.x, top, (int) this.headerWidth, width, this.groupHeight, true);
            this.groups.add(row);
            top += this.groupHeight;
        }
    }

    protected void measureItems() {
        this.visibleRows = (float) this.height / (float) this.groupHeight;
        // Example: visibleRows 2.5 rounds to 3, giving pageRows 4 and therefore 5 built rows. The
        // rebuild runs only when the layout was already valid; otherwise drawContent's relayout
        // handles it.
        this.pageRows = Math.round(this.visibleRows) + 1;
        if (this.layoutValid) {
            this.layoutValid = false;
            this.relayout();
            this.selectGroup(this.groupIndex);
            this.scrollBy(0.0F);
        }
    }

    protected void prepareLayout() {
        this.pageRows = this.maxRows;
        this.height = this.row.defaultHeight * this.rowSpan;
        this.visibleRows = (float) this.height / (float) this.groupHeight;
        if (this.layoutValid) {
            this.layoutValid = false;
            this.relayout();
            this.selectGroup(this.groupIndex);
            this.scrollBy(0.0F);
        }
    }

    void setBounds(int x, int y) {
        // The offset is measured before super.setBounds changes y.
        int deltaY = y - this.y;
        super.setBounds(x, y);
        this.visibleRows = (float) this.height / this.groupHeight;

        for (KeyRow row : this.groups) {
            Keyboard.Key headKey = row.headKey;
            if (headKey != null) {
                headKey.y += deltaY;
            }

            for (AtokKey key : row.keys) {
                key.y += deltaY;
            }
        }

        if (this.layoutValid) {
            boolean scrollable = this.isScrollable();
            if (scrollable != this.lastScrollable) {
                this.lastScrollable = scrollable;
                this.relayoutKeys();
            }
        }
        // Re-applies the current scroll position with zero movement after the bounds change.
        this.scrollBy(0.0F);
    }
}
