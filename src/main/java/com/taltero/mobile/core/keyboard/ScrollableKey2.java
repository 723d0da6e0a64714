/*
 * Turns one keyboard key into a horizontal strip of sub-keys that can scroll. The strip is built
 * from the key's comma-separated label or, when there is no label, from the pictogram category
 * list of the current carrier. The constructor derives the text size, padding and item width
 * limits. buildItems lays out one AtokKey per entry and records where each one starts and how far
 * the strip can scroll. setScrollOffset, called from touch input, key handling and resize, clamps
 * the offset and asks the owning keyboard to redraw the key. draw and findKeyAt then use that
 * offset to place the items and to hit-test them. Selection is kept in each sub-key's isRepeatable
 * flag.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.ScrollBarHost;
import com.welralin.atokmobile2.pv.service.R;

import app.keybind.KeyHandler;

public final class ScrollableKey2 extends Keyboard.Key implements ScrollBarHost, KeyHandler {
    private AtokKey[] subKeys;
    protected int selectedIndex;
    private final Keyboard.Row row;
    /**
     * Left edge of each item within the unscrolled strip, used as the scroll target when the
     * selection moves.
     */
    private int[] keyOffsets;
    /**
     * Pixels the strip is shifted left, held in 0..max(0, maxScroll) by clampScroll.
     */
    private int scrollOffset;
    /**
     * Largest scroll offset, from computeMaxScroll; 0 when all items fit.
     */
    private int maxScroll;
    private final int maxItemWidth;
    private final float textSize;
    private final int minItemWidth;
    private final AtokBaseKeyboard owner;
    private final int padding;
    private final Paint paint;
    private final int shadowWidth;
    /**
     * When set, draw shows the selected item as pressed.
     */
    protected boolean highlighted;

    ScrollableKey2(
            final Resources resources,
            final Keyboard.Row row,
            final int x,
            final int y,
            final XmlResourceParser parser,
            final AtokBaseKeyboard owner) {
        super(resources, row, x, y, parser);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.selectedIndex = 0;
        this.highlighted = false;
        this.owner = owner;
        this.row = row;
        final boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        float minItemWidthRatio;
        // Large landscape screens allow narrower items: a 650-pixel key gives a minimum of 100
        // pixels there, and 144 with the 4.5 divisor.
        if (SystemUtils.isLargeScreen(resources) && landscape) {
             minItemWidthRatio = 6.5F;
        }
        else {
             minItemWidthRatio = 4.5F;
        }
        this.minItemWidth = (int)(this.width / minItemWidthRatio);
        this.shadowWidth = resources.getDimensionPixelSize(R.dimen.key_scroll_shadow_short);
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final boolean landscape2 = resources.getConfiguration().orientation == 2;
        this.textSize = this.textSizeFor(row.defaultHeight);
        final float maxItemWidthRatio = landscape2 ? 2.5F : 1.5F;
        // 20 dp rounded to pixels: density 2.0 gives (int) 40.5 = 40.
        this.padding = (int)(metrics.density * 20.0f + 0.5);
        // Portrait, key width 450 and padding 40: 450 / 1.5 - 40 = 260 pixels.
        this.maxItemWidth = (int)(this.width / maxItemWidthRatio - this.padding);
        String codes;
        // With no label, the key lists pictogram categories for the carrier in the input settings,
        // and the DCM list is used for any carrier that is not matched.
        if (this.label == null) {
            // Without a label, the pictogram categories of the current carrier are used.
            final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            switch (service.getInputSettings().getCarrier()) {
            case DCM: {
                codes = resources.getString(R.string.key_label_picto_category_dcm);
                break;
            }
            case KDDI: {
                codes = resources.getString(R.string.key_label_picto_category_kddi);
                break;
            }
            case SBM: {
                codes = resources.getString(R.string.key_label_picto_category_sbm);
                break;
            }
            default: {
                codes = resources.getString(R.string.key_label_picto_category_dcm);
                break;
            }
            }
        }
        else {
            codes = this.label.toString();
        }
        // Each comma-separated entry becomes one sub-key. Empty entries are kept as zero-text
        // items of at least the minimum width.
        this.buildItems(codes.split(","));
    }

    private float textSizeFor(final int height) {
        return height * 0.4f;
    }

    /**
     * With maxScroll 151, -5 becomes 0, 200 becomes 151 and 80 stays 80. A negative maxScroll
     * clamps to 0.
     */
    private int clampScroll(final int n) {
        if (n < 0) {
            return 0;
        }
        if (n >= this.maxScroll) {
            return Math.max(0, this.maxScroll);
        }
        return n;
    }

    private void buildItems(final String[] array) {
        final int length = array.length;
        final int height = this.height;
        final float textSize = this.textSize;
        final int minItemWidth = this.minItemWidth;
        final int maxItemWidth = this.maxItemWidth;
        final int padding = this.padding;
        final Paint paint = this.paint;
        paint.setTextSize(textSize);
        final AtokKey[] keys = new AtokKey[length];
        this.subKeys = keys;
        this.keyOffsets = new int[length];
        int x = 0;
        for (int i = 0; i < length; ++i) {
            final String text = array[i];
            final float[] measured = new float[1];
            // Measures how many characters fit in the widest item less its padding; measured[0]
            // receives the width of that fitting part.
            final int fitCount = paint.breakText(text, true, maxItemWidth - padding, measured);
            // Measured text plus padding, clamped to the limits: with a minimum of 100, a maximum
            // of 260 and padding 40, text of width 50 gives 100 and text of width 150 gives 190.
            final int itemWidth = Math.min(Math.max((int) measured[0] + padding, minItemWidth), maxItemWidth);
            // Labels that do not fit are cut; the full text is kept on the key.
            final String shown = fitCount < text.length() ? text.substring(0, fitCount) : text;
            // Codes count down from -140, so item 0 gets -140 and item 3 gets -143. Each item
            // starts where the last one ended, at this key's y.
            final AtokKey subKey = new AtokKey(this.row, new int[] { -140 - i }, KeyCategory.SWITCH, x, this.y, itemWidth, height);
            keys[i] = subKey;
            // Stores the text size in this field of the sub-key; setHeight refreshes it when the
            // row height changes.
            subKey.cachedLabelWidth = textSize;
            subKey.label = shown;
            // A reference comparison: shown differs from text only when substring cut the label,
            // so only cut items carry the full text.
            if (shown != text) {
                subKey.text = text;
            }
            this.keyOffsets[i] = x;
            x += itemWidth;
        }
        // x is now the total width of all items.
        this.maxScroll = this.computeMaxScroll(x);
    }

    /**
     * Items 600 pixels wide in a 450-pixel key give 600 - 450 + 1 = 151; items narrower than the
     * key give 0.
     */
    private int computeMaxScroll(final int n) {
        return Math.max(n - this.width + 1, 0);
    }

    @Override
    public boolean containsPoint(final float n, final float n2) {
        this.setScrollOffset(this.scrollOffset + (int) n);
        return true;
    }

    void clearPressed() {
        final AtokKey[] subKeys = this.subKeys;
        for(final AtokKey key : subKeys) {
            key.pressed = false;
        }
    }

    @Override
    public boolean handleKey(final int n, final KeyEvent keyEvent, final boolean b) {
        // Returns true for keys it consumes, so only other keys reach the caller's own handling.
        // Enter and D-pad center are consumed with no action.
        switch (n) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                return true;
            }
            case KeyEvent.KEYCODE_MOVE_HOME: {
                this.setSelectedIndex(0);
                this.setScrollOffset(0);
                return true;
            }
            case KeyEvent.KEYCODE_MOVE_END: {
                // With no items, index -1 fails the range check in setSelectedIndex, so only the
                // scroll changes.
                this.setSelectedIndex(this.subKeys.length - 1);
                this.setScrollOffset(this.maxScroll);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                // Moving left or right stops at either end and scrolls so that the newly selected
                // item starts at the left edge, as far as clampScroll allows.
                if (this.selectedIndex - 1 >= 0) {
                    this.setSelectedIndex(this.selectedIndex - 1);
                    this.setScrollOffset(this.keyOffsets[this.selectedIndex]);
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (this.selectedIndex + 1 < this.subKeys.length) {
                    this.setSelectedIndex(this.selectedIndex + 1);
                    this.setScrollOffset(this.keyOffsets[this.selectedIndex]);
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Draws the items one after another, starting scrollOffset pixels left of the key. The clip,
     * one pixel taller than the key, cuts items that cross either edge.
     */
    void draw(final Canvas canvas, final boolean b, final KeyboardDrawer keyboardDrawer) {
        final int n = this.x;
        final int n2 = n + this.width;
        final int save = canvas.save();
        final int y = this.y;
        canvas.clipRect(n, y, n2, y + this.height + 1);
        int i = -this.scrollOffset + this.x;
        for (final AtokKey atomKey : this.subKeys) {
            int isRepeatable = 0;
            int pressed = 0;
            // While highlighted, the selection flag isRepeatable is drawn as pressed and cleared;
            // both flags are put back after the draw, so the change only affects this drawing.
            if (this.highlighted) {
                // While highlighted, the selected item is drawn as pressed.
                isRepeatable = (atomKey.isRepeatable ? 1 : 0);
                pressed = (atomKey.pressed ? 1 : 0);
                atomKey.isRepeatable = false;
                atomKey.pressed = (isRepeatable != 0);
            }
            // Only items overlapping the key are drawn. Each gets its on-screen x, which later
            // draws and press handling see.
            if (n < atomKey.width + i && i < n2) {
                atomKey.x = i;
                keyboardDrawer.drawKey(canvas, atomKey, b, null);
            }
            if (this.highlighted) {
                atomKey.isRepeatable = (isRepeatable != 0);
                atomKey.pressed = (pressed != 0);
            }
            i += atomKey.width;
        }
        final int y2 = this.y;
        final int n3 = y2 + this.height;
        final int scrollOffset = this.scrollOffset;
        // Fade edges mark more content: the left one when scrolled past 1 pixel, the right one
        // when more than 1 pixel remains before maxScroll.
        if (scrollOffset > 0 || scrollOffset < this.maxScroll - 1) {
            if (scrollOffset > 1.0f) {
                ScrollBarHost.ScrollBarPainter.drawHorizontalFadeEdge(canvas, true, n, y2, n2, n3, this.shadowWidth, this.paint);
            }
            if (this.scrollOffset < this.maxScroll - 1.0f) {
                ScrollBarHost.ScrollBarPainter.drawHorizontalFadeEdge(canvas, false, n, this.y, n2, n3, this.shadowWidth, this.paint);
            }
        }
        canvas.restoreToCount(save);
    }

    int getScrollOffset() {
        return this.scrollOffset;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public float getItemWidth() {
        if (this.subKeys.length == 0) {
            return 0.0f;
        }
        return this.subKeys[0].width;
    }

    /**
     * Turns the point into a strip position and walks the item widths: with x 30 pixels into the
     * key, scrollOffset 80 and items 100 wide, position 110 falls in the second item. Beyond the
     * last item it returns null.
     */
    public AtokKey findKeyAt(final int n, final int n2) {
        if (!this.isInside(n, n2)) {
            return null;
        }
        int n3 = n + this.scrollOffset - this.x;
        for (final AtokKey atomKey : this.subKeys) {
            if (n3 < atomKey.width) {
                return atomKey;
            }
            n3 -= atomKey.width;
        }
        return null;
    }

    /**
     * Narrows the key by n pixels. When the flag is set, the strip moves right by n as well, so
     * the cut comes off the left side. maxScroll is then recomputed for the new width and the
     * offset pulled back inside it.
     */
    void resize(final boolean b, final int n) {
        if (b) {
            this.x += n;
        }
        this.width -= n;
        int n2 = 0;
        for (final AtokKey atomKey : this.subKeys) {
            if (b) {
                atomKey.x += n;
            }
            n2 += atomKey.width;
        }
        this.maxScroll = this.computeMaxScroll(n2);
        if (this.scrollOffset > this.maxScroll) {
            this.setScrollOffset(this.maxScroll);
        }
    }

    public void setScrollOffset(final int scrollOffset) {
        this.scrollOffset = this.clampScroll(scrollOffset);
        this.owner.invalidateKey(this);
    }

    /**
     * The old item's flag is cleared before the new one is set, so at most one item is marked. An
     * out-of-range index changes nothing.
     */
    public void setSelectedIndex(final int n) {
        if (n >= 0 && n < this.subKeys.length) {
            this.subKeys[this.selectedIndex].isRepeatable = false;
            this.selectedIndex = n;
            this.subKeys[n].isRepeatable = true;
        }
    }

    public void setHighlighted(final boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Writes the height back to the row as well, then gives every item the new height and a text
     * size of 40% of it; item widths are not recomputed.
     */
    void setHeight(final int height) {
        this.row.defaultHeight = (this.height = height);
        final float textSize = this.textSizeFor(height);
        final AtokKey[] subKeys = this.subKeys;
        for (int length = subKeys.length, i = 0; i < length; ++i) {
            final AtokKey atomKey = subKeys[i];
            atomKey.height = height;
            atomKey.cachedLabelWidth = textSize;
        }
    }
}
