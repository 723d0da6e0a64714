/*
 * Runs the purchase check job as the scheduler would, with the app process marked as a background
 * process. One test has no store shadow and expects one failed attempt to be counted with no
 * notification. The other test shadows the billing builder to report one purchase and points the
 * subscription server preference at a local stub. It expects that purchase's token to be sent to
 * the validate endpoint. Both tests start the job through runCheck, which relies on the first
 * onStartJob only marking itself.
 */
package com.taltero.mobile.core.induction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.schedule.PurchaseCheckScheduler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.taltero.mobile.core.lma.LicenseManager;
import com.welralin.atokmobile2.pv.service.R;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import stubs.subscription.SubscriptionServer;

/** The purchase check, scheduled as the app's screens schedule it, run in the background: where no store answers, and with a purchase on record. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckJobServiceTest {

    @Test
    public void withoutTheStoreTheCheckCountsAFailedAttempt() throws Exception {
        // Clears LicenseManager's static instance, so this test does not reuse one created by an
        // earlier test.
        ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
        Context app = RuntimeEnvironment.getApplication();
        PurchaseCheckScheduler.rescheduleAll(app);
        // Not premium: the hourly job.
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Exactly one pending job is expected, with id 4 and handled by PurchaseCheckJobService.
        assertEquals(1, jobs.size());
        assertEquals(4, jobs.get(0).getId());
        assertEquals(PurchaseCheckJobService.class.getName(), jobs.get(0).getService().getClassName());

        runCheck();
        // The retry counter in the induction preferences goes from 0 to 1 after the single failed
        // check.
        assertEquals(1, app.getSharedPreferences(app.getString(R.string.prefname_induction), Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.pref_purchase_retry), 0));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /** A purchase on record (the store set to paid by this test alone) is validated by the subscription server. */
    @Test
    @Config(shadows = PaidStoreBuilder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void aPurchaseOnRecordIsValidatedAndTheCheckFinishes() throws Exception {
        ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
        Context app = RuntimeEnvironment.getApplication();
        SubscriptionServer server = new SubscriptionServer();
        server.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.pref_subscription_server), server.getUrl()).commit();
            runCheck();
            // Only the first recorded request is checked: its path must be the validate endpoint,
            // and it must contain the token "paid-token".
            assertTrue(server.getRequests().get(0).startsWith("/api/v1/app/android/purchase/validate"));
            assertTrue(server.getRequests().get(0).contains("paid-token"));
        } finally {
            // Stops the stub in finally, so it is shut down even when an assertion fails.
            server.stop();
        }
    }

    /** Runs the hourly job twice in the background, as the scheduler does, until it finishes. */
    private static PurchaseCheckJobService runCheck() throws InterruptedException {
        PurchaseCheckJobService service = Robolectric.setupService(PurchaseCheckJobService.class);
        // A single process of cached importance makes the app appear to be in the background to
        // the job.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        // Uses job id 4, the same id the scheduler registers for this job.
        JobParameters params = new JobParameters(null, null, 4, null, null, null, 0, false, false, false, null, null, null);
        // The first run only marks itself; the next one connects to billing.
        assertFalse(service.onStartJob(params));
        assertTrue(service.onStartJob(params));
        // Polls up to 1200 times with 25 ms sleeps, about 30 s, idling the main looper each pass
        // until the service reports the job finished.
        for (int i = 0; i < 1200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        return service;
    }

    @Implements(BillingClient.Builder.class)
    public static class PaidStoreBuilder {
        @Implementation
        protected BillingClient build() {
            return new TrialCheckJobServiceTest.UnpaidStore() {
                @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
                    try {
                        listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(
                                new Purchase("{\"purchaseToken\":\"paid-token\",\"acknowledged\":true}", "")));
                    } catch (JSONException e) {
                        // The Purchase constructor declares JSONException, so it is rethrown
                        // unchecked to fit the listener method.
                        throw new IllegalStateException(e);
                    }
                }
            };
        }
    }
}
