package com.taltero.mobile.core.lma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.taltero.mobile.core.common.LicenseActivity;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.license.LicenseServer;

/** Activation by serial and register key, against the licence stand-in that always refuses. */
@RunWith(RobolectricTestRunner.class)
public class ActivateLicenseActivityTest {
    private final LicenseServer server = new LicenseServer();

    @Before
    public void start() throws Exception {
        // The licence singleton of an earlier test holds that test's application.
        ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
        LicenseManager.getInstance(RuntimeEnvironment.getApplication());
        server.start();
        android.content.Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_lma_server), server.getUrl())
                .putString(app.getString(R.string.pref_license_server), server.getUrl()).commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aSerialIsCheckedLocallyThenRefusedByTheServer() throws Exception {
        Robolectric.buildActivity(LicenseActivity.class).setup().get().findViewById(R.id.Agree).performClick();
        ActivateLicenseActivity activity = Robolectric.buildActivity(ActivateLicenseActivity.class).setup().get();
        activity.findViewById(R.id.activate_serial_link).performClick();

        // A short serial is refused before any request.
        enter(activity, "12345", "12345678", "KEY");
        Dialog local = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.lma_check_serial_key_bad_serial),
                ((TextView) local.findViewById(android.R.id.message)).getText().toString());
        assertTrue(server.getRequests().isEmpty());

        enter(activity, "1234567890", "12345678", "KEY");
        Dialog refusal = local;
        for (int i = 0; i < 1200 && refusal == local; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            refusal = ShadowDialog.getLatestDialog();
        }
        assertNotSame(local, refusal);
        assertFalse(server.getRequests().isEmpty());
        // The licence gate answers unlicensed after the refusal.
        assertFalse(LicenseManager.getInstance(activity).isLicensed());
    }

    private static void enter(ActivateLicenseActivity activity, String serial1, String serial2, String key) {
        ((EditText) activity.findViewById(R.id.lma_serial1)).setText(serial1);
        ((EditText) activity.findViewById(R.id.lma_serial2)).setText(serial2);
        ((EditText) activity.findViewById(R.id.lma_registerkey)).setText(key);
        activity.findViewById(R.id.lma_btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
