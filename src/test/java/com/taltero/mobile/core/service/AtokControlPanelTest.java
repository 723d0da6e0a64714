/*
 * Each test launches the settings panel with Robolectric and reaches its entries through shown,
 * which idles the main looper and takes the PreferenceFragmentCompat in content_frame, and find,
 * which looks up an entry by its key string resource. Clicking a sub-screen entry replaces that
 * fragment, so every find after such a click searches the new sub-screen. Results are read back
 * from the default SharedPreferences, from KeyboardSettings, from the analytics logged-events list
 * and from the latest dialog.
 */
package com.taltero.mobile.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.startup.InitializationProvider;
import androidx.preference.PreferenceFragmentCompat;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.setting.OssLicenseListPreference;
import com.welralin.atokmobile2.pv.AppStartTest;
import com.welralin.atokmobile2.pv.service.AtokControlPanel;
import com.welralin.atokmobile2.pv.service.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen: drawn from its start, a list setting changed on a sub-screen is stored and
 * read back by KeyboardSettings, and the reset-settings dialog brings back a default.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtokControlPanelTest {

    /** Resetting settings opens the engine, whose static dictionary paths would outlive this test's files folder. */
    @After
    public void forgetEnginePaths() throws Exception {
        com.taltero.mobile.core.AtokEngineTest.forgetEngineState();
    }

    private static PreferenceFragmentCompat shown(AtokControlPanel panel) {
        // Idling first lets a fragment transaction queued by an earlier click commit, so the
        // lookup sees the sub-screen it opened.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Preference find(AtokControlPanel panel, int keyRes) {
        return shown(panel).findPreference(panel.getString(keyRes));
    }

    @Test
    public void aChangedListSettingIsStoredAndReadBackByKeyboardSettings() throws Exception {
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        AppStartTest.draw(panel.getWindow().getDecorView(), "settings_list");

        // The design sub-screen holds the candidate-lines list setting clicked next.
        find(panel, R.string.setting_key_design).performClick();
        find(panel, R.string.pref_candidates_port).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third line: three candidate rows.
        dialog.getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
        // The stored value is the string "3" for list position 2, so entry values are not list
        // positions.
        assertEquals("3", prefs.getString(panel.getString(R.string.pref_candidates_port), null));
        KeyboardSettings settings = new KeyboardSettings(panel);
        settings.loadSettings(panel);
        // KeyboardSettings parses the stored string into the int 3.
        assertEquals(3, settings.getCandidateLines(true));
        // The change is logged with its key.
        FirebaseAnalytics.LoggedEvent logged = null;
        // The loop keeps the last event whose name is "pref_" followed by the key.
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(panel).getLoggedEvents()) {
            if (event.name.equals("pref_" + panel.getString(R.string.pref_candidates_port))) {
                logged = event;
            }
        }
        assertNotNull(logged);
        // Only the presence of the new value is checked, not its content.
        assertNotNull(logged.params.getString("new_setting_value"));
    }

    @Test
    public void vibrationSwitchedOnOnTheScreenIsReadByKeyboardSettings() {
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        find(panel, R.string.setting_key_kbd_common).performClick();
        // Clicking the switch entry turns it on.
        find(panel, R.string.pref_kbd_vibration).performClick();
        // The time set on the vibration-time dialog (40 ms when unset) is used now.
        assertEquals(40, new KeyboardSettings(panel).getVibrationTime());
    }

    @Test
    public void openingTheSettingsLeavesTheMultiTapCursorAsTheKeyboardReadIt() {
        // Reading before the panel exists captures the value the keyboard would use.
        KeyboardSettings before = new KeyboardSettings(RuntimeEnvironment.getApplication());
        before.loadSettings(RuntimeEnvironment.getApplication());
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        find(panel, R.string.setting_key_kbd_common).performClick();
        KeyboardSettings after = new KeyboardSettings(panel);
        after.loadSettings(panel);
        // Opening the keyboard-common sub-screen must not rewrite the stored delay.
        assertEquals(before.getMultitapCursorDelay(), after.getMultitapCursorDelay());
    }

    @Test
    public void theOpenSourceLicenceListOpensEachLicence() {
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        PreferenceScreen screen = shown(panel).getPreferenceScreen();
        // The information group is taken to be the last entry of the root screen.
        PreferenceGroup info = (PreferenceGroup) screen.getPreference(screen.getPreferenceCount() - 1);
        for (int i = 0; i < info.getPreferenceCount(); i++) {
            if (info.getPreference(i) instanceof OssLicenseListPreference) {
                // Every licence-list entry in that group is clicked; the latest dialog is then the
                // list.
                info.getPreference(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // rows and texts are parallel arrays: row i must show the raw text at texts[i].
        int[] rows = {R.id.roboto, R.id.marisa_trie, R.id.androidx, R.id.flexbox_layout, R.id.iconv, R.id.okhttp,
                R.id.cropper, R.id.chainer, R.id.eigen};
        int[] texts = {R.raw.license_roboto, R.raw.license_marisa_trie, R.raw.license_androidx, R.raw.lisence_flexbox_layout,
                R.raw.license_iconv, R.raw.license_roboto, R.raw.license_android_image_cropper, R.raw.license_chainer, R.raw.license_eigen};
        // Each row click opens a new dialog, so the latest one holds that licence's text.
        for (int i = 0; i < rows.length; i++) {
            list.findViewById(rows[i]).performClick();
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(StringUtils.loadRawText(panel, texts[i]), message.getText().toString());
        }
    }

    @Test
    public void theResetSettingsDialogRestoresADefault() {
        // Android creates the app's providers at process start; this one initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.welralin.atokmobile2.pv.service.androidx-startup");
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
        String key = panel.getString(R.string.pref_candidates_port);
        // commit writes synchronously, so the value is stored before the reset runs.
        prefs.edit().putString(key, "3").commit();

        find(panel, R.string.setting_key_reset_settings).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The default comes back by removing the key, so the read falls to null.
        assertNull(prefs.getString(key, null));
        // After the reset is confirmed the panel finishes.
        assertTrue(panel.isFinishing());
    }
}
