/*
 * Checks the data extraction screen when free space is low. ShadowStatFs makes the files directory
 * report little room, and after the activity starts the main looper is pumped until a
 * LowStorageDialog fragment turns up. The test then checks that no share folder was written,
 * presses the warning's positive button, and checks that the screen finishes and the internal
 * storage settings are opened.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** With less than 70 MB free the data extraction stops, and the warning opens the storage settings. */
@RunWith(RobolectricTestRunner.class)
public class LowStorageDialogTest {

    @Test
    public void lowStorageStopsTheExtractionAndOpensTheStorageSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 1000 blocks of 4 KiB free.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 1000, 1000);
        // The warning is not looked for right after setup. The loop allows it to arrive later: up
        // to 100 rounds of a 20 ms sleep plus a main looper idle, about two seconds.
        AtokDataExtractActivity activity = Robolectric.buildActivity(AtokDataExtractActivity.class).setup().get();
        DialogFragment warning = null;
        for (int i = 0; i < 100 && warning == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            warning = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof LowStorageDialog).findFirst().orElse(null);
        }
        // If the warning never appeared, warning is still null here and this line throws, which
        // fails the test.
        assertTrue(warning.getDialog().isShowing());
        // A missing share folder under files/ shows that extraction stopped before it wrote data.
        assertFalse(new File(app.getFilesDir(), "share").exists());

        ((AlertDialog) warning.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the finish and the started intent are
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // The intent is read from the application's shadow, not the activity's.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, next.getAction());
    }
}
