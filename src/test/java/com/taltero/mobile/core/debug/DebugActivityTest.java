package com.taltero.mobile.core.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The preference editor lists the stored settings and changes a boolean one. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void aListedBooleanIsChanged() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().clear().putBoolean("flag", true).commit();
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ListView list = activity.findViewById(com.welralin.atokmobile2.pv.service.R.id.List);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A boolean gets the true/false list, dialog 2. Android builds it through onCreateDialog(int, Bundle),
        // which Robolectric's showDialog does not call.
        assertEquals(2, (int) shadowOf(activity).getLastShownDialogId());
        AlertDialog dialog = (AlertDialog) activity.onCreateDialog(2, null);
        dialog.show();
        ShadowLooper.idleMainLooper();
        // The second line: false.
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("flag", true));
    }
}
