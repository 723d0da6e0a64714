/*
 * A key that shows a scrolling grid of item rows, keeping a cursor, a top row index and a pixel
 * scroll offset in step with the navigator in pageLayout, which reports row, column and item
 * counts and fills labels. Scrolling calls (scrollBy, pageMove, selectGroup, moveToEnd) and D-pad
 * moves change groupIndex, scrollOffset and the cursor, then call relayout, which copies labels
 * for rows starting at groupIndex into the KeyRow objects in groups. Subclasses supply the layout,
 * drawing and hit lookup. groupHeight must be set above zero before scrollBy, which divides by it.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.view.ScrollBarHost;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.List;

abstract class ScrollableKey extends Keyboard.Key implements ScrollBarHost, app.keybind.KeyHandler {
    protected final Keyboard.Row row;
    protected final KeyboardNavigator pageLayout;
    /**
     * Visible rows on screen; entry 0 shows row groupIndex, entry 1 the next row, and so on.
     */
    protected final ArrayList<KeyRow> groups = new ArrayList<>();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final int rowSpan;
    protected final float headerWidth;
    protected final int scrollbarWidth;
    protected int orientation;

    protected int groupIndex;
    protected int groupHeight;
    /**
     * Pixel offset of the scrolled content; visibleRows may be fractional when a row is only
     * partly shown.
     */
    protected float scrollOffset;
    protected float visibleRows;

    /**
     * x is the column and y is the absolute row over all rows, not relative to the visible window.
     */
    private Point cursor = new Point(0, 0);

    /**
     * These three fields cache the state of the last layoutItems call, so relayout can tell when
     * it must lay out again.
     */
    protected boolean layoutValid;
    protected boolean lastScrollable;
    protected int pageRows;
    protected int columnCount;
    protected boolean enabled = true;
    protected boolean locked = false;
    protected boolean focused = false;

    abstract protected void drawContent(Canvas canvas,
            KeyboardDrawer drawer,
            boolean b, List list);

    abstract protected AtokKey getKeyAt(int x, int y);

    ScrollableKey(Resources res, Keyboard.Row row, int x, int y,
            XmlResourceParser parser, KeyboardNavigator pageLayout, int rowSpan,
            int rows) {
        super(res, row, x, y, parser);

        this.row = row;
        this.pageLayout = pageLayout;
        this.pageRows = rows;
        this.visibleRows = rows;

        this.rowSpan = rowSpan;
        // The height read by super covers one row, so it is scaled: 40 px with rowSpan 3 gives 120
        // px.
        this.height = height * rowSpan;

        // headerWidth is a fraction of the screen width, 0 when the attribute is absent; 0.1 on a
        // 1080 px screen gives 108 px.
        headerWidth = res.getDisplayMetrics().widthPixels
                * parser.getAttributeFloatValue(null, "headerWidth", 0);
        scrollbarWidth = res.getDimensionPixelSize(R.dimen.scrollbar_width);
    }

    abstract protected void prepareLayout();

    abstract protected void layoutItems();

    abstract protected void measureItems();

    /**
     * Total content extent minus the visible extent, never below 0. A row subclass measures
     * against height and a keyboard subclass against width plus one; any other subclass cannot
     * scroll. Example: 10 rows of 50 px in a 200 px key gives 300.
     */
    private int getMaxScrollOffset() {
        int max;
        if (ScrollableKey.this instanceof ScrollableKeyRow) {
            max = Math
                    .max(0, pageLayout.getRowCount() * groupHeight - height);
        } else if (ScrollableKey.this instanceof ScrollableKeyboard) {
            max = Math.max(0, pageLayout.getRowCount() * groupHeight
                    - width + 1);
        } else {
            max = 0;
        }
        return max;
    }

    private void scrollToGroup(int groupIndex, boolean snap) {
        int maxGroupIndex = getMaxGroupIndex();

        // Clamps the target to 0..getMaxGroupIndex().
        groupIndex = Math.max(0, groupIndex > maxGroupIndex ? maxGroupIndex
                : groupIndex);

        LogHelper.logDebugMessage("groupIndex" + groupIndex);

        this.groupIndex = groupIndex;
        scrollOffset = groupIndex * groupHeight;

        // With snap the cursor jumps to the first column of the chosen row.
        if (snap) {
            cursor.x = 0;
            cursor.y = groupIndex;
        }

        // Keeps the cursor row inside the window. With groupHeight 50, visibleRows 4, cursor.y 7
        // and group 2, the offset is 100; the row's bottom at 400 is past 300, so the offset
        // becomes (8-4)*50 = 200.
        if ((cursor.y + 1) * groupHeight > scrollOffset + visibleRows
                * groupHeight) {
            scrollOffset = (cursor.y + 1 - visibleRows) * groupHeight;
        }

        relayout();
    }

    void adjustWidth(boolean replaceHeader, int scrollbarWidth) {
        // Shifting x while shrinking width keeps the right edge in place and frees the left side;
        // otherwise the right edge moves in.
        if (replaceHeader) {
            x += scrollbarWidth;
        }
        width -= scrollbarWidth;
    }

    /**
     * Returns false when clamping leaves the offset unchanged. Otherwise the top row is the offset
     * divided by groupHeight, so 130 px at 50 px per row gives row 2. relayout runs only when that
     * row changes, and the cursor row follows the top row.
     */
    public boolean scrollBy(float diff) {
        int maxIndex = getMaxGroupIndex();
        float lastOffset = scrollOffset;

        scrollOffset += diff;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else {
            int maxOffset = getMaxScrollOffset();
            if (scrollOffset > maxOffset) {
                scrollOffset = maxOffset;
            }
        }

        if (lastOffset == scrollOffset) {
            return false;
        }

        int groupIndex = (int) scrollOffset / groupHeight;
        groupIndex = groupIndex > maxIndex ? maxIndex : groupIndex;

        if (this.groupIndex != groupIndex) {
            this.groupIndex = groupIndex;
            relayout();
        }
        cursor.y = this.groupIndex;
        pageLayout.clearSelection();
        return true;
    }

    public boolean pageMove(boolean pageDown) {
        // One page is visibleRows rounded, so 3.5 visible rows pages by 4.
        int rowCount = Math.round(visibleRows);
        if (pageDown) {
            int lastGroup = groupIndex + rowCount;
            cursor.y = Math.min(pageLayout.getRowCount() - 1, cursor.y
                    + rowCount);

            // The last row may be partly filled. With 23 items in 5 columns, paging from (3,1) to
            // row 4 gives index 23, so the cursor steps back to row 3.
            if (cursor.y * pageLayout.getColumnCount() + cursor.x >= getItemCount()) {
                cursor.y--;
            }
            scrollToGroup(lastGroup, false);
        } else {
            int lastGroup = groupIndex - rowCount;
            cursor.y = Math.max(0, cursor.y - rowCount);
            scrollToGroup(lastGroup, false);
        }
        return true;
    }

    protected boolean shiftGroup(int delta) {
        int rows = pageLayout.getRowCount();

        int nextIndex = groupIndex + delta;
        // The bound here is the row count; scrollToGroup clamps the index further.
        if (nextIndex >= 0 && nextIndex <= rows) {
            scrollToGroup(nextIndex, false);
            return true;
        }
        return false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    protected void relayout() {
        // layoutItems runs again only on first use or when the column count or scrollability
        // changes. Otherwise only the labels are refilled.
        if (!layoutValid || pageLayout.getColumnCount() != columnCount
                || lastScrollable != isScrollable()) {
            lastScrollable = isScrollable();
            columnCount = pageLayout.getColumnCount();
            layoutValid = true;
            layoutItems();
        }

        int rowCount = pageLayout.getRowCount();
        int i = groupIndex;

        // Tells the navigator which first row and how many rows will be filled before
        // fillKeyLabels runs.
        pageLayout.prepareKeyLabels(i, Math.min(groups.size(), rowCount - i));

        // rows past the last one are cleared
        for (Object group2 : groups) {
            KeyRow group = (KeyRow) group2;
            if (i < rowCount) {
                pageLayout.fillKeyLabels(i++, group);
            } else {
                for (AtokKey key : group.keys) {
                    key.setLabel(null);
                    key.text = null;
                }
                if (group.headKey != null)
                    group.headKey.setLabel(null);
            }
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getItemCount() {
        return pageLayout.getItemCount();
    }

    public int getCursorX() {
        return cursor.x;
    }

    public int getCursorY() {
        return cursor.y;
    }

    AtokKey getCurrentKey() {
        int cursorY = getCursorY();
        // Returns null when the cursor row lies outside the visible window.
        if (cursorY < groupIndex || cursorY > groupIndex + visibleRows)
            return null;

        KeyRow group = (KeyRow) groups.get(cursorY - groupIndex);
        if (group == null)
            return null;
        return group.keys[getCursorX()];
    }

    void clearPressed() {
        for (Object group2 : groups) {
            KeyRow group = (KeyRow) group2;
            for (AtokKey key : group.keys) {
                key.pressed = false;
            }
        }
    }

    public float getGroupHeight() {
        return groupHeight;
    }

    protected int getMaxGroupIndex() {
        // Rounds partial rows up, so 10 rows with 3.5 visible allows top rows 0 to 6.
        return Math.max(0, pageLayout.getRowCount()
                - (int) Math.ceil(visibleRows));
    }

    protected boolean isScrollable() {
        return visibleRows < pageLayout.getRowCount();
    }

    public boolean hitTest(int x, int y) {
        return this.x <= x && x <= this.x + width && this.y <= y
                && y <= this.y + height;
    }

    public boolean isValidPosition(int newX, int newY) {

        // Rejects negative positions, positions outside the grid, and cells past the last item in
        // a partly filled final row. With 23 items in 5 columns, (3,4) has index 23 and is
        // rejected.
        if (newX < 0 || newY < 0)
            return false;
        int columnCount = pageLayout.getColumnCount();
        int rowCount = pageLayout.getRowCount();
        if (newX >= columnCount || newY >= rowCount)
            return false;
        return newY * columnCount + newX < pageLayout.getItemCount();
    }

    public void selectGroup(int groupId) {
        scrollToGroup(groupId, true);
    }

    public void moveToEnd() {
        // Scroll cursor to end.
        groupIndex = getMaxGroupIndex();
        cursor.y = pageLayout.getRowCount() - 1;
        // delta is how far the cursor's index lies past the last item. With 5 columns and 23
        // items, a cursor at x 1 moved to row 4 has index 21 against the last index 22, so delta
        // is -1 and x becomes 2.
        int delta = (cursor.x + cursor.y * pageLayout.getColumnCount())
                - (getItemCount() - 1);
        cursor.x -= delta;
        scrollOffset = getMaxScrollOffset();

        relayout();
    }

    @Override
    public boolean handleKey(int keyCode, KeyEvent event, boolean fromVoice) {
        // A nonzero orientation turns the grid: up moves left, right moves down, left moves up and
        // down moves right. Other keys return false.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            return orientation == 0 ? moveUp()
                    : moveLeft();
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return orientation == 0 ? moveRight()
                    : moveDown();
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return orientation == 0 ? moveLeft()
                    : moveUp();
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return orientation == 0 ? moveDown()
                    : moveRight();
        default:
            return false;
        }
    }

    public boolean moveRight() {
        if (!this.isValidPosition(cursor.x + 1, cursor.y))
            return false;
        cursor.x++;
        return true;
    }

    public boolean moveDown() {
        if (!this.isValidPosition(cursor.x, cursor.y + 1))
            return false;

        cursor.y++;
        // Scrolls one row when the cursor row's bottom passes the window. With top row 2 and 4
        // visible rows, moving to row 6 gives 7 > 6.
        if (cursor.y + 1 > groupIndex + visibleRows) {
            shiftGroup(1);
        }
        return true;
    }

    public boolean moveLeft() {
        if (!this.isValidPosition(cursor.x - 1, cursor.y))
            return false;
        cursor.x--;
        return true;
    }

    public boolean moveUp() {
        if (!this.isValidPosition(cursor.x, cursor.y - 1))
            return false;
        cursor.y--;
        // Scrolls back a row when the cursor goes above the top row. If the top row is only partly
        // scrolled past the cursor row, shiftGroup(0) moves the offset back to that row's start.
        if (cursor.y < groupIndex) {
            shiftGroup(-1);
        } else if (scrollOffset > cursor.y * groupHeight) {
            shiftGroup(0);
        }
        return true;
    }

    /**
     * Replaces the height set in the constructor from rowSpan, and the top position.
     */
    void setBounds(int height, int top) {
        this.height = height;
        this.y = top;
    }
}
