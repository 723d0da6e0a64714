/*
 * Moves and resizes keys horizontally in two modes, selected by isSplitMode and isFloating. In
 * split mode one accumulated offset is applied row by row: keys with movingDirection -1 shrink and
 * slide left, keys with 1 shrink and slide right, and a fixed key (direction 0) next to them
 * widens to fill the gap. In floating mode leftWidth and rightWidth act as margins, and each row
 * is rebuilt from the remaining display width and each key's widthRatio. getExtraHeight is the
 * entry point: it checks or clamps the offset, updates the stored value, applies it to the keys
 * and writes it to SharedPreferences. loadLayout and setSplitWidths turn target values into deltas
 * and feed them through it, calling setKeySide first so the intended width changes.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.util.List;

/**
 * Superclass for keyboards whose keys can be resized in split mode or
 * floating (left/right) mode.
 * <p>
 * Provides:
 * <ul>
 * <li>Fields for single/left/right split widths
 * <li>Width adjustment of the keys with a moving direction
 * <li>Loading and saving of the widths in SharedPreferences
 * </ul>
 */
public abstract class SplittableKeyboard extends AtokBaseKeyboard {

    /** Offset for split mode. */
    protected int singleOffset = 0;

    /** Left-hand keyboard width. */
    protected int leftWidth = 0;

    /** Right-hand keyboard width. */
    protected int rightWidth = 0;

    /** Split mode enable flag. */
    protected boolean oneHandedEnabled = false;

    /** Floating mode enable flag. */
    protected boolean splitEnabled = false;

    /** Left-hand mode flag. */
    protected boolean leftSide = true;

    /**
     * Subclass constructor using the keyboard id of the given type.
     */
    protected SplittableKeyboard(Context context, KeyboardType type,
            AtokKeyboardView parentView,
            KeyboardSettings settings) {
        this(context, type, parentView, settings, type.getKeyboardId());
    }

    /**
     * Subclass constructor (with explicit keyboard id).
     */
    protected SplittableKeyboard(Context context, KeyboardType type,
            AtokKeyboardView parentView,
            KeyboardSettings settings,
            int keyboardIdSuffix) {
        super(context, type, parentView, settings, keyboardIdSuffix);
    }

