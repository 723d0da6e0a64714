/*
 * Shows a scrolling grid of characters, eight to a row, by either Unicode code point or Shift_JIS
 * code. A category key (-77) names the current category, and a switch key (-76) toggles between
 * the two code sets. Each mode keeps its own category index. Selecting a category relabels key
 * -77, and syncScrollPosition turns the category's start code into a row for floatKeyboard, while
 * moveSelection does the reverse as the visible rows change. fillKeyLabels builds row labels on
 * demand, decoding Shift_JIS through a shared two-byte buffer. Hardware keys go through one
 * listener per focused key, and the lazily built touch handler turns popup choices and taps into
 * the same category operations.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.ThemedCandidatePopup;

import app.keybind.KeyHandler;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public final class CharacterCategoryKeyboard extends AbstractAtokKeyboard {
    /**
     * Shared by every instance: fillKeyLabels writes a code's high and low bytes here and decodes
     * them through pairBuffer, which wraps this same array.
     */
    private static final byte[] pairBytes = new byte[2];
    /**
     * Category index saved by saveFloatHeight for restoreFloatHeight, where -1 means nothing is
     * pending; being static, it is shared across instances.
     */
    private static int pendingIndex = -1;
    private final CategoryKeyListener categoryListener;
    /**
     * Each code array holds every category's first code and runs parallel by index to the name
     * array of the same mode.
     */
    private final int[] sjisCategoryCodes;
    private final String[] sjisCategoryNames;
    private TextPaint textPaint;
    private final int[] unicodeCategoryCodes;
    private final String[] unicodeCategoryNames;
    /**
     * Unmappable or malformed bytes decode to U+FFFD rather than throwing, and fillKeyLabels turns
     * that result into a blank label.
     */
    private static CharsetDecoder sjisDecoder = Charset.forName("SJIS").newDecoder().onUnmappableCharacter(CodingErrorAction.REPLACE).onMalformedInput(CodingErrorAction.REPLACE);
    private static ByteBuffer pairBuffer = ByteBuffer.wrap(pairBytes);
    /**
     * Kept per mode, so toggling back returns to the category last chosen in that mode.
     */
    private int sjisIndex = 0;
    /**
     * True shows Unicode code points and false shows Shift_JIS codes; getRowCount, fillKeyLabels,
     * moveSelection and syncScrollPosition all branch on it.
     */
    private boolean unicodeMode = true;
    private int unicodeIndex = 0;
    private KeyboardTouchHandler touchHandler;
    private final MainKeyListener mainListener = new MainKeyListener();

    /**
     * Handles hardware keys while the switch key (-76) has focus; key-up events (action 1) just
     * return sticky.
     */
    protected class CategoryKeyListener implements KeyHandler {
        @Override
        public boolean handleKey(int code, KeyEvent event, boolean sticky) {
            if (event.getAction() == 1) {
                return sticky;
            }
            switch (code) {
                // DPAD_LEFT is swallowed. DPAD_RIGHT moves focus to the category key by pointing
                // activeKeyboard, mainKeyboard and specialKey at mainListener, with the tab hidden
                // before the change and shown again after it.
                case 21:
                    return true;
                case 22:
                    setTabVisible(false);
                    CharacterCategoryKeyboard.this.activeKeyboard = CharacterCategoryKeyboard.this.mainListener;
                    CharacterCategoryKeyboard.this.mainKeyboard = CharacterCategoryKeyboard.this.mainListener;
                    CharacterCategoryKeyboard.this.specialKey = CharacterCategoryKeyboard.this.getKeyByCode(-77);
                    setTabVisible(true);
                    return true;
                // DPAD_CENTER, ENTER and NUMPAD_ENTER toggle between Unicode and Shift_JIS.
                case 23:
                case 66:
                case 160:
                    toggleCategoryModeFrom(CharacterCategoryKeyboard.this);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Mirror of CategoryKeyListener for when the category key (-77) has focus: DPAD_LEFT hands
     * focus to the switch key, DPAD_RIGHT is swallowed, and the confirm keys open the category
     * list.
     */
    protected class MainKeyListener implements KeyHandler {
        @Override
        public boolean handleKey(int code, KeyEvent event, boolean sticky) {
            if (event.getAction() == 1) {
                return sticky;
            }
            switch (code) {
                case 21:
                    setTabVisible(false);
                    CharacterCategoryKeyboard.this.activeKeyboard = CharacterCategoryKeyboard.this.categoryListener;
                    CharacterCategoryKeyboard.this.mainKeyboard = CharacterCategoryKeyboard.this.categoryListener;
                    CharacterCategoryKeyboard.this.specialKey = CharacterCategoryKeyboard.this.getKeyByCode(-76);
                    setTabVisible(true);
                    return true;
                case 22:
                    return true;
                case 23:
                case 66:
                case 160:
                    showCategoryPopupFrom(CharacterCategoryKeyboard.this);
                    return true;
                default:
                    return false;
            }
        }
    }

    public CharacterCategoryKeyboard(Context service, KeyboardType type, AtokKeyboardView keyboardView, KeyboardSettings themeTemplate) {
        super(service, type, keyboardView, themeTemplate);
        this.textPaint = new TextPaint();
        this.categoryListener = new CategoryKeyListener();
        // On API 28 and later, every key with code -100 is disabled and made non-pressable.
        if (SystemUtils.isAtLeastApi28()) {
            for (Keyboard.Key keyObj : getKeys()) {
                AtokKey key = (AtokKey) keyObj;
                if (key.getCode() == -100) {
                    key.enabled = false;
                    key.pressable = false;
                }
            }
        }
        Resources resource = service.getResources();
        this.sjisCategoryCodes = resource.getIntArray(com.welralin.atokmobile2.pv.service.R.array.sjis_category_code);
        this.unicodeCategoryCodes = resource.getIntArray(com.welralin.atokmobile2.pv.service.R.array.unicode_category_code);
        this.sjisCategoryNames = resource.getStringArray(com.welralin.atokmobile2.pv.service.R.array.sjis_category);
        this.unicodeCategoryNames = resource.getStringArray(com.welralin.atokmobile2.pv.service.R.array.unicode_category);
        this.textPaint.setTextSize(resource.getDimension(com.welralin.atokmobile2.pv.service.R.dimen.key_min_text_size));
        // Item count of one page of rows plus one row; it is recomputed in shrinkLayout and
        // expandLayout, since those change pageRows.
        this.shrinkState = (this.floatKeyboard.pageRows + 1) * getColumnCount();
        // Starts in Unicode mode at category 0, which labels the category key; focus starts on
        // that key through mainListener.
        selectCategory(this.unicodeIndex);
        this.floatKeyboard.setLocked(true);
        this.mainKeyboard = this.mainListener;
        this.specialKey = getKeyByCode(-77);
    }

    /**
     * These static helpers let the anonymous touch handler in createPopupMenu reach the private
     * members.
     */
    static MainKeyListener getMainListener(CharacterCategoryKeyboard keyboard) {
        return keyboard.mainListener;
    }

    static CategoryKeyListener getCategoryListener(CharacterCategoryKeyboard keyboard) {
        return keyboard.categoryListener;
    }

    static void selectCategoryAt(CharacterCategoryKeyboard keyboard, int index) {
        keyboard.selectCategory(index);
    }

    static void toggleCategoryModeFrom(CharacterCategoryKeyboard keyboard) {
        keyboard.toggleCategoryMode();
    }

    static void syncScrollPositionFrom(CharacterCategoryKeyboard keyboard) {
        keyboard.syncScrollPosition();
    }

    static void showCategoryPopupFrom(CharacterCategoryKeyboard keyboard) {
        keyboard.showCategoryPopup();
    }

    private void selectCategory(int index) {
        // Out-of-range indexes are ignored, which stops shift-left/right from stepping past the
        // first or last category: at index 0, a step back calls this with -1 and returns here.
        if (index < 0) {
            return;
        }
        AtokKey key = getKeyByCode(-77);
        float width = key.width;
        if (!this.unicodeMode) {
            if (index >= this.sjisCategoryNames.length) {
                return;
            }
            // The label is trimmed and ellipsized to the key's width at the minimum key text size,
            // while key.text keeps the full name.
            key.setLabel(ellipsizeText(this.sjisCategoryNames[index], width));
            key.text = this.sjisCategoryNames[index];
            this.sjisIndex = index;
        } else {
            if (index >= this.unicodeCategoryNames.length) {
                return;
            }
            key.setLabel(ellipsizeText(this.unicodeCategoryNames[index], width));
            key.text = this.unicodeCategoryNames[index];
            this.unicodeIndex = index;
        }
        // Redraws the category key and drops any grid selection.
        super.invalidateKey(key);
        clearSelection();
    }

    private void toggleCategoryMode() {
        this.unicodeMode = !this.unicodeMode;
        // The switch key shows the code set now in use, and the category remembered for that mode
        // is reselected and scrolled to.
        AtokKey switchKey = getKeyByCode(-76);
        if (this.unicodeMode) {
            switchKey.setLabel("Unicode");
            selectCategory(this.unicodeIndex);
        } else {
            switchKey.setLabel("シフトJIS");
            selectCategory(this.sjisIndex);
        }
        syncScrollPosition();
    }

    private void syncScrollPosition() {
        if (this.unicodeMode) {
            // Unicode rows start at code 32 and hold 8 codes each, so row = (code - 32) / 8; a
            // category starting at 0x3040 (12352) lands on row 1540.
            this.floatKeyboard.selectGroup((this.unicodeCategoryCodes[this.unicodeIndex] - 32) / 8);
            return;
        }
        int code = this.sjisCategoryCodes[this.sjisIndex];
        // Uses the same row layout as rowToCode. Single bytes use the Unicode formula, lead bytes
        // 0x81-0x9F start after the 28 single-byte rows, and lead bytes from 0xE0 start at row
        // 772.
        if (code < 255) {
            this.floatKeyboard.selectGroup((code - 32) / 8);
        } else if (code < 57408) {
            // Each lead byte gets 24 rows, and the trail byte's offset from 0x40, divided by 8,
            // picks the row among them. For 0x889F: 34975 - 33088 = 1887, so the lead row is 7 and
            // the trail offset 95 gives row 11 within it, making 11 + 28 + 7 × 24 = 207.
            int rowIndex = (code - 33088) / 256;
            this.floatKeyboard.selectGroup((((code - 33088) % 256) / 8) + 28 + (rowIndex * 24));
        } else {
            int rowIndex2 = (code - 57408) / 256;
            this.floatKeyboard.selectGroup((((code - 57408) % 256) / 8) + 772 + (rowIndex2 * 24));
        }
    }

    private String ellipsizeText(String label, float availableWidth) {
        CharSequence sequence = label.trim();
        return TextUtils.ellipsize(sequence, this.textPaint, availableWidth, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Opens the current mode's name list with the current index preselected. Choices come back
     * through touchHandler's sendKey, so createPopupMenu must already have built that handler.
     */
    private void showCategoryPopup() {
        int index;
        String[] names;
        if (this.unicodeMode) {
            names = this.unicodeCategoryNames;
            index = this.unicodeIndex;
        } else {
            names = this.sjisCategoryNames;
            index = this.sjisIndex;
        }
        View popupView = this.keyboardView.inflateLayout(com.welralin.atokmobile2.pv.service.R.layout.popup_menu_category);
        ThemedCandidatePopup popup = new ThemedCandidatePopup(this, popupView, names, null, this.touchHandler, index, com.welralin.atokmobile2.pv.service.R.style.AnimationFadePopup);
        this.touchHandler.registerPreview(popup);
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    /**
     * Unicode rows cover codes 32 through 0x2FFFF (24572 × 8 + 32 - 1). The Shift_JIS count is 28
     * single-byte rows plus 24 rows for each of 31 + 29 lead bytes, which ends at lead byte 0xFC.
     */
    @Override
    public int getRowCount() {
        return this.unicodeMode ? 24572 : 1468;
    }

    @Override
    public int getItemCount() {
        return getRowCount() * getColumnCount();
    }

    // Shift_JIS rows: single-byte codes first, then 24 rows of 8 per lead byte 0x81-0x9F and 0xE0 onwards
    private static int rowToCode(int row) {
        // For row 207: base is 4311 and block is 7, so row becomes 7 × 8 + 4311 = 4367 and the
        // code is 4367 × 8 + 32 = 0x8898, the row holding 0x889F. Row 772 gives 7172 × 8 + 32 =
        // 0xE040.
        if (row >= 28) {
            int base;
            int block;
            if (row < 772) {
                // The offset 4104 maps row 28 to 0x8140. Adding block × 8 skips 8 rows for each
                // earlier lead byte, the 64 codes below trail 0x40, so each lead byte spans 32
                // rows or 256 codes.
                base = row + 4104;
                row -= 28;
                block = row / 24;
            } else {
                base = row + 6400;
                row -= 772;
                block = row / 24;
            }
            row = block * 8 + base;
        }
        return row * 8 + 32;
    }

    @Override
    public boolean handleKey(int keyCode, KeyEvent event, boolean sticky) {
        // Key-up returns sticky unchanged. With shift held, DPAD_UP and DPAD_DOWN both act as a
        // tap on the category key, which opens the list, and DPAD_LEFT and DPAD_RIGHT step to the
        // previous or next category and scroll to it.
        if (event.getAction() == 1) {
            return sticky;
        }
        if (event.isShiftPressed()) {
            switch (keyCode) {
                case 19:
                    if (this.touchHandler == null) {
                        return true;
                    }
                    AtokKey specKey = getKeyByCode(-77);
                    if (specKey == null) {
                        return true;
                    }
                    this.touchHandler.dispatchKey(specKey);
                    return true;
                case 20:
                    if (this.touchHandler == null) {
                        return true;
                    }
                    AtokKey keyByCode = getKeyByCode(-77);
                    if (keyByCode == null) {
                        return true;
                    }
                    this.touchHandler.dispatchKey(keyByCode);
                    return true;
                case 21:
                    if (this.unicodeMode) {
                        selectCategory(this.unicodeIndex - 1);
                    } else {
                        selectCategory(this.sjisIndex - 1);
                    }
                    syncScrollPosition();
                    return true;
                case 22:
                    if (this.unicodeMode) {
                        selectCategory(this.unicodeIndex + 1);
                    } else {
                        selectCategory(this.sjisIndex + 1);
                    }
                    syncScrollPosition();
                    return true;
            }
        }
        switch (keyCode) {
            // MOVE_HOME and MOVE_END are consumed and do nothing; every other key goes to the base
            // keyboard.
            case 122:
            case 123:
                return true;
            default:
                return super.handleKey(keyCode, event, sticky);
        }
    }

    @Override
    public boolean isFloating() {
        return false;
    }

    @Override
    public void fillKeyLabels(int row, KeyRow keyRow) {
        // In Unicode mode, the head label is the row's first code in hex, and each key shows one
        // code point; Character.toChars turns supplementary code points into surrogate pairs.
        if (this.unicodeMode) {
            int code = row * 8 + 32;
            keyRow.setHeadLabel(Integer.toString(code, 16));
            for (int col = 0; col < 8; col++) {
                keyRow.setKeyLabel(col, String.valueOf(Character.toChars(col + code)));
            }
            return;
        }
        // Codes come from rowToCode. A result that is empty or starts with U+FFFD, such as trail
        // byte 0x7F under lead 0x81, leaves the key without a label.
        int code2 = rowToCode(row);
        keyRow.setHeadLabel(Integer.toString(code2, 16));
        for (int col2 = 0; col2 < 8; col2++) {
            int c = code2 + col2;
            String result = null;
            // skips DEL and the user-defined area F040-F9FC
            if (c != 127 && (61504 > c || c > 63996)) {
                if (c <= 255 || 33088 <= c) {
                    pairBytes[0] = (byte) (c >> 8);
                    pairBytes[1] = (byte) (c & 255);
                    // Starting at position 1 feeds only the low byte for single-byte codes; the
                    // limit stays at 2 either way.
                    pairBuffer.position(c <= 255 ? 1 : 0);
                    try {
                        result = sjisDecoder.decode(pairBuffer).toString();
                        if (result.length() == 0 || result.codePointAt(0) == 65533) {
                            result = null;
                        }
                    } catch (CharacterCodingException e) {
                        // undecodable codes get no label
                    }
                }
            }
            keyRow.setKeyLabel(col2, result);
        }
    }

    @Override
    void saveFloatHeight() {
        super.saveFloatHeight();
        if (this.unicodeMode) {
            pendingIndex = this.unicodeIndex;
        } else {
            pendingIndex = this.sjisIndex;
        }
    }

    @Override
    void restoreFloatHeight() {
        // Resetting to -1 after use makes a second restore a no-op.
        if (pendingIndex != -1) {
            selectCategory(pendingIndex);
            pendingIndex = -1;
        }
        super.restoreFloatHeight();
    }

    @Override
    public void moveSelection(int lines, int columns) {
        int halfRow;
        int code;
        int end;
        int offset;
        int nextRow;
        if (this.unicodeMode) {
            code = (lines * 8) + 32;
            end = (columns * 8) + code + -1;
            offset = this.unicodeCategoryCodes[this.unicodeIndex];
            nextRow = this.unicodeIndex + 1;
            halfRow = nextRow == this.unicodeCategoryCodes.length ? Integer.MAX_VALUE : this.unicodeCategoryCodes[nextRow];
        } else {
            code = rowToCode(lines);
            end = (columns * 8) + code + -1;
            offset = this.sjisCategoryCodes[this.sjisIndex];
            nextRow = this.sjisIndex + 1;
            halfRow = nextRow == this.sjisCategoryCodes.length ? Integer.MAX_VALUE : this.sjisCategoryCodes[nextRow];
        }
        // Once the visible rows reach the end of the grid, the category is left as it is.
        if (lines + columns >= getRowCount()) {
            return;
        }
        // Moves at most one category per call: forward when the next category starts before the
        // first visible code, back when the current one starts after the last visible code, with
        // nextRow > 1 meaning a previous category exists. With Unicode rows 1540-1545 visible
        // (0x3040-0x306F), a next category starting at 0x3000 steps forward.
        if (halfRow < code) {
            selectCategory(nextRow);
        } else if (offset > end && nextRow > 1) {
            selectCategory(nextRow + -2);
        }
    }

    @Override
    protected int getTabIndex() {
        return this.unicodeMode ? this.unicodeIndex : this.sjisIndex;
    }

    @Override
    void shrinkLayout(Rect floatingRect) {
        super.shrinkLayout(floatingRect);
        this.shrinkState = (this.floatKeyboard.pageRows + 1) * getColumnCount();
    }

    @Override
    void expandLayout() {
        super.expandLayout();
        this.shrinkState = (this.floatKeyboard.pageRows + 1) * getColumnCount();
    }

    @Override
    KeyboardTouchHandler createPopupMenu(BaseAtokInputMethodService service) {
        // Built once and then reused; it also serves as the category popup's handler.
        if (this.touchHandler == null) {
            this.touchHandler = new FlickKeyboard(service, this, this.floatKeyboard, null) {
                @Override
                public void onRelease(AtokKey key, int primaryPointerId, int maxPointers) {
                    super.onRelease(key, primaryPointerId, maxPointers);
                    if (key == null) {
                        return;
                    }
                    if (key.getCode() == -77 && CharacterCategoryKeyboard.this.activeKeyboard == CharacterCategoryKeyboard.getMainListener(CharacterCategoryKeyboard.this)) {
                        key.onPressed();
                        keyboardView.invalidateKey(key);
                    }
                }

                @Override
                public void sendKey(int code) {
                    // Negative codes are ordinary key codes. Non-negative ones come from the
                    // category list as indexes and select and scroll to that category.
                    if (code < 0) {
                        super.sendKey(code);
                        return;
                    }
                    CharacterCategoryKeyboard.selectCategoryAt(CharacterCategoryKeyboard.this, code);
                    CharacterCategoryKeyboard.syncScrollPositionFrom(CharacterCategoryKeyboard.this);
                }

                @Override
                protected void dispatchKey(AtokKey key) {
                    int code = key.getCode();
                    if (code == -77) {
                        CharacterCategoryKeyboard.showCategoryPopupFrom(CharacterCategoryKeyboard.this);
                    } else if (code == -76) {
                        CharacterCategoryKeyboard.toggleCategoryModeFrom(CharacterCategoryKeyboard.this);
                    } else {
                        if (code == -80) {
                            CharacterCategoryKeyboard.this.keyboardStyle.add(key.label);
                        }
                        super.dispatchKey(key);
                    }
                }
            };
        }
        return this.touchHandler;
    }

    @Override
    protected void onLayoutChanged() {
        selectCategory(getTabIndex());
    }

    @Override
    public void clearPressed() {
        // Also reapplies any category saved by saveFloatHeight.
        super.clearPressed();
        restoreFloatHeight();
    }
}
