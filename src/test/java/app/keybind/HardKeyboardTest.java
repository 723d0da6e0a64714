/*
 * Robolectric tests with the qwerty qualifier, so the device reports a hardware keyboard. Each
 * test starts typing into the app's own package through TypingTest. It then drives the service
 * with key events, or the keyboard view with touches, and checks the typed text, the keyboard
 * type, the keys or the active popup. Popups are read through the service's "popupManager" field
 * by reflection, so renaming that field breaks these tests.
 */
package app.keybind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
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
import org.robolectric.shadows.ShadowLooper;

/** A hardware (QWERTY) keyboard is attached while the input method types into an editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-rJP-w360dp-h640dp-port-xxhdpi-qwerty")
public class HardKeyboardTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own TypingTest.
     */
    private final TypingTest typing = new TypingTest();

    /**
     * Runs after every test, failed ones included, so no typing session carries into the next
     * test.
     */
    @After
    public void stop() {
        typing.stop();
    }

    /**
     * Sends a down and then an up with no meta state, like a single plain keystroke.
     */
    private static void press(BaseAtokInputMethodService service, int keyCode) {
        service.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        service.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void keysTypeTheKanaOfTheKanaLayout() throws Exception {
        // commit() writes synchronously, so kana input is already on when typing.start brings up
        // the service.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_kbd_enable_kana_input), true).commit();
        typing.start(TypingTest.OWN_PACKAGE);
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        // JIS kana layout: A is ち, Q is た; Backspace takes the last one back.
        press(service, KeyEvent.KEYCODE_A);
        press(service, KeyEvent.KEYCODE_Q);
        press(service, KeyEvent.KEYCODE_Q);
        press(service, KeyEvent.KEYCODE_DEL);
        // Reads up to 10 characters, more than the two expected.
        assertEquals("ちた", service.getCurrentInputConnection().getTextBeforeCursor(10, 0).toString());
    }

    @Test
    public void ctrlF12ShowsTheKeyBindings() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        // Both Ctrl meta flags are set, so the event reads as left Ctrl held with F12; only the
        // key-down is sent.
        service.onKeyDown(KeyEvent.KEYCODE_F12, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        Object popup = ((com.taltero.mobile.core.view.PopupWindowManager) org.robolectric.util.ReflectionHelpers
                .getField(service, "popupManager")).getActivePopup();
        assertEquals(KeyBindPopup.class, popup.getClass());
    }

    @Test
    public void theKeyboardIsOneLineWhoseOpenKeyBringsTheFullKeyboard() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        AtokKeyboardView view = service.getKeyboardView();
        // With a hardware keyboard, the on-screen keyboard starts as the one-line EMPTY type.
        assertEquals(KeyboardType.EMPTY, view.getCurrentType());
        StringBuilder codes = new StringBuilder();
        Keyboard.Key open = null;
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            codes.append(key.codes[0]).append(' ');
            // Keeps the key whose first code is -69; if several matched, the last one would win.
            open = key.codes[0] == -69 ? key : open;
        }
        // The four keys' first codes in order, each followed by a space.
        assertEquals("-78 -69 -35 -97 ", codes.toString());
        // Tapping the -69 key must switch to a full keyboard type.
        tap(view, open);
        assertNotEquals(KeyboardType.EMPTY, view.getCurrentType());
    }

    @Test
    public void thePanelKeyOfTheOneLineKeyboardShowsTheSymbolKeyboard() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        AtokKeyboardView view = BaseAtokInputMethodService.getInstance().getKeyboardView();
        // Key 0 is the -78 key from the row checked above.
        tap(view, view.getKeyboard().getKeys().get(0));
        assertEquals(KeyboardType.SYMBOL_GENERAL, view.getCurrentType());
    }

    /**
     * Presses and releases at the key's centre 50 ms apart, then runs the main looper so posted
     * work, such as a keyboard switch, is done before the asserts.
     */
    private static void tap(AtokKeyboardView view, Keyboard.Key key) {
        long now = SystemClock.uptimeMillis();
        // For example, a key at x 0 with width 100 gives x 50.
        float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCodeChosenOnTheSettingsScreenShowsOnTheOneLineKeyboard() throws Exception {
        // Takes the control panel activity through create, start and resume.
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        find(panel, R.string.setting_key_kbd_common).performClick();
        // The second key's list: its third line is the key-binding key, -35.
        find(panel, R.string.pref_custom_1l_sip_2).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        typing.start(TypingTest.OWN_PACKAGE);
        Keyboard.Key second = BaseAtokInputMethodService.getInstance().getKeyboardView().getKeyboard().getKeys().get(1);
        // The code and the label are joined into one string, so a failure shows both.
        assertEquals(-35 + " " + panel.getString(R.string.key_ic_key_bind), second.codes[0] + " " + second.label);
    }

    private static Preference find(AtokControlPanel panel, int keyRes) {
        // Runs pending work first so the fragment's preferences exist before the lookup by key
        // string.
        ShadowLooper.idleMainLooper();
        return ((PreferenceFragmentCompat) panel.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .findPreference(panel.getString(keyRes));
    }

    @Test
    public void theKeyBindingsPopupIsNoWiderThanTheScreen() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        service.onKeyDown(KeyEvent.KEYCODE_F12, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        KeyBindPopup popup = (KeyBindPopup) ((com.taltero.mobile.core.view.PopupWindowManager) org.robolectric.util.ReflectionHelpers
                .getField(service, "popupManager")).getActivePopup();
        int screenWidth = service.getResources().getDisplayMetrics().widthPixels;
        // The qualifier's 360dp at xxhdpi (3x) makes the screen 1080 px wide, so the width must be
        // between 1 and 1080. The message shows both widths.
        assertTrue(popup.getWidth() + " of " + screenWidth, popup.getWidth() > 0 && popup.getWidth() <= screenWidth);
    }
}
