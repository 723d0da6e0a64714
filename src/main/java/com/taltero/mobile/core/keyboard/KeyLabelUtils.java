/*
 * A grid keyboard whose cells are filled row by row from the list held in the inherited
 * keyboardStyle field. The column count (3 in SYMBOL_EMOTICON mode, otherwise 8) fixes both the
 * row count and each cell's index. The public arrays are fixed default entries. Touches go through
 * one lazily built FlickKeyboard subclass, which adds the label of each key with code -80 to that
 * list before the usual dispatch.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.graphics.Canvas;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

/**
 * The symbol, emoticon and pictograph keyboards (group 5 other than the code table and the
 * sentences), the default entries their history lists start from, and label tests for the key
 * painters. Each keyboard lists its history, newest first; a tapped entry moves to the front.
 */
public final class KeyLabelUtils extends AbstractAtokKeyboard {
    public static final String[] DEFAULT_SYMBOLS = {"、", "。", "？", "！", "・", "ー", "～", "…", "「", "」", "（", "）",
            "『", "』", "【", "】", "＠", "＃", "＄", "％", "＆", "＊", "＋", "－", "＝", "／", "￥", "→", "←", "↑", "↓",
            "○", "×", "△", "□", "☆", "★", "♪", "〒", "※"};
    public static final String[] DEFAULT_EMOTICONS = {"(^_^)", "(^^;", "(>_<)", "(T_T)", "(*^_^*)", "m(_ _)m",
            "(^o^)", "(-_-;)", "(・∀・)", "(´・ω・`)", "ヽ(^o^)丿", "(#^.^#)"};
    public static final String[] DEFAULT_DCM_PICTOGRAPHS = {"\uE63E", "\uE63F", "\uE640", "\uE641", "\uE642", "\uE643"};
    public static final String[] DEFAULT_KDDI_PICTOGRAPHS = {"\uE488", "\uE48D", "\uE48C", "\uE485", "\uE487", "\uE469"};
    public static final String[] DEFAULT_SBM_PICTOGRAPHS = {"\uE04A", "\uE049", "\uE04B", "\uE048", "\uE13D", "\uE443"};
    public static final String[] UNICODE_CANDIDATES = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D",
            "\uD83D\uDC4D", "\uD83D\uDE4F", "\u2764\uFE0F", "\uD83C\uDF89", "\uD83D\uDE22", "\uD83D\uDE21"};
    public static final String[] DEFAULT_UNICODE_SYMBOLS = {"\u2600", "\u2601", "\u2602", "\u2603", "\u2605", "\u260E",
            "\u2614", "\u2615", "\u263A", "\u2665", "\u266A", "\u2702"};

    private KeyboardTouchHandler touchHandler;

    KeyLabelUtils(Context context, KeyboardType type, AtokKeyboardView view, KeyboardSettings settings) {
        super(context, type, view, settings);
    }

    @Override
    KeyboardTouchHandler createPopupMenu(BaseAtokInputMethodService service) {
        // Built on the first call and returned on every later one, so the service and
        // floatKeyboard passed the first time stay in use.
        if (this.touchHandler == null) {
            this.touchHandler = new FlickKeyboard(service, this, this.floatKeyboard, null) {
                @Override
                protected void dispatchKey(AtokKey key) {
                    // The label is added before super.dispatchKey runs; keys with any other code,
                    // or with a null label, leave the list untouched.
                    if (key.getCode() == -80 && key.label != null) {
                        KeyLabelUtils.this.keyboardStyle.add(key.label);
                    }
                    super.dispatchKey(key);
                }
            };
        }
        return this.touchHandler;
    }

    @Override
    public int getColumnCount() {
        return this.mode == KeyboardType.SYMBOL_EMOTICON ? 3 : 8;
    }

    @Override
    public int getItemCount() {
        return this.keyboardStyle == null ? 0 : this.keyboardStyle.size();
    }

    @Override
    public int getRowCount() {
        // Ceiling division: 13 items in 8 columns give (13 + 7) / 8 = 2 rows, 24 items give
        // exactly 3, and an empty or null list gives 0.
        return (getItemCount() + getColumnCount() - 1) / getColumnCount();
    }

    @Override
    public void fillKeyLabels(int row, KeyRow keyRow) {
        for (int col = 0; col < getColumnCount(); col++) {
            // Row-major index: with 8 columns, row 1, column 2 is item 10; cells past the last
            // item get a null label, which pads the final row.
            int index = row * getColumnCount() + col;
            keyRow.setKeyLabel(col, index < getItemCount() ? this.keyboardStyle.get(index) : null);
        }
    }

    @Override
    protected void onLayoutChanged() {
        this.floatKeyboard.relayout();
    }

    /** Private-use labels (pictographs) are drawn through text views, one for each cell of a page and the next row. */
    @Override
    void drawKeys(Canvas canvas, boolean pressed) {
        // Set again before every draw from the current page size: with 4 page rows and 8 columns
        // it is (4 + 1) * 8 = 40.
        this.shrinkState = (this.floatKeyboard.pageRows + 1) * getColumnCount();
        super.drawKeys(canvas, pressed);
    }

    /** One half-width symbol (ASCII punctuation), which looks like its full-width twin. */
    static boolean needsHalfWidthMark(CharSequence label) {
        if (label == null || label.length() != 1) {
            return false;
        }
        char c = label.charAt(0);
        // Printable ASCII from 0x21 to 0x7E, minus letters and digits: "@" or "?" is marked, but
        // "a", "5" and a space are not; null or a label of any other length never is.
        return c > 0x20 && c < 0x7F && !Character.isLetterOrDigit(c);
    }

    static boolean isSpecialLabel(CharSequence label) {
        // Plain delegation, so the two tests always give the same answer.
        return needsHalfWidthMark(label);
    }
}
