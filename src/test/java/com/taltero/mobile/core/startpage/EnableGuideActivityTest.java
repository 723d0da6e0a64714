/*
 * The first test opens the enable guide for a user without a licence, checks that the sync button
 * is hidden and that the two buttons start the re-activation and cloud-settings activities. The
 * second test points both licence-server preferences at a local LicenseServer stub and installs a
 * stopped licence with client status -1 in a fresh LicenseManager. It then presses sync and polls
 * the main looper until a message dialog other than a progress dialog appears. The LicenseManager
 * singleton is cleared before and after, so the settings and licence of this test reach no other
 * test.
 */
package com.taltero.mobile.core.startpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.taltero.mobile.core.cloud.AtokCloudSettingActivity;
import com.taltero.mobile.core.lma.ActivateLicenseActivity;
import com.taltero.mobile.core.lma.LicenseInfo;
import com.taltero.mobile.core.lma.LicenseManager;
import com.welralin.atokmobile2.pv.service.R;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.license.LicenseServer;

/** The enable guide hands on to re-activation and to the cloud settings, and syncs with the licence server. */
@RunWith(RobolectricTestRunner.class)
public class EnableGuideActivityTest {

    @Test
    public void opensReactivationAndCloudSettings() {
        EnableGuideActivity activity = Robolectric.buildActivity(EnableGuideActivity.class).setup().get();
        // Idling runs the work posted during setup that sets which views are shown.
        shadowOf(Looper.getMainLooper()).idle();
        // A new user has no licence to synchronise.
        assertFalse(activity.findViewById(R.id.startSynchronize).isShown());
        activity.findViewById(R.id.startAnotherLicenseActivation).performClick();
        assertEquals(ActivateLicenseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.openCloudService).performClick();
        assertEquals(AtokCloudSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A licence marked stopped (停止) whose serial is marked valid (有効).
     */
    private static final String STOPPED = "<lma version=\"1\"><license id=\"L1\" status=\"停止\" protect=\"0\">"
            + "<serial id=\"123456789012345678\" begin=\"2020-01-01\" end=\"2020-12-31\" type=\"t\" status=\"有効\"/></license></lma>";

    @Test
    public void syncIsRefusedByTheLicenceServer() throws Exception {
        // Clearing the singleton makes getInstance build a manager after the server preferences
        // below are set.
        ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
        LicenseServer server = new LicenseServer();
        server.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.pref_lma_server), server.getUrl())
                    .putString(app.getString(R.string.pref_license_server), server.getUrl()).commit();
            // A user whose licence was stopped and blocked (client status -1): the guide offers the sync.
            LicenseManager manager = LicenseManager.getInstance(app);
            manager.replacePassport(LicenseInfo.parse2(new ByteArrayInputStream(STOPPED.getBytes("UTF-8")), false));
            manager.setClientStatus(-1);
            EnableGuideActivity activity = Robolectric.buildActivity(EnableGuideActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.contentSynchronize).getVisibility());
            // The dialog shown before the click is remembered so the loop does not take it as the
            // answer.
            Dialog before = ShadowDialog.getLatestDialog();
            activity.findViewById(R.id.startSynchronize).performClick();
            TextView message = null;
            // Polls up to 1200 times 25 ms, thirty seconds, idling the main looper each time so
            // the results the background request posts get run; progress dialogs are skipped.
            for (int i = 0; i < 1200 && message == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                message = dialog == before || dialog instanceof ProgressDialog ? null : dialog.findViewById(android.R.id.message);
            }
            assertEquals("サーバーに接続できませんでした。", message.getText().toString());
            // The first request the stub received is a GET under "/docs/".
            assertTrue(server.getRequests().get(0).startsWith("GET /docs/"));
            // After the failed sync the user is still not licensed.
            assertFalse(LicenseManager.getInstance(app).isLicensed());
        } finally {
            server.stop();
            ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
        }
    }
}
