/*
 * Keyboard that shows stored phrases as a grid of keys. Entry 0 of the category list is the input
 * history held in keyboardStyle, and each later entry is a category whose sentences are read from
 * BaseSentenceProvider. loadHistory builds the category list, and selectPage loads one category's
 * titles, contents and ids into parallel arrays. fillKeyLabels and getRowCount then lay those
 * arrays out in getColumnCount columns. The key with code -77 shows the current category title and
 * opens a popup for choosing another; the touch handler from createPopupMenu turns popup picks
 * into selectPage calls and commits chosen phrases.
 */
package com.taltero.mobile.core.keyboard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.taltero.mobile.core.common.HistoryManager;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.fixedform.BaseSentenceProvider;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.ThemedCandidatePopup;
import com.welralin.atokmobile2.pv.service.R;

import app.keybind.KeyHandler;

public final class SentenceKeyboard extends AbstractAtokKeyboard {
    /**
     * This projection has no content column, so readCursorRows finds none and never writes into
     * the null contents array that loadHistory passes.
     */
    private static final String[] HISTORY_PROJECTION = {"_id", "title"};
    private static final String[] SENTENCE_PROJECTION = {"_id", "title", "content"};
    /**
     * Static, so every instance shares it. The value -1 means there is no category to restore.
     */
    private static int pendingPage = -1;
    private KeyboardTouchHandler touchHandler;
    private TextPaint textPaint = new TextPaint();
    private String[] titles;
    private String[] contents;
    private String[] historyTitles;
    private long[] ids;
    private long[] historyIds;
    private final float leftPadding;
    /**
     * Index into historyIds and historyTitles, where 0 is the history entry.
     */
    private int selectedIndex = 2;
    ConfirmKeyListener backListener = new ConfirmKeyListener();

    public SentenceKeyboard(Context context, KeyboardType type, AtokKeyboardView view, KeyboardSettings settings) {
        super(context, type, view, settings);
        // On API 28 and later, keys with code -100 are disabled and cannot be pressed.
        if (SystemUtils.isAtLeastApi28()) {
            for (Keyboard.Key key : getKeys()) {
                AtokKey atokKey = (AtokKey) key;
                if (atokKey.getCode() == -100) {
                    atokKey.enabled = false;
                    atokKey.pressable = false;
                }
            }
        }
        // Rows per page plus one, times the column count: 3 page rows and 2 columns give 8. It is
        // recomputed wherever the column count or page rows can change.
        this.shrinkState = (this.floatKeyboard.pageRows + 1) * getColumnCount();
        this.showDividers = true;
        this.textPaint.setTextSize(context.getResources().getDimension(R.dimen.key_align_left_text_size));
        this.leftPadding = context.getResources().getDimension(R.dimen.key_align_left_padding);
        // The confirm listener is installed as mainKeyboard, so center and enter keys that reach
        // it open the category popup.
        this.mainKeyboard = this.backListener;
        this.specialKey = getKeyByCode(-77);
    }

    private void selectPage(int index) {
        // Out-of-range indices are ignored, including -1 from moving left at entry 0 and one past
        // the last category.
        if (index < 0 || index >= this.historyIds.length) {
            return;
        }
        this.selectedIndex = index;
        AtokKey specialKeyFromReqcode = getKeyByCode(-77);
        if (index < 0) {
            specialKeyFromReqcode.enabled = false;
            specialKeyFromReqcode.setLabel(null);
            this.floatKeyboard.selectGroup(0);
            clearSelection();
            return;
        }
        specialKeyFromReqcode.enabled = true;
        // For entry 0 this id is 0, because loadHistory writes categories starting at slot 1.
        long categoryId = this.historyIds[index];
        String title = this.historyTitles[index];
        specialKeyFromReqcode.setLabel(ellipsizeText(title, specialKeyFromReqcode.width).toString());
        specialKeyFromReqcode.text = title;
        // History rows have no ids. newIds stays zero-filled, and only its length matters, so
        // filterContents can walk it in step with titles.
        if (index == 0) {
            int size = this.keyboardStyle.size();
            long[] newIds = new long[size];
            String[] newTitles = new String[size];
            String[] newContents = new String[size];
            for (int i = 0; i < size; i++) {
                newTitles[i] = this.keyboardStyle.get(i).toString();
                // keyboardStyle has to be a HistoryManager.PairHistoryList here: titles come from
                // its items and contents from its paired values.
                newContents[i] = ((HistoryManager.PairHistoryList) this.keyboardStyle).getValue(i).toString();
            }
            this.ids = newIds;
            this.titles = newTitles;
            this.contents = newContents;
            // When emoji cannot be used, phrases containing private-use characters are dropped.
            if (!BaseAtokInputMethodService.getInstance().canUseEmoji()) {
                filterContents();
            }
        } else {
            // Only sentences in this category with non-empty content are read. The finally block
            // closes the cursor even if reading throws.
            Cursor query = resolver().query(BaseSentenceProvider.sentencesUriForCategory(categoryId), SENTENCE_PROJECTION, "length(content)>0", null, null);
            try {
                int count = query.getCount();
                long[] newIds = new long[count];
                String[] newTitles = new String[count];
                String[] newContents = new String[count];
                readCursorRows(query, newIds, newTitles, newContents, 0);
                this.ids = newIds;
                this.titles = newTitles;
                this.contents = newContents;
                if (!BaseAtokInputMethodService.getInstance().canUseEmoji()) {
                    filterContents();
                }
            } finally {
                query.close();
            }
        }
        // getColumnCount depends on selectedIndex, so shrinkState is recomputed after the category
        // changes.
        this.shrinkState = (this.floatKeyboard.pageRows + 1) * getColumnCount();
        super.invalidateKey(getKeyByCode(-77));
        // Returns to the first group with nothing selected, so the new category starts at its top.
        this.floatKeyboard.selectGroup(0);
        clearSelection();
    }

