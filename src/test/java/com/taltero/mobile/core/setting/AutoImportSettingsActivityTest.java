/*
 * Checks that a settings file listed by name in the "atpcf" extra of the auto-import screen is
 * imported when its row is tapped. SettingsPorter first produces the file in its import folder
 * while the candidate-lines value is "3". The value is then changed to "1", and the tap must bring
 * back "3" before the result dialog's OK finishes the screen.
 */
package com.taltero.mobile.core.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import porting.SettingsPorter;

/** A settings file named to the auto-import screen is imported when tapped. */
@RunWith(RobolectricTestRunner.class)
public class AutoImportSettingsActivityTest {

    @Test
    public void theTappedFileIsImported() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String key = RuntimeEnvironment.getApplication().getString(R.string.pref_candidates_port);
        prefs.edit().putString(key, "3").commit();
        SettingsPorter porter = new SettingsPorter(RuntimeEnvironment.getApplication());
        // The default folder must exist before a file can be made in it.
        new File(porter.getDefaultPath()).mkdirs();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A result of 0 is taken as success; the later import restoring "3" shows the file carries
        // the value set just before.
        assertEquals(0, porter.validateFile(Uri.fromFile(new File(porter.getImportFileDir(), "saved.atpcf")), host));
        // Changing the value makes the import's effect visible.
        prefs.edit().putString(key, "1").commit();

        // Each name in the "atpcf" array becomes one row of the list.
        AutoImportSettingsActivity activity = Robolectric.buildActivity(AutoImportSettingsActivity.class,
                new Intent().putExtra("atpcf", new String[] {"saved.atpcf"})).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        // The import runs on the tap itself, so the value is back before any dialog button is
        // pressed.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("3", prefs.getString(key, null));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
