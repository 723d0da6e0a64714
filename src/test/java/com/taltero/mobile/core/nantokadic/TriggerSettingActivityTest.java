/*
 * Drives the trigger-setting screen through its input dialog: start launches the activity with the
 * preference key in "KEY" and an empty "VALUE", and confirm types text into the dialog's edit
 * field and presses OK. The test shows that a value beginning with "ー" is refused with an error
 * dialog while the screen stays open and nothing is stored. A second try with "かなa" is then stored
 * with the letter made full-width, and the activity finishes with RESULT_OK.
 */
package com.taltero.mobile.core.nantokadic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TriggerSettingActivityTest {

    /**
     * Reuses another test class's cleanup so the singletons this screen creates do not carry into
     * later tests.
     */
    @After
    public void dropSingletons() throws Exception {
        new com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest().dropSingletons();
    }

    private TriggerSettingActivity start(String key) {
        Intent intent = new Intent().putExtra("KEY", key).putExtra("VALUE", "");
        ActivityController<TriggerSettingActivity> c = Robolectric.buildActivity(TriggerSettingActivity.class, intent).setup();
        // Idling lets the dialog fragment shown during setup attach before confirm looks it up.
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private static void confirm(TriggerSettingActivity activity, String text) {
        // The tag must match the one the activity shows the fragment under; otherwise f is null
        // and the cast chain fails.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TriggerSettingDialogFragment");
        AlertDialog dialog = (AlertDialog) f.getDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click (checking, storing, finishing) before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void badFirstCharacterIsRefusedAndValidTriggerStored() {
        String key = RuntimeEnvironment.getApplication().getString(R.string.pref_nantokadic_prefix4);
        TriggerSettingActivity activity = start(key);
        confirm(activity, "ーかな");
        // The refusal appears as a new dialog, so the latest one holds the error text.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        TextView message = shown.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.nantokadic_trigger_error_invalid_first), message.getText().toString());
        assertFalse(activity.isFinishing());
        // Null means the key was never written.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null));

        // The input dialog is still there after the refusal, so the same fragment takes the second
        // try.
        confirm(activity, "かなa");
        // The half-width "a" comes back as the full-width "ａ".
        assertEquals("かなａ", PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    }
}
