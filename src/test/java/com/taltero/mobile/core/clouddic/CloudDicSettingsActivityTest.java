/*
 * Covers the cloud dictionary settings screen and AtokCloudDicService. The feature is enabled in
 * CloudDicPreferences first, then the service is created and registered for bindService, and then
 * the activity or the service is driven on the main looper. bindableService works like the shared
 * bindable helper but returns the service, so a test can call it directly.
 */
package com.taltero.mobile.core.clouddic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import quatetix.CloudDicPreferences;

@RunWith(RobolectricTestRunner.class)
public class CloudDicSettingsActivityTest {

    @After
    public void dropSingletons() throws Exception {
        new com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest().dropSingletons();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private AtokCloudDicService bindableService() {
        AtokCloudDicService service = Robolectric.setupService(AtokCloudDicService.class);
        Intent intent = new Intent(app, AtokCloudDicService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, AtokCloudDicService.class), service.onBind(intent));
        return service;
    }

    @Test
    public void manualReceiveEndsInTheLicenceRefusal() {
        // the account's flags allow the dictionary; the app's own licence stays refused
        CloudLicenseChecker.getInstance(app).edit().enableCloud().enableCloudDic().enableNantoka().commit();
        CloudDicPreferences.create(app).edit().enable().apply();
        // The service is created and bound before the activity, so the screen can reach it while
        // it is set up.
        bindableService();

        CloudDicSettingsActivity activity = Robolectric.setupActivity(CloudDicSettingsActivity.class);
        // Runs the tasks posted during setup before the row state is read.
        ShadowLooper.idleMainLooper();
        Preference manual = activity.findPreference(activity.getString(R.string.pref_clouddic_manual));
        assertTrue(manual.isEnabled());
        // The listener returns true to mean it handled the click; the refusal dialog is then the
        // latest dialog.
        assertTrue(manual.getOnPreferenceClickListener().onPreferenceClick(manual));

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.clouddic_message_error_invalid_license), message.getText().toString());
    }

    @Test
    public void disablingStopsTheTimers() {
        CloudDicPreferences.create(app).edit().enable().apply();
        AtokCloudDicService service = bindableService();
        // With the dictionary enabled, creating the service leaves a delayed task on the main
        // looper; a next scheduled time above zero shows one is pending.
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        assertTrue(main.getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);

        // After disable(false) the preference reads disabled, and the test takes a next scheduled
        // time of ZERO to mean no delayed task is left.
        service.disable(false);
        assertFalse(CloudDicPreferences.create(app).isEnabled());
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
    }
}