    private void readCursorRows(Cursor cursor, long[] ids, String[] titles, String[] contents, int offset) {
        // Rows are written from offset onward, so the arrays must hold offset plus the row count.
        // An empty cursor writes nothing.
        if (cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            int titleColumn = cursor.getColumnIndexOrThrow("title");
            int contentColumn = cursor.getColumnIndex("content");
            do {
                ids[offset] = cursor.getLong(idColumn);
                if (contentColumn >= 0) {
                    contents[offset] = cursor.getString(contentColumn);
                }
                titles[offset] = cursor.getString(titleColumn);
                offset++;
            } while (cursor.moveToNext());
        }
    }

    private CharSequence ellipsizeText(String text, float maxWidth) {
        // The text is trimmed first so leading spaces don't use up width. textPaint's size comes
        // from the left-aligned key text dimension.
        return TextUtils.ellipsize(text.trim(), this.textPaint, maxWidth, TextUtils.TruncateAt.END);
    }

    private void filterContents() {
        // The filter makes two passes: the first counts the rows to keep so the new arrays are
        // sized exactly, and the second copies them in order. For example, 5 rows with 2 rejected
        // give arrays of 3.
        int length = this.ids.length;
        int count = 0;
        int keepCount = 0;
        for (int i = 0; i < length; i++) {
            if (!SystemUtils.containsPrivateUseChar(this.contents[i])) {
                keepCount++;
            }
        }
        long[] newIds = new long[keepCount];
        String[] newTitles = new String[keepCount];
        String[] newContents = new String[keepCount];
        for (int i = 0; i < length; i++) {
            if (!SystemUtils.containsPrivateUseChar(this.contents[i])) {
                newIds[count] = this.ids[i];
                newTitles[count] = this.titles[i];
                newContents[count] = this.contents[i];
                count++;
            }
        }
        this.ids = newIds;
        this.titles = newTitles;
        this.contents = newContents;
    }

    private ContentResolver resolver() {
        return this.keyboardView.getContext().getContentResolver();
    }

    private void showHistoryPopup() {
        loadHistory();
        // The popup opens only if selectedIndex still points at an existing entry after the
        // reload.
        if (this.selectedIndex >= 0 && this.selectedIndex < this.historyIds.length) {
            ThemedCandidatePopup themedCandidatePopup = new ThemedCandidatePopup(this, this.keyboardView.inflateLayout(R.layout.popup_menu_category), this.historyTitles, null, this.touchHandler, this.selectedIndex, R.style.AnimationFadePopup);
            this.touchHandler.registerPreview(themedCandidatePopup);
        }
    }

    private void loadHistory() {
        Cursor query = resolver().query(BaseSentenceProvider.categoriesUri, HISTORY_PROJECTION, null, null, null);
        try {
            // One extra slot: entry 0 holds the fixed history title and the provider's categories
            // fill entries 1 onward. Two categories therefore give three entries.
            int count = query.getCount() + 1;
            String[] categoryTitles = new String[count];
            long[] categoryIds = new long[count];
            categoryTitles[0] = "履歴";
            readCursorRows(query, categoryIds, categoryTitles, null, 1);
            this.historyIds = categoryIds;
            this.historyTitles = categoryTitles;
        } finally {
            query.close();
        }
    }

