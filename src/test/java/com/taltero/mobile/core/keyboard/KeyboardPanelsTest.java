/*
 * Binds a newly created input method service to an EditText in a plain activity before each test
 * and destroys it after. Each test then drives one keyboard panel by key code, by touches on the
 * keyboard view and by reflection into private fields. Results are read back from the EditText's
 * text, the view's current keyboard type, stored preferences, service flags or the panel's own
 * fields. The binding keeps a fixed order: the service's context is replaced first, then input
 * starts on the EditText's connection, then the input view is set, and finally the shown flags are
 * forced.
 */
package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.fixedform.BaseSentenceProvider;
import com.welralin.atokmobile2.pv.fixedform.SentenceProvider;
import com.welralin.atokmobile2.pv.service.AtokInputMethodService;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class KeyboardPanelsTest {

    /**
     * Set up anew by bind() for each test: the EditText receives all committed text, and
     * controller is kept so destroy() can end the service.
     */
    private Activity activity;
    private EditText editText;
    private BaseAtokInputMethodService service;
    private org.robolectric.android.controller.ServiceController<AtokInputMethodService> controller;

    @Before
    public void bind() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        editText = new EditText(activity);
        activity.setContentView(editText);
        EditorInfo info = new EditorInfo();
        // The connection comes from the EditText first; packageName is set on the same EditorInfo
        // afterwards, so the service sees the activity's package when input starts.
        InputConnection ic = editText.onCreateInputConnection(info);
        info.packageName = activity.getPackageName();
        controller = Robolectric.buildService(AtokInputMethodService.class).create();
        service = controller.get();
        // Replaces the base context before any view is inflated, so the input view built below is
        // inflated with the service as outer context.
        useOwnContext(service);
        com.welralin.atokmobile2.pv.service.TypingTest.extractData();
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(ic, info);
        service.setInputView(service.onCreateInputView());
        service.onStartInputView(info, false);
        // The system shows the input window: no window token here, so its two flags are set as showWindow sets them.
        ReflectionHelpers.setField(service, "mIsInputViewShown", true);
        ReflectionHelpers.setField(service, "mDecorViewVisible", true);
    }

    /** The service closes the engine it opened, as when the system unbinds it. */
    @After
    public void destroy() {
        controller.destroy();
    }

    /** As on a device, the service's base context has the service as its outer context (its inflater inflates with it). */
    static void useOwnContext(android.content.ContextWrapper service) {
        // A configuration context is built from the current base with the service's configuration.
        // Its outer context is then set to the service, and it becomes the wrapper's mBase.
        android.content.Context base = service.getBaseContext().createConfigurationContext(
                service.getResources().getConfiguration());
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, service));
        ReflectionHelpers.setField(android.content.ContextWrapper.class, service, "mBase", base);
    }

    /** Lays out and draws the keyboard (its scroll areas build their cells on the first draw). */
    private AtokKeyboardView drawn(String name) throws Exception {
        AtokKeyboardView view = service.getKeyboardView();
        // Callers read the scroll areas' cell fields only after this returns.
        com.welralin.atokmobile2.pv.AppStartTest.draw(view, name);
        return view;
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // onTouchEvent is called directly, with no dispatch, as a DOWN and an UP 50 ms apart at
        // one point. The main looper then runs the posted key handling.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codeTableTouchCommitsThatCharacter() throws Exception {
        service.processKeyCode(0xF0008500, null);
        AtokKeyboardView view = drawn("code_table");
        // The key code is checked by the type it yields before the table's cells are touched.
        assertEquals(KeyboardType.CODE_LIST, view.getCurrentType());
        AbstractAtokKeyboard keyboard = (AbstractAtokKeyboard) view.getAtokKeyboard();
        ScrollableKey table = keyboard.floatKeyboard;
        // Row 0 holds U+0020..U+0027 after its header: the second cell is '!'.
        float cell = (table.width - table.headerWidth - table.scrollbarWidth) / 8;
        tap(view, table.x + table.headerWidth + cell * 1.5f, table.y + 10);
        assertEquals("!", editText.getText().toString());
    }

    /** An enabled input method with a voice subtype shows the voice button; the guide's OK stores its flag and switches to that method. */
    @Test
    public void pictographKeyboardIsDrawn() throws Exception {
        service.processKeyCode(0xF0007500, null);
        // Only the type after drawing is checked: the key code must switch to type D and the first
        // draw must complete.
        assertEquals(KeyboardType.D, drawn("pictographs").getCurrentType());
    }

    @Test
    public void voiceGuideOkSwitchesToTheVoiceInputMethod() {
        // The outer info copies the inner one's identity and adds one subtype with mode "voice";
        // it is the only enabled method below.
        InputMethodInfo voice = new InputMethodInfo(new InputMethodInfo("com.example.voice", "com.example.voice.Ime", "Voice", null),
                java.util.List.of(new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeMode("voice").build()));
        shadowOf(service.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(java.util.List.of(voice));
        String[] switchedTo = new String[1];
        // The system's side of InputMethodService.switchInputMethod.
        ((InputMethodPrivilegedOperations) ReflectionHelpers.getField(service, "mPrivOps")).set((IInputMethodPrivilegedOperations)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IInputMethodPrivilegedOperations.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setInputMethodAndSubtype")) {
                        switchedTo[0] = (String) args[0];
                        ((java.util.concurrent.CompletableFuture<?>) args[2]).complete(null);
                    }
                    return null;
                }));
        // With this voice-capable method enabled, the toolbar must report that it shows all its
        // items.
        assertTrue(((AtokToolbar) ReflectionHelpers.getField(ReflectionHelpers.getField(service, "inputView"), "toolbar")).shouldShowAllItems());
        service.getKeyboardView().openSettings();
        // openSettings starts an activity, and its intent is replayed to build the guide, whose
        // dialog is the latest one shown.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        VoiceInputGuideActivity guide = Robolectric.buildActivity(VoiceInputGuideActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK the guidance flag reads false, the guide finishes and the recorded id is the
        // voice method's.
        assertFalse(VoiceInputGuideActivity.shouldShowGuidance(guide));
        assertTrue(guide.isFinishing());
        assertEquals(voice.getId(), switchedTo[0]);
    }

    @Test
    public void sentenceStoredThroughTheProviderIsCommitted() throws Exception {
        // Registers the provider under its authority, so the resolver inserts below reach it.
        Robolectric.setupContentProvider(SentenceProvider.class, BaseSentenceProvider.authority);
        ContentResolver resolver = service.getContentResolver();
        ContentValues category = new ContentValues();
        category.put("title", "お店");
        // The category id comes from the URI the insert returns and forms the URI the sentence is
        // inserted under.
        long id = ContentUris.parseId(resolver.insert(BaseSentenceProvider.categoriesUri, category));
        ContentValues sentence = new ContentValues();
        sentence.put("title", "予約");
        sentence.put("content", "七時に二名で予約をお願いします。");
        resolver.insert(BaseSentenceProvider.sentencesUriForCategory(id), sentence);

        service.processKeyCode(0xF0009500, null);
        AtokKeyboardView view = service.getKeyboardView();
        SentenceKeyboard keyboard = (SentenceKeyboard) view.getAtokKeyboard();
        keyboard.clearPressed();
        // The category key opens the category list; the new category is its last row.
        AtokKey categoryKey = keyboard.getKeyByCode(-77);
        KeyboardTouchHandler handler = keyboard.createPopupMenu(service);
        // A handler from the keyboard's popup menu dispatches the category key, then picks a list
        // row by index.
        handler.dispatchKey(categoryKey);
        // The row index equals the category count: with 3 categories, row 0 is history and rows 1
        // to 3 are categories, so row 3 is the one just added.
        try (android.database.Cursor categories = resolver.query(BaseSentenceProvider.categoriesUri, new String[] {"_id"}, null, null, null)) {
            handler.sendKey(categories.getCount()); // row 0 of the list is the history page
        }
        drawn("sentences");
        ScrollableKey list = keyboard.floatKeyboard;
        // A quarter of the list's width in, at y + 10: the first row, where the single stored
        // sentence is listed.
        tap(view, list.x + list.width / 4f, list.y + 10);
        assertEquals("七時に二名で予約をお願いします。", editText.getText().toString());
    }

    @Test
    public void panelKeyTapShowsTheSymbolKeyboardAndThePictographItemOnKBringsTheTenKeyBack() throws Exception {
        service.processKeyCode(0xF0000300, null);
        // The ten-key type is recorded so the toolbar action below can be checked to bring back
        // exactly it.
        AtokKeyboardView view = drawn("tenkey");
        KeyboardType tenKey = view.getCurrentType();
        AtokKey panel = view.getAtokKeyboard().getKeyByCode(-78);
        // Tapping the centre of the key with code -78 must change the keyboard to SYMBOL_GENERAL.
        tap(view, panel.x + panel.width / 2f, panel.y + panel.height / 2f);
        assertEquals(KeyboardType.SYMBOL_GENERAL, view.getCurrentType());
        service.processKeyCode(0xF000C500, null);
        AtokToolbar toolbar = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "inputView"), "toolbar");
        // performItemAction is private, so it is called by reflection on the first item the
        // toolbar reports as visible after the second key code.
        ReflectionHelpers.callInstanceMethod(toolbar, "performItemAction",
                ReflectionHelpers.ClassParameter.from(AtokToolbar.ToolbarItem.class, toolbar.getVisibleItems(true)[0]));
        assertEquals(tenKey, view.getCurrentType());
    }

    /** Opens the keyboard's menu: its quick-settings items by id. */
    private android.util.SparseArray<?> quickSettings() {
        // Each call opens the menu popup again and returns the entries of whichever popup is then
        // active, keyed by item id.
        service.getKeyboardView().getAtokKeyboard().showMenuPopup();
        Object panel = ((com.taltero.mobile.core.view.PopupWindowManager) ReflectionHelpers.getField(service, "popupManager"))
                .getActivePopup();
        return ReflectionHelpers.getField(panel, "entries");
    }

    /** Clicks the quick-settings item with that id; the click closes the panel, which applies it. */
    private void clickQuickSetting(int id) {
        ((View) ReflectionHelpers.getField(quickSettings().get(id), "label")).performClick();
        // Lets the panel's closing finish before the setting is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuPanelOnQwertyOffersAutoSpaceAndDirectAlphabet() {
        service.processKeyCode(0xF0000100, null);
        android.util.SparseArray<?> items = quickSettings();
        // Both ids 4 and 5 must be present once the key code has switched the layout.
        assertNotNull(items.get(4));
        assertNotNull(items.get(5));
    }

    @Test
    public void menuPanelToggleChangesTheStoredSetting() {
        // The current value is read first and is also the stored preference's default, so a
        // missing key fails the check as well.
        boolean learning = service.getInputSettings().isLearningEnabled();
        clickQuickSetting(2); // learning
        assertEquals(!learning, android.preference.PreferenceManager.getDefaultSharedPreferences(service)
                .getBoolean(service.getString(com.welralin.atokmobile2.pv.service.R.string.pref_learning), learning));
    }

    @Test
    public void menuPanelFlipPutsTheSplitTenKeyOnTheLeft() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString(service.getString(com.welralin.atokmobile2.pv.service.R.string.pref_kbd_tenkey_layout_port), "2").commit();
        // Re-reads the preferences into the settings object, so the layout value written above is
        // in effect before the ten-key is shown.
        service.getInputSettings().loadSettings(service);
        service.processKeyCode(0xF0000300, null); // the ten-key
        clickQuickSetting(6); // flip the split ten-key
        // Both the service flag and the stored left-side preference must be set; the preference's
        // default is false.
        assertTrue(service.isFlipped());
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(service)
                .getBoolean(service.getString(com.welralin.atokmobile2.pv.service.R.string.pref_tenkey_leftside_kbd), false));
    }

    @Test
    public void symbolKeyCommitsItsSymbolAndMovesToTheHistoryFront() throws Exception {
        service.processKeyCode(0xF0005500, null);
        AtokKeyboardView view = service.getKeyboardView();
        KeyLabelUtils keyboard = (KeyLabelUtils) view.getAtokKeyboard();
        keyboard.clearPressed();
        drawn("symbol_history");
        ScrollableKey list = keyboard.floatKeyboard;
        // The page lists the recent symbols, newest first: the third cell of the first row.
        CharSequence third = keyboard.keyboardStyle.get(2);
        float cell = (list.width - list.headerWidth - list.scrollbarWidth) / 8;
        // 2.5 cells from the header's edge is the middle of the third cell of row 0.
        tap(view, list.x + list.headerWidth + cell * 2.5f, list.y + 10);
        assertEquals(third.toString(), editText.getText().toString());
        // The committed symbol must now be first in the history.
        assertEquals(third, keyboard.keyboardStyle.get(0));
    }

    @Test
    public void deleteAllLeftFlickEmptiesTheTextBeforeTheCursor() throws Exception {
        // Longer than any key repeat could delete while the finger is held.
        String left = new String(new char[400]).replace('\0', 'a') + " def";
        editText.setText(left + "gh");
        editText.setSelection(left.length());
        AtokKeyboardView view = service.getKeyboardView();
        // The input window is shown: its views hang in a window, which the flick panel's popup needs.
        View root = ReflectionHelpers.getField(service, "inputView");
        ((android.view.ViewGroup) root.getParent()).removeView(root);
        activity.addContentView(root, new android.view.ViewGroup.LayoutParams(1080, 800));
        shadowOf(Looper.getMainLooper()).idle();
        AtokKey delete = view.getAtokKeyboard().getKeyByCode(-5);
        float x = delete.x + delete.width / 2f, y = delete.y + delete.height / 2f;
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One move 400 px left of the delete key's centre 50 ms in; the finger is then held for 3
        // s of looper time before the UP at the same spot.
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 400, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        view.onTouchEvent(MotionEvent.obtain(t, t + 3050, MotionEvent.ACTION_UP, x - 400, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the text after the cursor may remain.
        assertEquals("gh", editText.getText().toString());
    }

    /**
     * Like a drag, but through onTouchEvent and with no looper idle between events. From (0, 0) to
     * (100, 0) the moves reach x = 25, 50, 75 and 100.
     */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            view.onTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void codeTableFlungAgainKeepsOneScrollStepPerTick() throws Exception {
        service.processKeyCode(0xF0008500, null);
        AtokKeyboardView view = drawn("code_table");
        ScrollableKey table = ((AbstractAtokKeyboard) view.getAtokKeyboard()).floatKeyboard;
        // The middle column at 90% of the table's height, so an upward stroke of half the height
        // stays inside the table.
        float x = table.x + table.width / 2f, y = table.y + table.height * 0.9f;
        // An upward fling scrolls the table on by a step every 30 ms.
        stroke(view, x, y, x, y - table.height / 2f);
        float before = table.scrollOffset;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
        // step is the change in scrollOffset across one 30 ms tick after the first fling.
        float step = table.scrollOffset - before;
        // The same fling again before the next step: the next 30 ms bring one such step, not two.
        stroke(view, x, y, x, y - table.height / 2f);
        before = table.scrollOffset;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
        assertTrue(step > 0);
        // The second tick's change must match within 0.5 px; one step per tick is expected even
        // after a second fling.
        assertEquals(step, table.scrollOffset - before, 0.5f);
    }

    @Test
    public void handwrittenStrokesAreRecognisedAndACandidateChoiceReplacesThem() throws Exception {
        service.processKeyCode(0xF0002200, null);
        AtokKeyboardView view = drawn("handwriting_input");
        TegakiKeyboard keyboard = (TegakiKeyboard) view.getAtokKeyboard();
        // The ink area is a static field of TegakiKeyboard; its private ink bounds give the
        // coordinates the strokes use.
        TegakiKey area = ReflectionHelpers.getStaticField(TegakiKeyboard.class, "areaKey");
        int left = ReflectionHelpers.getField(area, "inkLeft"), top = ReflectionHelpers.getField(area, "inkTop");
        int w = ReflectionHelpers.getField(area, "inkWidth"), h = ReflectionHelpers.getField(area, "innerHeight");
        // Two horizontal strokes, the short one above: 二.
        stroke(view, left + w * 0.3f, top + h * 0.3f, left + w * 0.7f, top + h * 0.3f);
        stroke(view, left + w * 0.2f, top + h * 0.7f, left + w * 0.8f, top + h * 0.7f);
        // One second of looper time passes before the done key is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AtokKey done = keyboard.getKeyByCode(-171);
        tap(view, done.x + done.width / 2f, done.y + done.height / 2f);
        assertEquals("二", editText.getText().toString());
        // The done key lists the candidates; choosing the popup's second row puts it in place.
        String second = ((String[]) ReflectionHelpers.getStaticField(TegakiKeyboard.class, "candidates"))[1];
        // A new popup menu handler picks row 1, whose candidate must replace the committed
        // character.
        keyboard.createPopupMenu(service).sendKey(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, editText.getText().toString());
    }

    @Test
    public void handwritingUndoAfterManyStrokesDropsTheLastStroke() throws Exception {
        service.processKeyCode(0xF0002200, null);
        AtokKeyboardView view = drawn("handwriting_input");
        TegakiKeyboard keyboard = (TegakiKeyboard) view.getAtokKeyboard();
        TegakiKey area = ReflectionHelpers.getStaticField(TegakiKeyboard.class, "areaKey");
        int left = ReflectionHelpers.getField(area, "inkLeft"), top = ReflectionHelpers.getField(area, "inkTop");
        int w = ReflectionHelpers.getField(area, "inkWidth"), h = ReflectionHelpers.getField(area, "innerHeight");
        // 33 short strokes, one more than the drawn strokes kept.
        for (int i = 0; i < 33; i++) {
            // y steps evenly down the area: i = 0 gives 0.1 h and i = 32 gives about 0.876 h, so
            // every stroke stays inside.
            float y = top + h * (0.1f + 0.8f * i / 33);
            stroke(view, left + w * 0.3f, y, left + w * 0.7f, y);
        }
        java.util.List<?> strokes = area.getStrokePoints();
        // Element 31 is held so that, after the undo, identity shows the earlier strokes stayed in
        // place.
        Object secondLast = strokes.get(31);
        AtokKey undo = keyboard.getKeyByCode(-172);
        tap(view, undo.x + undo.width / 2f, undo.y + undo.height / 2f);
        assertEquals(32, strokes.size());
        assertSame(secondLast, strokes.get(31));
    }
}
