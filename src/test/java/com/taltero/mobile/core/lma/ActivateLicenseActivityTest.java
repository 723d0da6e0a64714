/*
 * Drives ActivateLicenseActivity against a local LicenseServer that start launches and stop shuts
 * down, with both server preferences pointed at its address. start also clears the LicenseManager
 * singleton and rebuilds it with the current application. Each test first clicks Agree on
 * LicenseActivity, then fills forms and clicks next, and uses waitForDialog to poll until the
 * reply's dialog is shown. The checks cover the dialog texts, the request lines the server
 * recorded and isLicensed afterwards.
 */
package com.taltero.mobile.core.lma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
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
        // Rebuilding right after clearing means later getInstance calls in the test, even with an
        // activity, get a manager created from this test's application.
        LicenseManager.getInstance(RuntimeEnvironment.getApplication());
        server.start();
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Both server preferences get the same address, so every licence and account request
        // reaches the local server.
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
        // Agreeing on the licence screen comes before each activation screen is built.
        Robolectric.buildActivity(LicenseActivity.class).setup().get().findViewById(R.id.Agree).performClick();
        // The licence address is read whole on every run, so each one reaches the licence request.
        for (int run = 0; run < 3; run++) {
            ActivateLicenseActivity activity = Robolectric.buildActivity(ActivateLicenseActivity.class).setup().get();
            activity.findViewById(R.id.activate_serial_link).performClick();
            // Idling lets the layout switch to the serial form; heights above zero show that its
            // fields and next button were laid out.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.findViewById(R.id.lma_serial1).getHeight() > 0);
            assertTrue(activity.findViewById(R.id.lma_btn_next).getHeight() > 0);

            // A short serial is refused before any request.
            int before = server.getRequests().size();
            enter(activity, "12345", "12345678", "KEY");
            Dialog local = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.lma_check_serial_key_bad_serial),
                    ((TextView) local.findViewById(android.R.id.message)).getText().toString());
            assertEquals(before, server.getRequests().size());

            enter(activity, "1234567890", "12345678", "KEY");
            // The progress dialog comes first; the refusal follows the server's answer.
            Dialog refusal = waitForDialog(local);
            assertNotSame(local, refusal);
            // Only the requests made during this run are searched, through subList from the
            // earlier count.
            assertTrue(server.getRequests().subList(before, server.getRequests().size()).stream()
                    .anyMatch(r -> r.startsWith("GET /license?")));
            // The licence gate answers unlicensed after the refusal.
            assertFalse(LicenseManager.getInstance(activity).isLicensed());
        }
    }

    @Test
    public void signsInWithAnAccountThenTheChosenSerialIsRefused() throws Exception {
        server.addAccount("user", "pw", "123456789012345678", "KEY");
        Robolectric.buildActivity(LicenseActivity.class).setup().get().findViewById(R.id.Agree).performClick();
        ActivateLicenseActivity activity = Robolectric.buildActivity(ActivateLicenseActivity.class).setup().get();

        // The forgot-password link fetches the reset page address, then opens it.
        TextView link = activity.findViewById(R.id.signin_forget_password_url);
        // The link gets a raw down and up at (1, 1) instead of performClick.
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent browser = null;
        // Polls up to 1200 times at 25 ms, about 30 seconds, idling the main looper each time
        // until an activity start shows up.
        for (int i = 0; i < 1200 && browser == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            browser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(server.getUrl() + "/password", browser.getDataString());

        ((EditText) activity.findViewById(R.id.usrid)).setText("user");
        ((EditText) activity.findViewById(R.id.password)).setText("pw");
        activity.findViewById(R.id.lma_btn_next).performClick();
        Spinner serials = null;
        // Waits until the spinner exists and has at least two entries, since index 1 is read next.
        for (int i = 0; i < 1200 && (serials == null || serials.getCount() < 2); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            serials = activity.findViewById(R.id.spinner_serial);
        }
        // The account's 18-digit serial is shown split into ten and eight digits joined by a
        // hyphen.
        assertEquals("1234567890-12345678", serials.getItemAtPosition(1));
        // Choosing the serial looks up its details; activating it is refused: the app shows its message.
        // As on a device, the choice tells the listener once (Robolectric's own Spinner selection tells it twice).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        serials.setSelection(1);
        // Cleared right after the selection, so the real-spinner behaviour does not carry over to
        // later code.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The details lookup is awaited before next is clicked; waitForDialog returns a newer,
        // showing, non-progress dialog.
        Dialog details = waitForDialog(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.lma_btn_next).performClick();
        Dialog refusal = waitForDialog(details);
        assertNotSame(details, refusal);
        // The last recorded request has to be the premium confirmation POST.
        assertTrue(server.getRequests().get(server.getRequests().size() - 1).startsWith("POST /api/v1/lma/confirmpremium"));
        assertEquals(activity.getString(R.string.lma_error_message_not_premium),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // A refusal leaves the activity on the second sign-in step.
        assertEquals(R.layout.lma_activate_signin_step2, activity.currentStep);
        assertFalse(LicenseManager.getInstance(activity).isLicensed());
    }

    /**
     * Loops until the latest dialog differs from before, is not a ProgressDialog and is showing,
     * at most 1200 tries of 25 ms, about 30 seconds. On timeout it returns whatever dialog is
     * latest, possibly before itself, which callers catch with assertNotSame.
     */
    private static Dialog waitForDialog(Dialog before) throws InterruptedException {
        Dialog dialog = before;
        for (int i = 0; i < 1200 && (dialog == before || dialog instanceof ProgressDialog || !dialog.isShowing()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        return dialog;
    }

    /**
     * Fills both serial parts and the register key, clicks next and idles once, so a locally
     * refused serial already has its dialog shown when this returns.
     */
    private static void enter(ActivateLicenseActivity activity, String serial1, String serial2, String key) {
        ((EditText) activity.findViewById(R.id.lma_serial1)).setText(serial1);
        ((EditText) activity.findViewById(R.id.lma_serial2)).setText(serial2);
        ((EditText) activity.findViewById(R.id.lma_registerkey)).setText(key);
        activity.findViewById(R.id.lma_btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
