/*
 * Tests on the settings panel go through three helpers. find idles the main looper and looks up an
 * entry in the fragment currently in content_frame. choose opens a list entry's dialog and taps a
 * line by position, and press clicks a button of the latest dialog. The checks compare what is
 * stored in the default SharedPreferences with the entry summaries, which entries are enabled, and
 * the key codes KeyboardSettings reads. The engine's static state is forgotten after each test.
 */
package com.taltero.mobile.core.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.welralin.atokmobile2.pv.service.AtokControlPanel;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen's carrier chooser and ten-key input style chooser. */
@RunWith(RobolectricTestRunner.class)
public class SettingChoosersTest {

    /** Changing the carrier opens the engine, whose static dictionary paths would outlive this test's files folder. */
    @After
    public void forgetEnginePaths() throws Exception {
        com.taltero.mobile.core.AtokEngineTest.forgetEngineState();
    }

    private static Preference find(AtokControlPanel panel, int keyRes) {
        // Idling first lets a sub-screen opened by the previous click become the fragment
        // searched.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat shown = (PreferenceFragmentCompat) panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return shown.findPreference(panel.getString(keyRes));
    }

    /** Opens the list of a list setting and taps its line. */
    private static void choose(AtokControlPanel panel, int keyRes, int line) {
        find(panel, keyRes).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, line, line);
        ShadowLooper.idleMainLooper();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCarrierChangeIsConfirmedOrTakenBack() {
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
        String key = panel.getString(R.string.pref_operator);
        // No carrier is detected on this device: standard.
        assertEquals("標準", find(panel, R.string.pref_operator).getSummary().toString());

        choose(panel, R.string.pref_operator, 1);
        // Cancel after choosing a new carrier leaves the stored value at "0".
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("0", prefs.getString(key, null));

        choose(panel, R.string.pref_operator, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2", prefs.getString(key, null));
        assertEquals("au", find(panel, R.string.pref_operator).getSummary().toString());
    }

    @Test
    public void theTenKeyInputStyleEnablesItsOwnSettings() {
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        find(panel, R.string.setting_key_kbd_common).performClick();
        // The default, gesture input, has its own settings and not the flick ones.
        assertTrue(find(panel, R.string.pref_kbd_gesture_input_settings).isEnabled());
        assertFalse(find(panel, R.string.pref_kbd_flick_input_settings).isEnabled());

        choose(panel, R.string.pref_kbd_tenkey_input, 2);
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(panel)
                .getString(panel.getString(R.string.pref_kbd_tenkey_input), null));
        assertEquals("フリック入力", find(panel, R.string.pref_kbd_tenkey_input).getSummary().toString());
        assertTrue(find(panel, R.string.pref_kbd_flick_input_settings).isEnabled());
        assertFalse(find(panel, R.string.pref_kbd_gesture_input_settings).isEnabled());
    }

    /** The key-binding set stores key codes that the hardware key bindings read (not list positions). */
    @Test
    public void theKeyBindingSetStoresKeyCodes() {
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        find(panel, R.string.setting_key_kbd_common).performClick();
        choose(panel, R.string.pref_key_bind_batch, 1);
        KeyboardSettings settings = new KeyboardSettings(panel);
        // The set writes into custom-key slots 6 and 7; slot 7 holds the same key code with bit
        // 0x2000 set.
        assertEquals(KeyEvent.KEYCODE_PAGE_DOWN, settings.getCustomKeyCode(6));
        assertEquals(0x2000 | KeyEvent.KEYCODE_PAGE_DOWN, settings.getCustomKeyCode(7));
        assertFalse(settings.isHwDownKeyBeforeConv());
        // The summary of the next-group key shows the name of the stored code.
        assertEquals("PageDown", find(panel, R.string.pref_custom_key_cand_next_grp).getSummary().toString());
    }
}