    /**
     * Recalculate the floating-mode layout from the left and right widths.
     */
    private final void layoutSplitKeys() {
        // With no key list nothing is laid out and the popup pointers are not reset.
        List<Keyboard.Key> keys = getKeys();
        if (keys == null) return;

        // Per-row counters; left is the index of the first key in the current row.
        int keysInLeft = 0;
        int keysInRight = 0;
        int left = 0;

        for (int pos = 0, len = keys.size(); pos < len; pos++) {
            AtokKey key = (AtokKey) keys.get(pos);
            // Keys -30 and -31 move with their side but are not counted, and they never receive a
            // computed width.
            if (key.movingDirection == -1) {
                if (key.getCode() != -30) ++keysInLeft;
            } else if (key.movingDirection == 1) {
                if (key.getCode() != -31) ++keysInRight;
            }
            // A row ends at its right-edge key. left only advances when the row had a counted
            // moving key, so a row without any is folded into the next row's range.
            if (key.isRightEdge() && keysInLeft + keysInRight > 0) {
                // Both cursors start at the left margin. Example: displayWidth 1000, leftWidth
                // 100, rightWidth 200 gives available 700, so a key with widthRatio 0.25 gets 175
                // px.
                float leftX = leftWidth;
                float rightX = leftWidth;
                for (int i = left; i <= pos; i++) {
                    AtokKey current = (AtokKey) keys.get(i);
                    int available = AtokBaseKeyboard.displayWidth - leftWidth - rightWidth;
                    float keyWidth = available * current.widthRatio;
                    if (current.movingDirection == 0) continue;
                    if (current.movingDirection == -1) {
                        current.x = (int) leftX;
                        if (current.getCode() != -30) {
                            leftX += keyWidth;
                            // Clamps to one pixel before the right margin; with the numbers above,
                            // leftX stops at 799.
                            if (leftX >= available + leftWidth) {
                                leftX = available + leftWidth - 1;
                            }
                            current.width = (int) leftX - current.x;
                        }
                        int adjNext = i + 1;
                        if (adjNext <= pos) {
                            AtokKey nextKey = (AtokKey) keys.get(adjNext);
                            if (nextKey != null && nextKey.movingDirection == 0) {
                                // A fixed key right after a left-moving key starts where that key
                                // ends and gets a width from the full display width, not from
                                // available.
                                nextKey.x = (int) leftX;
                                nextKey.width = (int) (AtokBaseKeyboard.displayWidth * nextKey.widthRatio);
                                invalidateKey(nextKey);
                            }
                        }
                    } else if (current.movingDirection == 1) {
                        current.x = (int) rightX;
                        int adjPrev = i - 1;
                        if (adjPrev >= left) {
                            AtokKey prevKey = (AtokKey) keys.get(adjPrev);
                            if (prevKey != null && prevKey.movingDirection == 0) {
                                // The fixed key before a right-moving key keeps its x and only has
                                // its width reset from the full display width.
                                prevKey.width = (int) (AtokBaseKeyboard.displayWidth * prevKey.widthRatio);
                                invalidateKey(prevKey);
                            }
                        }
                        if (current.getCode() != -31) {
                            rightX += keyWidth;
                            if (rightX >= available + leftWidth) {
                                rightX = available + leftWidth - 1;
                            }
                            current.width = (int) rightX - current.x;
                        }
                    }
                    if (current.width <= 0) current.width = 0;
                    if (current.x < 0) current.x = 0;
                    invalidateKey(current);
                }
                left = pos + 1;
                keysInLeft = 0;
                keysInRight = 0;
            }
        }
        // Runs once, after every row has been repositioned.
        createPopupMenu(BaseAtokInputMethodService.getInstance()).resetPointers();
    }

    // ── Gesture interface helper ──────────────────────────────────────

    /**
     * Width adjustment during split or floating mode.
     * <p>
     * Directly modifies key widths and X positions and saves the result.
     *
     * @param offset horizontal movement offset in pixels
     * @return the offset actually applied
     */
    @Override
    public int getExtraHeight(int offset) {
        if (isSplitMode()) {
            // A zero offset, or one that would leave a key narrower than half its height, is
            // rejected: nothing moves or is saved, and 0 is returned.
            if (offset == 0 || !canMoveBy(offset)) return 0;
            singleOffset += offset;
        } else if (isFloating()) {
            // A zero offset only re-reports the active side's width to the popup host, without a
            // relayout or save.
            if (offset == 0) {
                if (leftSide) {
                    notifyWidth(true, leftWidth);
                } else {
                    notifyWidth(false, rightWidth);
                }
                return 0;
            }
            if (leftSide) {
                leftWidth += offset;
                // If the width goes below zero, the applied offset is cut to minus the old width.
                // Example: leftWidth 50, offset -80 gives -30, so offset becomes -50 and leftWidth
                // becomes 0.
                if (leftWidth < 0) {
                    offset = -(leftWidth - offset);
                    leftWidth = 0;
                } else if (leftWidth + rightWidth > AtokBaseKeyboard.displayWidth * 3 / 5) {
                    offset = AtokBaseKeyboard.displayWidth * 3 / 5 - rightWidth - (leftWidth - offset);
                    leftWidth = AtokBaseKeyboard.displayWidth * 3 / 5 - rightWidth;
                }
                notifyWidth(true, leftWidth);
            } else {
                rightWidth += offset;
                if (rightWidth < 0) {
                    offset = -(rightWidth - offset);
                    rightWidth = 0;
                } else if (leftWidth + rightWidth > AtokBaseKeyboard.displayWidth * 3 / 5) {
                    offset = AtokBaseKeyboard.displayWidth * 3 / 5 - leftWidth - (rightWidth - offset);
                    rightWidth = AtokBaseKeyboard.displayWidth * 3 / 5 - leftWidth;
                }
                notifyWidth(false, rightWidth);
            }
        }
        // In floating mode applyOffset ignores this value and rebuilds from the widths. In neither
        // mode both calls do nothing and the offset is returned unchanged.
        applyOffset(offset);
        saveLayout();
        return offset;
    }

