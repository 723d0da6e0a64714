/*
 * Checks the reinstall screen shown after the engine failed to open. The failure flag is stored
 * before the activity is built, so the screen can read it during setup. The test then checks the
 * dialog text, presses the positive button, and checks the intent it starts and that the screen
 * closes.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.welralin.atokmobile2.pv.service.R;

import app.prefs.PrefWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After the engine failed to open, the reinstall dialog says so and opens the app's details. */
@RunWith(RobolectricTestRunner.class)
public class DemandReinstallActivityTest {

    @Test
    public void theEngineFailureIsShownAndOpenLeadsToTheAppDetails() {
        // The text assertion below depends on this flag being written before setup().
        PrefWriter.saveBoolean(RuntimeEnvironment.getApplication(), R.string.pref_engine_open_failed, true);
        DemandReinstallActivity activity = Robolectric.buildActivity(DemandReinstallActivity.class).setup().get();
        assertEquals(activity.getString(R.string.dialog_reinstall_engine_failed),
                ((TextView) activity.findViewById(R.id.dialog_text)).getText().toString());

        activity.findViewById(R.id.dlgButtonPos).performClick();
        // getNextStartedActivity pops the intent that the click started, read from the activity's
        // shadow.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The data is a package: URI naming this app, for example package:<packageName>. The app
        // details screen needs it to know which app to show.
        assertEquals("package:" + activity.getPackageName(), next.getDataString());
        // Checked after the intent, so the screen is known to close itself once it has handed over
        // to settings.
        assertTrue(activity.isFinishing());
    }
}
