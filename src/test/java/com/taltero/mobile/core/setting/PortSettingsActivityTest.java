/*
 * pick drives one round on the port-settings screen: it clicks an entry of the fragment in
 * content_frame, presses OK on the note dialog and answers the recorded activity-for-result
 * request with a RESULT_OK intent carrying the given URI. Export writes the current settings to
 * that URI and import reads them back. The result then shows in a message dialog. The tests use
 * files in the cache folder, so the picker itself is never shown.
 */
package com.taltero.mobile.core.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.welralin.atokmobile2.pv.service.AtokControlPanel;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Export then import of a settings file through the screen's own entries and the system document
 * picker (API 29 and later); a file of another extension is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PortSettingsActivityTest {

    /** Taps an entry of the screen, confirms the note and answers the picker with uri. */
    private static void pick(PortSettingsActivity activity, int keyRes, Uri uri) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        fragment.findPreference(activity.getString(keyRes)).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(activity);
        // Takes and consumes the request the click recorded; null would mean no picker was
        // started.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertNotNull(request);
        // The data URI stands where the picker's chosen document would be.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void exportThenImportRestoresAChangedValue() {
        PortSettingsActivity activity = Robolectric.buildActivity(PortSettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = activity.getString(R.string.pref_candidates_port);
        prefs.edit().putString(key, "3").commit();
        // The name ends in ".atpcf", the extension the import accepts.
        File file = new File(activity.getCacheDir(), "atok_settings.atpcf");

        pick(activity, R.string.setting_key_export_settings, Uri.fromFile(file));
        // A non-empty file shows the export wrote something.
        assertTrue(file.length() > 0);

        // Changing the value after export makes the import's effect visible.
        prefs.edit().putString(key, "1").commit();
        pick(activity, R.string.setting_key_import_settings, Uri.fromFile(file));
        assertEquals("3", prefs.getString(key, null));
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The done message is followed by a newline and the file's name.
        assertEquals(activity.getString(R.string.dialog_message_done_import_settings) + "\natok_settings.atpcf",
                message.getText().toString());

        // OK restarts the settings screen, which then shows the imported values.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK starts the settings panel again with "atpcf" set to "reboot" and finishes this
        // screen.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(AtokControlPanel.class.getName(), restart.getComponent().getClassName());
        assertEquals("reboot", restart.getStringExtra("atpcf"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileOfAnotherExtensionIsRefused() throws Exception {
        PortSettingsActivity activity = Robolectric.buildActivity(PortSettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = activity.getString(R.string.pref_candidates_port);
        // Exporting to a valid name and then renaming to ".txt" keeps valid contents, so the
        // refusal comes from the name alone.
        File file = new File(activity.getCacheDir(), "atok_settings.txt");
        prefs.edit().putString(key, "3").commit();
        pick(activity, R.string.setting_key_export_settings, Uri.fromFile(new File(activity.getCacheDir(), "a.atpcf")));
        new File(activity.getCacheDir(), "a.atpcf").renameTo(file);
        prefs.edit().putString(key, "1").commit();

        pick(activity, R.string.setting_key_import_settings, Uri.fromFile(file));
        // The value stays "1": nothing was imported.
        assertEquals("1", prefs.getString(key, null));
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_message_error_import_settings_extension_incorrect),
                message.getText().toString());
    }
}