    /**
     * Returns the current left-hand keyboard width.
     */
    public final int getLeftWidth() {
        return leftWidth;
    }

    /** Returns the current right-hand keyboard width. */
    public final int getRightWidth() {
        return rightWidth;
    }

    /**
     * Returns the SharedPreferences key for a layout value.
     *
     * @param type 0=split offset, 1=left width, 2=right width
     */
    protected abstract String getPrefKey(android.content.res.Resources res, int orientation, int type);

    /**
     * Whether the key keeps at least half its height as width after adding offset.
     */
    protected boolean canShrinkKey(AtokKey key, int offset) {
        // Integer halving: a key 120 px tall must keep at least 60 px of width.
        return key.width + offset >= key.height / 2;
    }

    /**
     * Check used before applying an offset in split mode.
     * <p>
     * Fails if any affected key would become narrower than half its height.
     */
    protected boolean canMoveBy(int offset) {
        // Only layout styles 1 and 3 allow split movement. Any other style fails, even for a zero
        // offset.
        if (mode.layoutStyle != 1 && mode.layoutStyle != 3) return false;
        if (offset == 0) return true;

        List<Keyboard.Key> keys = getKeys();
        if (keys == null) return false;

        int keysInLeft = 0;
        int keysInRight = 0;
        int left = 0;

        for (int pos = 0, len = keys.size(); pos < len; pos++) {
            AtokKey key = (AtokKey) keys.get(pos);
            if (key.movingDirection == -1) {
                if (key.getCode() != -30) ++keysInLeft;
            } else if (key.movingDirection == 1) {
                if (key.getCode() != -31) ++keysInRight;
            }
            if (key.isRightEdge() && keysInLeft + keysInRight > 0) {
                // Mirrors applyOffset: right-moving keys are shifted by the total shrink of the
                // counted right keys still to come, so the first one moves furthest.
                int moveRight = offset * keysInRight;
                int moveLeft = 0;
                for (int i = left; i <= pos; i++) {
                    AtokKey current = (AtokKey) keys.get(i);
                    if (current.movingDirection == 0) continue;
                    if (current.movingDirection == -1) {
                        if (current.getCode() != -30) {
                            // Moving keys shrink by offset, so the check passes the negated value.
                            if (!canShrinkKey(current, (-1) * offset)) return false;
                            moveLeft += offset;
                        }
                        int adjNext = i + 1;
                        if (adjNext <= pos) {
                            AtokKey nextKey = (AtokKey) keys.get(adjNext);
                            if (nextKey != null && nextKey.movingDirection == 0) {
                                // The fixed key after a left-moving key grows by the shrink
                                // accumulated so far in the row.
                                if (!canShrinkKey(nextKey, moveLeft)) return false;
                            }
                        }
                    } else if (current.movingDirection == 1) {
                        int adjPrev = i - 1;
                        if (adjPrev >= left) {
                            AtokKey prevKey = (AtokKey) keys.get(adjPrev);
                            if (prevKey != null && prevKey.movingDirection == 0) {
                                if (!canShrinkKey(prevKey, moveRight)) return false;
                            }
                        }
                        if (current.getCode() != -31) {
                            if (!canShrinkKey(current, (-1) * offset)) return false;
                            moveRight -= offset;
                        }
                    }
                }
                keysInLeft = 0;
                keysInRight = 0;
                left = pos + 1;
            }
        }
        // Each row is checked against current widths only, before any change is made.
        return true;
    }