    protected class ConfirmKeyListener implements KeyHandler {
        @Override
        public boolean handleKey(int keyCode, KeyEvent event, boolean original) {
            // Action 1 is KeyEvent.ACTION_UP, and key releases return the value passed in.
            if (event.getAction() == 1) {
                return original;
            }
            switch (keyCode) {
                // Codes -18 and -17 are consumed without any action.
                case -18:
                case -17:
                    return true;
                default:
                    switch (keyCode) {
                        // Codes 23, 66 and 160 are DPAD_CENTER, ENTER and NUMPAD_ENTER, and they
                        // open the category popup.
                        case 23:
                        case 66:
                        case 160:
                            SentenceKeyboard.showHistoryFrom(SentenceKeyboard.this);
                            return true;
                        default:
                            return false;
                    }
            }
        }
    }

    static void showHistoryFrom(SentenceKeyboard sentenceKeyboard) {
        sentenceKeyboard.showHistoryPopup();
    }

    static void jumpToPage(SentenceKeyboard sentenceKeyboard, int m) {
        sentenceKeyboard.selectPage(m);
    }

    @Override
    public int getItemCount() {
        return this.titles.length;
    }

    @Override
    public boolean handleKey(int keyCode, KeyEvent event, boolean original) {
        if (event.getAction() == 1) {
            return original;
        }
        // With Shift held, up and down (19, 20) send the -77 key through the touch handler, and
        // left and right (21, 22) move one category. Center and enter commit the focused phrase
        // while the phrase grid is the active keyboard.
        if (event.isShiftPressed()) {
            switch (keyCode) {
                case 19:
                case 20:
                    AtokKey atokKey = getKeyByCode(-77);
                    if (this.touchHandler != null && atokKey != null) {
                        this.touchHandler.dispatchKey(atokKey);
                    }
                    return true;
                case 21:
                    selectPage(this.selectedIndex - 1);
                    return true;
                case 22:
                    selectPage(this.selectedIndex + 1);
                    return true;
                case 23:
                case 66:
                case 160:
                    KeyHandler mainKeyboard = this.activeKeyboard;
                    if (mainKeyboard == this.floatKeyboard) {
                        Keyboard.Key currentKey = this.floatKeyboard.getCurrentKey();
                        // Nothing is committed when the handler or the current key is missing, but
                        // the key event is still consumed.
                        if (this.touchHandler != null && currentKey != null && currentKey.text != null) {
                            this.touchHandler.commitText(currentKey.text, false);
                        }
                        return true;
                    }
                    // Enter pressed outside the phrase grid falls through to the base handling.
                    break;
            }
        }
        return super.handleKey(keyCode, event, original);
    }

    @Override
    public int getColumnCount() {
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. The history entry and landscape
        // get 3 columns on large screens and 2 otherwise. Other categories in portrait get 2
        // columns on large screens and 1 otherwise.
        if (this.selectedIndex == 0 || this.keyboardView.getResources().getConfiguration().orientation == 2) {
            return isLargeScreen() ? 3 : 2;
        }
        return !isLargeScreen() ? 1 : 2;
    }

    @Override
    void saveFloatHeight() {
        super.saveFloatHeight();
        // Remembers the category so that restoreFloatHeight can reselect it.
        pendingPage = this.selectedIndex;
    }

    @Override
    public void fillKeyLabels(int rowIndex, KeyRow keyRow) {
        LogHelper.logDebugTagged(this, "setupRow : " + rowIndex);
        for (int i = 0; i < getColumnCount(); i++) {
            // Flat index of this cell. For example, row 1 with 2 columns gives indices 2 and 3,
            // which are labelled 3. and 4.
            int columns = (getColumnCount() * rowIndex) + i;
            if (columns < this.titles.length) {
                String title = this.titles[columns];
                keyRow.setKeyHint(i, title);
                // The label is numbered from 1 and ellipsized to the first key's width minus
                // padding on both sides. The full title goes into the hint and the phrase into the
                // key text.
                keyRow.setKeyLabel(i, ellipsizeText(String.valueOf(columns + 1) + ".  " + title, keyRow.getKeyWidth(0) - (this.leftPadding * 2.0f)));
                keyRow.setKeyText(i, this.contents[columns]);
                keyRow.setKeyRepeatable(i, true);
            } else {
                // Cells past the last phrase are blanked so that labels from an earlier page don't
                // remain.
                keyRow.setKeyLabel(i, null);
                keyRow.setKeyText(i, null);
                keyRow.setKeyRepeatable(i, true);
            }
        }
    }

