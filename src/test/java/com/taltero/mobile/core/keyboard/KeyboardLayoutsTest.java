/*
 * Exercises a shown keyboard through the TypingTest helper. Each test writes preferences, then
 * starts the helper with the service's own package; stop() ends the run afterwards. Touches go to
 * the service's input view or keyboard view as timed move sequences. Private views are reached by
 * reflection on the current service instance. Several tests stop and start the service again to
 * check that a resize, a split gap or a floating-keyboard flag carries into the next instance.
 */
package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.HeightAdjusterView;
import com.taltero.mobile.core.view.MenuPopup;
import com.taltero.mobile.core.view.PopupWindowManager;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.atokmobile2.pv.service.TypingTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The size adjuster (resize, save, restore) and the quick-settings transparency slider, in a shown keyboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-rJP-w360dp-h640dp-port-xxhdpi")
public class KeyboardLayoutsTest {
    /**
     * One helper per test instance; its start and stop bracket each service run, and stop() below
     * ends any run a test leaves open.
     */
    private final TypingTest typing = new TypingTest();

    @After
    public void stop() {
        typing.stop();
    }

    /**
     * Sends a DOWN at (x, y), then four MOVEs 20 ms apart at quarter steps of the offset, then an
     * UP at 100 ms. The main looper is idled after each move, so posted layout work runs between
     * them. For dy = -150 the moves reach y - 37.5, -75, -112.5 and -150.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View inputView() {
        // Read again from getInstance() on every call, so after a stop and start the new service's
        // view is used, not the one from the earlier run.
        return ReflectionHelpers.getField(BaseAtokInputMethodService.getInstance(), "inputView");
    }

    private HeightAdjusterView adjuster() {
        return ReflectionHelpers.getField(inputView(), "heightAdjuster");
    }

    @Test
    public void adjusterResizeIsKeptAndRestoredSliderSetsTransparency() throws Exception {
        // Written and committed before the service starts, so the run that follows reads this bar
        // type.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_sip_onkeyboardbar_type), "1").commit();
        typing.start(TypingTest.OWN_PACKAGE);
        // Baseline height of the keyboard view before any resize; it is compared after the drag
        // and again after the restore.
        int height = BaseAtokInputMethodService.getInstance().getKeyboardView().getHeight();
        // The adjuster's menu saves the size; dragging its left end upwards makes the keyboard taller, kept on the next start.
        adjuster().sendKey(2);
        View bar = adjuster().getAppearanceView();
        // The touch goes to the whole input view at 3% of the bar's width and at its vertical
        // middle, so it lands on the bar's left end. A 150 px upward drag must add more than 100
        // px of height.
        drag(inputView(), bar.getWidth() * 0.03f, bar.getTop() + bar.getHeight() / 2f, 0, -150);
        assertTrue(BaseAtokInputMethodService.getInstance().getKeyboardView().getHeight() > height + 100);
        typing.stop();
        // A fresh service run: a height still more than 100 px over the baseline shows that the
        // saved size was read back.
        typing.start(TypingTest.OWN_PACKAGE);
        assertTrue(BaseAtokInputMethodService.getInstance().getKeyboardView().getHeight() > height + 100);
        // The menu's restore brings back the saved size.
        adjuster().sendKey(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The ints are compared as doubles with a delta of 8, so a restored height within 8 px of
        // the baseline passes.
        assertEquals(height, BaseAtokInputMethodService.getInstance().getKeyboardView().getHeight(), 8);
        typing.stop();
        // The floating keyboard stays on at the next start: the update's migration ran at the first one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_sip_floating_kbd_port), true).commit();
        typing.start(TypingTest.OWN_PACKAGE);
        // The floating flag is written while the service is stopped and must still read true from
        // the settings of the new run.
        assertTrue(BaseAtokInputMethodService.getInstance().getInputSettings().portFloating());
        typing.stop();
        // With the floating keyboard transparent, the menu's slider sets the transparency the input view takes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_sip_transparent_kbd), true).commit();
        typing.start(TypingTest.OWN_PACKAGE);
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        service.getKeyboardView().getAtokKeyboard().showMenuPopup();
        Object menu = ((PopupWindowManager) ReflectionHelpers.getField(service, "popupManager")).getActivePopup();
        ((SeekBar) ((MenuPopup) menu).getContentView().findViewById(R.id.transparency)).setProgress(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.3f, service.getInputSettings().getKbdTransparency(1), 0.001f);
        assertEquals(0.3f, inputView().getAlpha(), 0.001f);
    }

    @Test
    public void adjusterRightResizeZoneShowsItsHintOnTheRight() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_sip_onkeyboardbar_type), "1").commit();
        typing.start(TypingTest.OWN_PACKAGE);
        View bar = adjuster().getAppearanceView();
        long t = SystemClock.uptimeMillis();
        // Only a DOWN is sent, at 97% of the bar's width, so the hint popup is checked while the
        // finger still rests on the right end.
        inputView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.97f, bar.getTop() + bar.getHeight() / 2f, 0));
        // The hint of the right end's resize zone is centred in the bar's right half.
        KeyPreviewPopup hint = ReflectionHelpers.getField(adjuster(), "popup");
        android.graphics.Point at = ReflectionHelpers.getField(hint, "lastPosition");
        assertTrue(hint.isShowing());
        // The popup's last x plus half its width is its centre, and that centre must lie right of
        // the bar's midpoint.
        assertTrue(at.x + hint.getWidth() / 2 > bar.getWidth() / 2);
    }

    @Test
    public void adjusterDragOverTheHandwritingKeyboardLiftsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_sip_onkeyboardbar_type), "1").commit();
        typing.start(TypingTest.OWN_PACKAGE);
        // Switches the layout by key code and lets the switch finish before the keyboard's bottom
        // edge is taken as the baseline.
        BaseAtokInputMethodService.getInstance().processKeyCode(0xF0002200, null);
        shadowOf(Looper.getMainLooper()).idle();
        View keyboard = BaseAtokInputMethodService.getInstance().getKeyboardView();
        int bottom = keyboard.getBottom();
        // The handwriting keyboard cannot split; the adjuster's middle dragged upwards still lifts it.
        View bar = adjuster().getAppearanceView();
        // Touched at half the bar's width; the keyboard's bottom must rise by more than 100 px out
        // of the 150 px drag.
        drag(inputView(), bar.getWidth() * 0.5f, bar.getTop() + bar.getHeight() / 2f, 0, -150);
        assertTrue(keyboard.getBottom() < bottom - 100);
    }

    /** Drags the shown keyboard's key with that code sideways from its centre by dx. */
    private static void dragKey(int code, float dx) {
        AtokKeyboardView view = BaseAtokInputMethodService.getInstance().getKeyboardView();
        AtokKey key = view.getAtokKeyboard().getKeyByCode(code);
        // The key's x, y, width and height are in the keyboard view's coordinates, so its centre
        // goes straight to drag. For dx = -60 each of the four moves goes a further 15 px left.
        drag(view, key.x + key.width / 2f, key.y + key.height / 2f, dx, 0);
    }