    /**
     * Reload split width/offset from SharedPreferences and reposition keys.
     */
    public final void loadLayout() {
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        Resources res = service.getResources();
        // Values are stored per orientation because getPrefKey receives the current orientation.
        int orientation = res.getConfiguration().orientation;

        if (isSplitMode()) {
            String key = getPrefKey(res, orientation, 0);
            if (key != null) {
                int saved = prefs.getInt(key, 0);
                // The saved value is applied as a delta from the current offset. getExtraHeight
                // already adds it to singleOffset and saves it, so the assignment below stores the
                // same value.
                if (canMoveBy(saved - this.singleOffset)) {
                    getExtraHeight(saved - this.singleOffset);
                    this.singleOffset = saved;
                }
            }
        } else if (isFloating()) {
            String leftKey = getPrefKey(res, orientation, 1);
            if (leftKey != null) {
                int savedLeft = prefs.getInt(leftKey, 0);
                // The right width is read only when a left key exists.
                int savedRight = prefs.getInt(getPrefKey(res, orientation, 2), 0);
                int deltaLeft = savedLeft - leftWidth;
                int deltaRight = savedRight - rightWidth;
                // Shrinking the right side before growing the left keeps the sum under the 3/5
                // cap, so the growth is not clipped; the example at setSplitWidths applies here
                // too.
                if (deltaRight < 0 && deltaLeft > 0) {
                    setKeySide(-1);
                    getExtraHeight(deltaRight);
                    setKeySide(1);
                    getExtraHeight(deltaLeft);
                } else {
                    setKeySide(1);
                    getExtraHeight(deltaLeft);
                    setKeySide(-1);
                    getExtraHeight(deltaRight);
                }
            }
        }
    }

    // ── Width adjustment ──────────────────────────────────────────────

    /**
     * Apply width/position offset to keys in split mode, or recalculate
     * the floating layout.
     */
    protected final void applyOffset(int offset) {
        if (isSplitMode()) {
            List<Keyboard.Key> keys = getKeys();
            if (keys == null) return;
            int nKeys = keys.size();
            // A zero offset leaves the split keys untouched.
            if (offset != 0) {
                int keysInLeft = 0;
                int keysInRight = 0;
                int left = 0;

                for (int pos = 0; pos < nKeys; pos++) {
                    AtokKey key = (AtokKey) keys.get(pos);
                    if (key.movingDirection == -1) {
                        if (key.getCode() != -30) ++keysInLeft;
                    } else if (key.movingDirection == 1) {
                        if (key.getCode() != -31) ++keysInRight;
                    }
                    if (key.isRightEdge() && keysInLeft + keysInRight > 0) {
                        int moveRight = offset * keysInRight;
                        int moveLeft = 0;
                        for (int i = left; i <= pos; i++) {
                            AtokKey current = (AtokKey) keys.get(i);
                            if (current.movingDirection == 0) continue;
                            if (current.movingDirection == -1) {
                                // Each left-moving key shifts left by the shrink of earlier
                                // left-moving keys in its row. With offset 10 and three such keys,
                                // the x values move by 0, 10 and 20, and each width drops by 10.
                                current.x -= moveLeft;
                                if (current.getCode() != -30) {
                                    current.width -= offset;
                                    moveLeft += offset;
                                }
                                int adjNext = i + 1;
                                if (adjNext <= pos) {
                                    AtokKey nextKey = (AtokKey) keys.get(adjNext);
                                    if (nextKey != null && nextKey.movingDirection == 0) {
                                        // The fixed key shifts left and widens by the same amount,
                                        // so its right edge stays put.
                                        nextKey.x -= moveLeft;
                                        nextKey.width += moveLeft;
                                        invalidateKey(nextKey);
                                    }
                                }
                            } else if (current.movingDirection == 1) {
                                // With offset 10 and two right-moving keys, moveRight starts at
                                // 20: the first key moves 20 and the second 10, and each loses 10,
                                // so the group's right edge stays fixed.
                                current.x += moveRight;
                                int adjPrev = i - 1;
                                if (adjPrev >= left) {
                                    AtokKey prevKey = (AtokKey) keys.get(adjPrev);
                                    if (prevKey != null && prevKey.movingDirection == 0) {
                                        // The preceding fixed key widens to reach the shifted
                                        // key's new x.
                                        prevKey.width += moveRight;
                                        invalidateKey(prevKey);
                                    }
                                }
                                if (current.getCode() != -31) {
                                    current.width -= offset;
                                    moveRight -= offset;
                                }
                            }
                            // Clamps keep widths and x values from going negative.
                            if (current.width <= 0) current.width = 0;
                            if (current.x < 0) current.x = 0;
                            invalidateKey(current);
                        }
                        keysInLeft = 0;
                        keysInRight = 0;
                        left = pos + 1;
                    }
                }
                createPopupMenu(BaseAtokInputMethodService.getInstance()).resetPointers();

            }
        } else if (isFloating()) {
            // Floating mode recomputes every row from leftWidth and rightWidth; the offset itself
            // is not used.
            layoutSplitKeys();
        }
    }

