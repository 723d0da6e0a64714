/*
 * Runs the trial check job in the background against a fake Play billing client. The fake connects
 * at once, offers every requested subscription and reports no purchases and no history. The
 * class-wide shadow makes every BillingClient.Builder.build() in the test return that fake. The
 * expected result is exactly one notification, with id 14, posted after the second onStartJob.
 * UnpaidStore is also the base of the paid fake in PurchaseCheckJobServiceTest.
 */
package com.taltero.mobile.core.induction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The trial check job, run in the background against a Play store that answers (test code only):
 * connected, the subscription offered, and no purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrialCheckJobServiceTest.ShadowBillingBuilder.class,
        instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
public class TrialCheckJobServiceTest {

    @Test
    public void postsTheTrialNoticeWhenNoPurchaseExists() {
        TrialCheckJobService service = Robolectric.setupService(TrialCheckJobService.class);
        // A cached-importance process makes the app appear to be in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        // The first run only marks itself; the next one checks.
        assertFalse(service.onStartJob(params(2)));
        assertTrue(service.onStartJob(params(2)));
        // Idles the main looper, so the check's posted work can run and post its notice.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // Exactly one notification must be posted, and its id must be 14.
        assertEquals(14, shadowOf(manager).getActiveNotifications()[0].getId());
    }

    private static JobParameters params(int id) {
        // Builds job parameters for the given job id; every other field is null, zero or false.
        return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null);
    }

    @Implements(BillingClient.Builder.class)
    public static class ShadowBillingBuilder {
        @Implementation
        protected BillingClient build() {
            return new UnpaidStore();
        }
    }

    /**
     * Answers every call synchronously on the caller's thread, so results are ready as soon as
     * each method returns.
     */
    static class UnpaidStore extends BillingClient {
        /**
         * True between startConnection and endConnection; both isReady and getConnectionState
         * follow it.
         */
        private boolean ready;
        /**
         * Response code 0 is BillingResponseCode.OK, shared by every successful answer.
         */
        private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();

        /**
         * Sets ready before calling the listener, so a caller that checks isReady inside the
         * callback already sees true.
         */
        @Override public void startConnection(BillingClientStateListener listener) {
            ready = true;
            listener.onBillingSetupFinished(OK);
        }
        @Override public boolean isReady() { return ready; }
        /**
         * Builds one subscription entry per requested SKU, for example "x" becomes
         * {"productId":"x","type":"subs"}. An empty request gives an empty list.
         */
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            ArrayList<SkuDetails> list = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                try {
                    list.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\"}"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            listener.onSkuDetailsResponse(OK, list);
        }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            // Always reports success with an empty list, which is the no-purchase case the trial
            // notice depends on.
            listener.onQueryPurchasesResponse(OK, new ArrayList<Purchase>());
        }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
            listener.onPurchaseHistoryResponse(OK, new ArrayList<>());
        }
        /**
         * 2 and 0 are the library's CONNECTED and DISCONNECTED connection states.
         */
        @Override public int getConnectionState() { return ready ? 2 : 0; }
        @Override public void endConnection() { ready = false; }
        /**
         * The remaining operations throw UnsupportedOperationException, so a job that calls any of
         * them fails the test.
         */
        @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { throw new UnsupportedOperationException(); }
        @Override public Purchase.PurchasesResult queryPurchases(String type) { throw new UnsupportedOperationException(); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { throw new UnsupportedOperationException(); }
    }
}