    @Override
    void restoreFloatHeight() {
        // Replays the saved category once and then clears it.
        if (pendingPage != -1) {
            selectPage(pendingPage);
            pendingPage = -1;
        }
        super.restoreFloatHeight();
    }

    @Override
    public int getRowCount() {
        if (this.titles == null) {
            return 0;
        }
        // Ceiling division: 5 titles in 2 columns give (5 + 2 - 1) / 2 = 3 rows.
        return (this.titles.length + getColumnCount() + (-1)) / getColumnCount();
    }

    @Override
    void shrinkLayout(Rect screenRect) {
        super.shrinkLayout(screenRect);
        this.shrinkState = (this.floatKeyboard.pageRows + 1) * getColumnCount();
    }

    @Override
    void expandLayout() {
        super.expandLayout();
        this.shrinkState = (this.floatKeyboard.pageRows + 1) * getColumnCount();
    }

    @Override
    KeyboardTouchHandler createPopupMenu(BaseAtokInputMethodService service) {
        if (this.touchHandler == null) {
            // The handler is created only once and reused on later calls.
            this.touchHandler = new FlickKeyboard(service, this, this.floatKeyboard, null) {
                @Override
                public void onRelease(AtokKey key, int direction, int duration) {
                    super.onRelease(key, direction, duration);
                    if (key == null) {
                        return;
                    }
                    switch (key.getCode()) {
                        case -77:
                            // After the base release handling, the -77 key is marked pressed and
                            // redrawn, but only while backListener is the active keyboard.
                            if (SentenceKeyboard.this.activeKeyboard == SentenceKeyboard.this.backListener) {
                                key.onPressed();
                                keyboardView.invalidateKey(key);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }

                @Override
                public void sendKey(int index) {
                    // Non-negative indices come from the category popup and select that category.
                    // Negative ones go to the base handler.
                    if (index < 0) {
                        super.sendKey(index);
                    } else {
                        SentenceKeyboard.jumpToPage(SentenceKeyboard.this, index);
                    }
                }

                @Override
                protected void dispatchKey(AtokKey key) {
                    switch (key.getCode()) {
                        case -80:
                            // Commits the phrase, records its caption and text as a history pair,
                            // then sends code -79.
                            commitText(key.text, false);
                            String charSequence = key.caption.toString();
                            ((HistoryManager.PairHistoryList) SentenceKeyboard.this.keyboardStyle).addPair(charSequence, key.text);
                            sendKeyCode(-79);
                            return;
                        case -77:
                            SentenceKeyboard.showHistoryFrom(SentenceKeyboard.this);
                            return;
                        default:
                            super.dispatchKey(key);
                            return;
                    }
                }
            };
        }
        return this.touchHandler;
    }

    @Override
    protected void onLayoutChanged() {
        // Whenever the layout changes, getTabIndex chooses which category to load.
        selectPage(getTabIndex());
    }

    @Override
    protected void adjustSideBar(boolean flag, int measuredWidth) {
        super.adjustSideBar(flag, measuredWidth);
        AtokKey specialKeyFromReqcode = getKeyByCode(-77);
        if (this.historyTitles != null && this.selectedIndex >= 0 && this.selectedIndex < this.historyTitles.length) {
            // Only relabels while selectedIndex is still within historyTitles.
            specialKeyFromReqcode.setLabel(ellipsizeText(this.historyTitles[this.selectedIndex], specialKeyFromReqcode.width).toString());
            this.floatKeyboard.relayout();
        }
    }

    @Override
    public boolean isFloating() {
        return false;
    }

    @Override
    public void onAttached() {
        // Empty arrays keep getItemCount, getRowCount and the bounds checks working before any
        // category is loaded.
        this.titles = new String[0];
        this.ids = new long[0];
        this.historyTitles = new String[0];
        this.historyIds = new long[0];
        this.floatKeyboard.selectGroup(0);
        super.onAttached();
    }

    @Override
    public void clearPressed() {
        super.clearPressed();
        loadHistory();
        // The index is clamped to the last entry after the reload. For example, with 4 entries and
        // selectedIndex 5, entry 3 is selected.
        selectPage(Math.min(this.historyTitles.length - 1, this.selectedIndex));
        restoreFloatHeight();
    }
}