    // ── Utilities ─────────────────────────────────────────────────────

    /**
     * Save split width/offset to SharedPreferences.
     */
    public void saveLayout() {
        BaseAtokInputMethodService service =
                BaseAtokInputMethodService.getInstance();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(service);
        Resources res = service.getResources();
        int orientation = res.getConfiguration().orientation;

        // When neither mode is active, nothing is written.
        if (isSplitMode()) {
            String key = getPrefKey(res, orientation, 0);
            if (key != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(key, singleOffset);
                editor.commit();
            }
        } else if (isFloating()) {
            SharedPreferences.Editor editor = prefs.edit();
            String leftKey = getPrefKey(res, orientation, 1);
            if (leftKey != null) {
                editor.putInt(leftKey, leftWidth);
                // The right width is stored only alongside a non-null left key, matching how
                // loadLayout reads it.
                editor.putInt(getPrefKey(res, orientation, 2), rightWidth);
                editor.commit();
            }
        }
    }

    /**
     * Set movingDirection on all moving keys and update the leftSide flag.
     */
    public final void setKeySide(int side) {
        List<Keyboard.Key> keys = getKeys();
        if (keys == null) return;
        for (int i = 0, n = keys.size(); i < n; ++i) {
            AtokKey key = (AtokKey) keys.get(i);
            // Fixed keys keep direction 0. After this call every moving key moves the same way,
            // and leftSide is true only for side 1.
            if (key.movingDirection == 0) continue;
            key.movingDirection = side;
        }
        leftSide = (side == 1);
    }

    /**
     * Convenience: set both left and right widths and recalculate keyboard layout.
     */
    public final void setSplitWidths(int newLeft, int newRight) {
        int dL = newLeft - leftWidth;
        int dR = newRight - rightWidth;
        // Apply in correct order to avoid intermediate width overflow.
        if (dR < 0 && dL > 0) {
            setKeySide(-1);
            getExtraHeight(dR);
            setKeySide(1);
            getExtraHeight(dL);
        } else {
            setKeySide(1);
            getExtraHeight(dL);
            setKeySide(-1);
            getExtraHeight(dR);
        }
    }

    /**
     * Notify the keyboard popup host of the new width of one side.
     */
    protected final void notifyWidth(boolean leftSide, int w) {
        BaseAtokInputMethodService service =
                BaseAtokInputMethodService.getInstance();
        // Does nothing when the service or its popup host is unavailable.
        if (service != null && service.getKeyboardPopupHost() != null) {
            service.getKeyboardPopupHost().setContentMarginSide(leftSide, w);
        }
    }

    /**
     * Return floating mode enabled state.
     */
    @Override
    public boolean isFloating() {
        // Not final, unlike isSplitMode, so subclasses can change how floating mode is detected.
        return splitEnabled;
    }

    /**
     * Return split mode enabled state.
     */
    @Override
    public final boolean isSplitMode() {
        return oneHandedEnabled;
    }

    @Override
    public void onAttached() {
        super.onAttached();
    }

    // ── Clear / reset ────────────────────────────────────────────────

    /**
     * Dismiss the keyboard popup host, clear key press state, and reload layout.
     */
    @Override
    public void clearPressed() {
        // The host is dismissed before the press state is cleared. The layout is then reloaded, so
        // keys return to their saved widths.
        BaseAtokInputMethodService.getInstance()
                .getKeyboardPopupHost().dismiss();
        super.clearPressed();
        loadLayout();
    }
}
