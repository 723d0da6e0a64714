/*
 * Drives the running input method through TypingTest under Robolectric and checks what its
 * toolbar, size adjuster, candidate, direct-list, menu and panel-key popups do. Each test calls
 * typing.start, stores BaseAtokInputMethodService.getInstance() in the shared service field, and
 * then reaches private fields such as inputView, toolbar and popupManager through
 * ReflectionHelpers. Touches go in through press, which dispatches to a view and runs the main
 * looper for the hold, or through tap, which feeds a KeyPopupWindow's onTouch directly. Results
 * are read from the text before the cursor, the keyboard type, the active popup's class or the
 * next started activity. stop shuts the typing session down after every test.
 */
package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.taltero.mobile.core.common.AtokDirect;
import com.taltero.mobile.core.dictionary.WordRegister;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.CandidatePopup;
import com.taltero.mobile.core.service.PriorityCandidatePopup;
import com.taltero.mobile.core.service.SuggestionPopup;
import com.taltero.mobile.core.theme.ThemeSelectionActivity;
import com.taltero.mobile.core.view.HeightAdjusterView;
import com.taltero.mobile.core.view.MenuPopup;
import com.taltero.mobile.core.view.PopupMenuWindow;
import com.taltero.mobile.core.view.PopupWindowManager;
import com.welralin.atokmobile2.pv.service.AtokControlPanel;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.atokmobile2.pv.service.TypingTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The toolbar's buttons, the size adjuster's menu, a candidate's information popup, the direct list, the menu and the panel key's conversion popups, in a shown keyboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-rJP-w360dp-h640dp-port-xxhdpi")
public class KeyboardPopupsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own TypingTest session.
     */
    private final TypingTest typing = new TypingTest();
    /**
     * Assigned in each test right after typing.start; activePopup reads it, so that helper only
     * works after the assignment.
     */
    private BaseAtokInputMethodService service;

    @After
    public void stop() {
        // Runs after every test, including failing ones, so the next test does not start with a
        // service still up.
        typing.stop();
    }

    /**
     * Reads the service's private popupManager and returns its active popup; callers cast the
     * result to the class they expect, so a different popup fails the test with a
     * ClassCastException.
     */
    private Object activePopup() {
        return ((PopupWindowManager) ReflectionHelpers.getField(service, "popupManager")).getActivePopup();
    }

    /**
     * Each call removes one intent from the application's queue of started activities, so calls
     * must come in the same order as the starts they check.
     */
    private String nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Sends a down at uptime t, advances the main looper's clock by holdMillis so that timed
     * callbacks such as a long-press timer can fire, then sends the up stamped t + holdMillis. The
     * final idle runs whatever the up posted; for example, a hold of 1500 ms reaches a long press,
     * while 50 ms stays a tap.
     */
    private static void press(View view, float x, float y, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the popup's onTouch directly with its content view instead of dispatching through the
     * window; no looper idle follows, so anything the tap posts runs only at a later idle.
     */
    private static void tap(KeyPopupWindow popup, AtokKey key) {
        View content = popup.getContentView();
        // Aims at the key's centre in the popup keyboard's coordinates; for example, a key at x 0
        // with width 120 is hit at x 60.
        float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
        long t = SystemClock.uptimeMillis();
        popup.onTouch(content, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        popup.onTouch(content, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void toolbarAdjusterAndCandidatePopupsOpenWhatTheyName() throws Exception {
        // The size adjuster bar is shown above the keyboard.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_sip_onkeyboardbar_type), "1").commit();
        // The bar-type preference is committed before the service starts, so the service starts
        // with it set.
        typing.start(TypingTest.OWN_PACKAGE);
        service = BaseAtokInputMethodService.getInstance();
        View input = ReflectionHelpers.getField(service, "inputView");
        AtokToolbar toolbar = ReflectionHelpers.getField(input, "toolbar");
        // The three later item actions rely on this list's order, indices 1, 2 and 3.
        AtokToolbar.ToolbarItem[] items = toolbar.getVisibleItems(true);
        // Panels: the keyboard-change popup, whose symbol key opens the symbol keyboard.
        ReflectionHelpers.callInstanceMethod(toolbar, "performItemAction", ClassParameter.from(AtokToolbar.ToolbarItem.class, items[1]));
        KeyPopupWindow change = (KeyPopupWindow) activePopup();
        // The key is looked up by code in the keyboard held by the change popup, not in the main
        // keyboard.
        AtokKey symbol = ((AtokBaseKeyboard) ReflectionHelpers.getField(change, "popupKeyboard")).getKeyByCode(0xF0005500);
        tap(change, symbol);
        // The type is checked with no looper idle after tap, so the switch has to happen within
        // the touch handling itself.
        assertEquals(KeyboardType.SYMBOL_GENERAL, service.getKeyboardView().getCurrentType());
        // Theme and register word open their screens.
        ReflectionHelpers.callInstanceMethod(toolbar, "performItemAction", ClassParameter.from(AtokToolbar.ToolbarItem.class, items[2]));
        // nextStartedActivity removes this intent from the queue, so the next check sees the one
        // started by item 3.
        assertEquals(ThemeSelectionActivity.class.getName(), nextStartedActivity());
        ReflectionHelpers.callInstanceMethod(toolbar, "performItemAction", ClassParameter.from(AtokToolbar.ToolbarItem.class, items[3]));
        assertEquals(WordRegister.class.getName(), nextStartedActivity());
        // A long press on the adjuster's menu zone (right of its centre) lists the size menu.
        View bar = ((HeightAdjusterView) ReflectionHelpers.getField(input, "heightAdjuster")).getAppearanceView();
        // At 0.75 of the bar's width the touch falls right of its centre; for a width of 1080 it
        // lands at x 810. The 1500 ms hold is long enough for a long press.
        press(input, bar.getWidth() * 0.75f, bar.getTop() + bar.getHeight() / 2f, 1500);
        assertEquals(PopupMenuWindow.class, activePopup().getClass());
        // A long press on a candidate shows its information popup; its decide button commits it.
        service.processKeyCode(-79, null);
        // Two kana give a composing reading, so the candidate strip has an entry at index 0.
        service.processKeyCode('か', null);
        service.processKeyCode('ん', null);
        Object candidates = ReflectionHelpers.getField(((com.taltero.mobile.core.view.AtokInputView) input).getCandidateView(), "candidateView");
        // Focusing index 0 on the strip is what opens the information popup for that candidate.
        ReflectionHelpers.callInstanceMethod(candidates, "onFocus", ClassParameter.from(int.class, 0));
        SuggestionPopup info = (SuggestionPopup) activePopup();
        // The candidate's text is read before the commit so that it can be compared with the field
        // afterwards.
        String word = ReflectionHelpers.getField(info, "text");
        ((View) ReflectionHelpers.getField(info, "decideButton")).performClick();
        // Lets the click's posted work run before the field is read; up to ten characters before
        // the cursor are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(word, service.getCurrentInputConnection().getTextBeforeCursor(10, 0).toString());
    }

    /** Starts the screen that the input method started last and reads that field of its dialog; the screen is left again (shown, it would hold off the sync checks of later tests). */
    private static String wordRegisterField(int id) {
        Robolectric.buildActivity(WordRegister.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().pause();
        // The word register screen shows its fields in a dialog, so the field is looked up in the
        // latest dialog rather than in the activity.
        return ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void registerWordKeyHandsOnTheSelectedWordOrTheComposingReading() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        service = BaseAtokInputMethodService.getInstance();
        // One character is committed and then selected, so the register key has a selection to
        // hand on.
        service.getCurrentInputConnection().commitText("語", 1);
        service.getCurrentInputConnection().setSelection(0, 1);
        service.processKeyCode(-72, null);
        assertEquals("語", wordRegisterField(R.id.TextWord));
        // Collapsing the selection to after the character leaves nothing selected, so the next
        // register key press must fall back to the composing reading.
        service.getCurrentInputConnection().setSelection(1, 1);
        service.processKeyCode('か', null);
        service.processKeyCode(-72, null);
        assertEquals("か", wordRegisterField(R.id.TextRead));
    }

    @Test
    public void directKeyOpensThePlugInListMenuSettingsAndUndoDoTheirJobs() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        service = BaseAtokInputMethodService.getInstance();
        View input = ReflectionHelpers.getField(service, "inputView");
        AtokToolbar toolbar = ReflectionHelpers.getField(input, "toolbar");
        ReflectionHelpers.callInstanceMethod(toolbar, "performItemAction", ClassParameter.from(AtokToolbar.ToolbarItem.class, toolbar.getVisibleItems(true)[1]));
        KeyPopupWindow change = (KeyPopupWindow) activePopup();
        tap(change, ((AtokBaseKeyboard) ReflectionHelpers.getField(change, "popupKeyboard")).getKeyByCode(-82));
        Intent list = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AtokDirect.class.getName(), list.getComponent().getClassName());
        // The default of 0 differs from the expected -1, so a missing extra fails the check.
        assertEquals(-1, list.getIntExtra("index_key", 0));
        // The panel grid's direct cells list AtokDirect's history, which starts with the contact picker.
        assertEquals(1, service.getDirectLabels(4).size());
        service.processKeyCode('か', null);
        // The composing "か" is still there when the item runs, so it is sent as the replace_key
        // extra alongside the item index.
        service.runDirectItem(0);
        Intent item = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A default of -1 makes a missing index fail rather than pass as 0.
        assertEquals(0, item.getIntExtra("index_key", -1));
        assertEquals("か", item.getStringExtra("replace_key"));
        // The menu's settings button opens the settings.
        service.getKeyboardView().getAtokKeyboard().showMenuPopup();
        ((MenuPopup) activePopup()).getContentView().findViewById(R.id.atokSetting).performClick();
        assertEquals(AtokControlPanel.class.getName(), nextStartedActivity());
        // Undo takes back the text just committed.
        service.processKeyCode('か', null);
        // The newline commits the composing kana, so the -19 that follows has committed text to
        // take back; the field reads empty afterwards.
        service.processKeyCode('\n', null);
        service.processKeyCode(-19, null);
        assertEquals("", service.getCurrentInputConnection().getTextBeforeCursor(10, 0).toString());
    }

    @Test
    public void panelKeyOpensTheAlphanumericKanaAndPostConversionPopups() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        service = BaseAtokInputMethodService.getInstance();
        AtokKeyboardView view = service.getKeyboardView();
        service.processKeyCode('か', null);
        // Before a conversion the 10-key panel key is the alphanumeric/kana key: its tap lists the forms, half width checked.
        AtokKey panel = ReflectionHelpers.getField(view.getAtokKeyboard(), "panelKey");
        // Checked before any conversion; the same key object is checked again later, after a
        // conversion.
        assertEquals(-98, panel.getCode());
        press(view, panel.x + panel.width / 2f, panel.y + panel.height / 2f, 50);
        // The active popup is an inner-class instance, and its enclosing-instance field this$0
        // gives the view that owns it, which is what gets touched.
        View eisuKana = ReflectionHelpers.getField(activePopup(), "this$0");
        assertEquals(PriorityCandidatePopup.class, eisuKana.getClass());
        // A touch at (5, 5) near the popup view's top-left corner picks its first entry; the field
        // then holds the half-width form.
        press(eisuKana, 5, 5, 50);
        assertEquals("ｶ", service.getCurrentInputConnection().getTextBeforeCursor(10, 0).toString());
        // After a conversion in a field whose type sets no keyboard, the panel key is -95: the post-conversion list, katakana first.
        service.processKeyCode('か', null);
        service.processKeyCode(' ', null);
        // The key object read earlier now reports -95, so the keyboard updates the same key in
        // place rather than replacing it.
        assertEquals(-95, panel.getCode());
        press(view, panel.x + panel.width / 2f, panel.y + panel.height / 2f, 50);
        shadowOf(Looper.getMainLooper()).idle();
        View postConvert = ReflectionHelpers.getField(activePopup(), "this$0");
        assertEquals(CandidatePopup.class, postConvert.getClass());
        press(postConvert, 5, 5, 50);
        // The field holds the earlier half-width "ｶ" followed by the katakana committed from the
        // post-conversion list.
        assertEquals("ｶカ", service.getCurrentInputConnection().getTextBeforeCursor(10, 0).toString());
    }

    @Test
    public void panelGridEmoticonCellOpensTheEmoticons() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        service = BaseAtokInputMethodService.getInstance();
        AtokKeyboardView view = service.getKeyboardView();
        // The grid is opened from the key with code -78, looked up on the current keyboard.
        AtokKey panel = view.getAtokKeyboard().getKeyByCode(-78);
        // The grid opens after a hold, left-aligned at the key; its bottom row's third cell is the emoticons.
        float x = panel.x + panel.width / 2f, y = panel.y + panel.height / 2f, to = panel.x + view.getWidth() / 5f * 2.5f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The 300 ms hold before any move lets the grid open before the finger slides.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // Five moves, i from 0 to 4, step linearly from the key centre to to, 20 ms apart; at i =
        // 2 x is halfway. The up comes at 400 ms at to.
        for (int i = 0; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 + 20 * i, MotionEvent.ACTION_MOVE, x + (to - x) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KeyboardType.SYMBOL_EMOTICON, view.getCurrentType());
    }

    @Test
    public void candidateInfoCommitsTheWordOrALetterCaseVariantAndRemovesALearnedWord() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        service = BaseAtokInputMethodService.getInstance();
        service.processKeyCode(0xF0001100, null); // QWERTY alphabet
        View input = ReflectionHelpers.getField(service, "inputView");
        Object strip = ReflectionHelpers.getField(((com.taltero.mobile.core.view.AtokInputView) input).getCandidateView(), "candidateView");
        // The strip's candidate list is read directly, so the first candidate's full text can be
        // compared before and after a removal.
        com.welralin.candidateview2.CandidateList list = ReflectionHelpers.getField(strip, "candidates");
        for (char c : "tokyo".toCharArray()) service.processKeyCode(c, null);
        // "tokyo" is not learned, so nothing to remove; decide as first shown commits it.
        ReflectionHelpers.callInstanceMethod(strip, "onFocus", ClassParameter.from(int.class, 0));
        assertFalse(((View) ReflectionHelpers.getField(activePopup(), "removeButton")).isEnabled());
        ((View) ReflectionHelpers.getField(activePopup(), "decideButton")).performClick();
        // One step to "Tokyo" and decide commits that after it.
        for (char c : "tokyo".toCharArray()) service.processKeyCode(c, null);
        ReflectionHelpers.callInstanceMethod(strip, "onFocus", ClassParameter.from(int.class, 0));
        ((View) ReflectionHelpers.getField(activePopup(), "arrowRight")).performClick();
        ((View) ReflectionHelpers.getField(activePopup(), "decideButton")).performClick();
        // Twenty characters are read because both commits stay in the field: the lower-case word
        // and then the capitalised variant.
        assertEquals("tokyoTokyo", service.getCurrentInputConnection().getTextBeforeCursor(20, 0).toString());
        // After a commit by Enter, a chosen candidate is learned and predicted first; removing it from the learning drops it.
        for (char c : "to\ntokyo".toCharArray()) service.processKeyCode(c, null);
        service.commitCandidate(0);
        for (char c : "tok".toCharArray()) service.processKeyCode(c, null);
        // After the choice, "tokyo" comes first for the reading "tok".
        assertEquals("tokyo", list.getFullText(0));
        ReflectionHelpers.callInstanceMethod(strip, "onFocus", ClassParameter.from(int.class, 0));
        ((View) ReflectionHelpers.getField(activePopup(), "removeButton")).performClick();
        // Once the learned word is removed, the first candidate falls back to the typed "tok".
        assertEquals("tok", list.getFullText(0));
    }
}