    @Test
    public void tabletQwertySeparatesAndItsHandleWidensTheGapKeptOnTheNextStart() throws Exception {
        // The portrait keyboard type is stored under ORIENTATION_PORTRAIT (1) followed by "type",
        // that is "1type", and holds the enum ordinal.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Configuration.ORIENTATION_PORTRAIT + "type", KeyboardType.QWERTY_HIRAGANA.ordinal())
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_kbd_qwerty_tablet_port), true).commit();
        typing.start(TypingTest.OWN_PACKAGE);
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        // The space bar's middle key separates the keyboard; the left handle dragged leftwards opens the gap.
        dragKey(-90, 0);
        assertTrue(service.isSeparated());
        assertTrue(service.getKeyboardView().getAtokKeyboard().isSplitMode());
        // The x of the 'y' key is taken before the handle moves; the leftward drag must push it
        // right.
        int y = service.getKeyboardView().getAtokKeyboard().getKeyByCode('y').x;
        dragKey(-30, -60);
        int moved = service.getKeyboardView().getAtokKeyboard().getKeyByCode('y').x;
        assertTrue(moved > y);
        typing.stop();
        typing.start(TypingTest.OWN_PACKAGE);
        service = BaseAtokInputMethodService.getInstance();
        // The next instance must place 'y' at exactly the dragged x, so the gap was stored and not
        // only applied.
        assertEquals(moved, service.getKeyboardView().getAtokKeyboard().getKeyByCode('y').x);
        // The middle key joins the halves again.
        dragKey(-90, 0);
        assertFalse(service.getKeyboardView().getAtokKeyboard().isSplitMode());
    }

    @Test
    public void splitTenKeyHandleOpensTheGapKeptOnTheNextStart() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_kbd_tenkey_layout_port), "2").commit();
        typing.start(TypingTest.OWN_PACKAGE);
        AtokBaseKeyboard keyboard = BaseAtokInputMethodService.getInstance().getKeyboardView().getAtokKeyboard();
        // Both x values are taken before the drag: the grip's for the exact 12 px check, the あ
        // key's for the check after the restart.
        int x = keyboard.getKeyByCode('あ').x, grip = keyboard.getKeyByCode(-30).x;
        // One drag in four moves of 15 px, each a step of 15 / 5 = 3 px: the left half gives up their sum to the gap.
        dragKey(-30, -60);
        assertEquals(grip - 12, keyboard.getKeyByCode(-30).x);
        typing.stop();
        typing.start(TypingTest.OWN_PACKAGE);
        // Only a rightward shift of あ is required, since the restored gap is laid out by the next
        // instance.
        assertTrue(BaseAtokInputMethodService.getInstance().getKeyboardView().getAtokKeyboard().getKeyByCode('あ').x > x);
    }
}
