/*
 * Runs a purchase check for a scheduled job. onStartJob skips the first run and any run with a
 * foreground process; otherwise it opens a BillingManager connection, and its onComplete callback
 * leads to a purchase query and to token validation through ValidateTokenTask. ValidateTokenTask
 * is given a background handler, which routes message 0 to onPurchaseCheckResult. That method may
 * show a notice leading to the subscription page or to the login guide, then ends the run through
 * finishOrRetry. Retry counts and history flags persist in the induction SharedPreferences, and
 * jobParams must be set before any path that finishes the job.
 */
package com.taltero.mobile.core.induction;

import analytics2.Analytics;
import analytics2.EventHolder;
import app.purchase.ApiClient;
import app.purchase.BillingApi;
import app.purchase.BillingManager;
import app.purchase.CarrierResolver;
import app.purchase.PurchaseCallback;
import app.purchase.ValidateTokenTask;
import app.schedule.PurchaseCheckScheduler;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

/**
 * Passed to BillingManager as its PurchaseCallback, so onComplete is where the check continues
 * once billing reports back.
 */
public class PurchaseCheckJobService extends JobService implements PurchaseCallback {

    /**
     * Set in onStartJob only for runs that are not skipped as premium; every finish path reads it,
     * and job ids 3 and 4 select the behaviour in finishOrRetry and handleRetry.
     */
    JobParameters jobParams;
    /**
     * Created anew for each run that reaches the billing step; onComplete and the query methods
     * rely on it being non-null.
     */
    BillingManager purchaseClient;
    public final static ComponentName serviceName = new ComponentName("com.welralin.atokmobile2.pv.service", PurchaseCheckJobService.class.getCanonicalName());

    @Override
    public void onComplete() {

        // Without a subscription the run counts as a failure and takes the retry path; job 3
        // simply finishes instead.
        if (purchaseClient.isSubscribed()) {
            checkPurchaseHistory();
        } else {
            finishOrRetry(true);
        }
    }

    public void checkPurchaseHistory() {
        // The stored flag makes the queryPurchases step repeat until it once succeeds; after that,
        // each run goes straight to the history query.
        boolean isHistoryCkecked = isPurchaseHistoryChecked(this);

        if (!isHistoryCkecked) {
            purchaseClient.queryPurchases(new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {

                    // Response code 0 with a list counts as success; any other code or a null list
                    // leaves the flag unset and falls through to the history query, so the step is
                    // tried again on a later run.
                    if (billingResult.getResponseCode() == 0 && purchases != null) {
                        PurchaseCheckJobService.setPurchaseHistoryChecked(PurchaseCheckJobService.this, true);

                        if (purchases.size() == 0) {
                            // A successful but empty query records that no history exists and
                            // cancels all purchase check jobs instead of retrying.
                            PurchaseCheckJobService.setPurchaseHistoryExists(PurchaseCheckJobService.this, false);
                            cleanupAndFinish();
                        } else {
                            queryPurchases();
                        }
                    } else {
                        queryPurchases();
                    }
                }
            });
        } else {
            queryPurchases();
        }
    }

    /**
     * Use purchase token to determine if the user has a valid purchase
     */
    private void queryPurchases() {
        purchaseClient.queryPurchaseHistory((billingResult, purchases) -> handlePurchases(billingResult, purchases));
    }

    private void handlePurchases(BillingResult billingResult, List purchases) {

        // Only the first entry is examined; an empty list or an unacknowledged purchase finishes
        // without the retry flag, so job 4 moves to the daily check and other ids stop.
        if (purchases.size() != 0)
        {
            Purchase purchase = (Purchase) purchases.get(0);

            if (purchase != null && purchase.isAcknowledged()) {
                ApiClient apiClient = ApiClient.getInstance();
                // The job is not finished here; finishing is left to onPurchaseCheckResult, which
                // the handler calls for message 0.
                new ValidateTokenTask(this, handler, apiClient, 0, false).execute(CarrierResolver.getProductId(), purchase.getPurchaseToken());
            }
            else
            {
                finishOrRetry(false);
            }
        }
        else {
            finishOrRetry(false);
        }
    }

    /**
     * Runs on the handler thread; result 0 takes the success branch and any other value retries. A
     * notice appears only for a purchase that is unexpired, not related and acknowledged: a
     * licensed user gets a link to the subscription page, an unlicensed one a login guide.
     */
    void onPurchaseCheckResult(int result, BillingApi.PurchaseInfo purchaseInfo) {

        if (result == 0) {

            if (!purchaseInfo.isExpired()) {
                if (!purchaseInfo.isRelated()) {
                    if (purchaseInfo.isAcknowledged()) {

                        LicenseManager manager = LicenseManager.getInstance(getApplicationContext());

                        if (manager.isLicensed()) {
                            Intent intent = new Intent(this, ShowPurchaseScreenService.class);

                            // Opens purchase screen
                            PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                            NotificationHelper.showExpandableNotification(
                                    15,
                                    getString(R.string.application_name),
                                    getString(R.string.not_related_purchase_title),
                                    getString(R.string.cancel_purchse_induction_msg),
                                    this,
                                    pending,
                                    false);

                            Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.SHOW_NOTICE_CHECK_PURCHASE));

                        } else {

                            Intent intent = new Intent(this, TutorialActivity.class);

                            // The activated_user extra and the analytics event separate premium
                            // users who are not licensed from users never activated.
                            if (manager.isPremium()) {
                                intent.putExtra("activated_user", true);
                                Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.SHOW_NOTICE_LOGIN_GUIDE_HASACTIVATED));
                            }
                            else {
                                Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.SHOW_NOTICE_LOGIN_GUIDE_NOACTIVATED));
                            }

                            // TutorialActivity receives the purchase token together with the route
                            // and open_login_guide extras through the notification's intent.
                            intent.putExtra("purchase_token", purchaseInfo.getToken());

                            intent.putExtra("route", "notece_login_guide");
                            intent.putExtra("open_login_guide", true);

                            NotificationHelper.showExpandableActivityNotification(
                                    15,
                                    getString(R.string.application_name),
                                    getString(R.string.not_available_title),
                                    getString(R.string.login_induction_msg),
                                    this,
                                    intent,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                                    false);
                        }
                    }
                }
            }

            // Every result 0 ends without retry, whether or not a notice was shown.
            finishOrRetry(false);
        } else
            finishOrRetry(true);
    }

    /**
     * One counter under pref_purchase_retry serves every job id of this service; it reads 0 when
     * never written.
     */
    private int getPurchaseRetryCount()
    {
        SharedPreferences pref = getSharedPreferences(getString(R.string.prefname_induction), Context.MODE_PRIVATE);

        return pref.getInt(getString(R.string.pref_purchase_retry), 0);
    }

    private void setRetryCount(int retryCount) {
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.prefname_induction),
                Context.MODE_PRIVATE).edit();

        editor.putInt(getString(R.string.pref_purchase_retry), retryCount);
        // apply writes to disk asynchronously, but the in-memory value is updated at once, so the
        // next getPurchaseRetryCount in this process sees it.
        editor.apply();
    }

    private void cleanupAndFinish() {
        // Cancelling the purchase check jobs stops later runs, and the current run finishes
        // without a reschedule.
        PurchaseCheckScheduler.cancelPurchaseCheckJobs(this);
        super.jobFinished(jobParams, false);
    }

    private void finishOrRetry(boolean retry) {
        // Job id 3 never retries or touches the retry counter.
        if (jobParams.getJobId() == 3) {
            super.jobFinished(jobParams, false);
            return;
        }

        handleRetry(retry);
    }

    /**
     * For job 4, a failure only raises the counter and the job is not rescheduled; a failure that
     * finds the counter already at 3 schedules the daily check and resets it. For other ids, a
     * failure asks for a reschedule while the counter moves 0 to 1, 2, 3, and the next failure
     * resets it to 0 and stops.
     */
    private void handleRetry(boolean retry) {
        if (jobParams.getJobId() == 4) {
            if (retry) {
                int retryCount = getPurchaseRetryCount();

                if (retryCount < 3) {
                    setRetryCount(++retryCount);
                }
                else {
                    PurchaseCheckScheduler.scheduleDailyCheck(this);
                    setRetryCount(0);
                }
            } else {
                // Starts daily check
                PurchaseCheckScheduler.scheduleDailyCheck(this);
                setRetryCount(0);
            }

            super.jobFinished(jobParams, false);
        }
        else {
            if (retry) {
                int retryCount = getPurchaseRetryCount();

                if (retryCount < 3) {
                    setRetryCount(++retryCount);
                    // Passing true asks JobScheduler to run this job again under its backoff
                    // policy.
                    super.jobFinished(jobParams, true);
                } else {
                    setRetryCount(0);
                    super.jobFinished(jobParams, false);
                }
            } else {
                setRetryCount(0);
                super.jobFinished(jobParams, false);
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        LicenseManager manager = LicenseManager.getInstance(getApplicationContext());

        // Job 3 runs whatever the premium status; for any other id a premium user is not checked,
        // and only the two-day check is scheduled.
        if (params.getJobId() == 3 || !manager.isPremium()) {

            jobParams = params;

            // The very first run only sets the flag and returns false, so checks start from the
            // second run.
            if (!isPurchaseFirstJob(this)) {
                setPurchaseFirstJob(this, true);
                return false;
            }

            // A run while any process is in the foreground is not checked and counts as a failure.
            if (isAppInForeground(this)) {
                finishOrRetry(true);
                return true;
            }

            // The connection completes asynchronously; returning true below keeps the job open
            // until a finish path calls jobFinished.
            purchaseClient = new BillingManager(getApplicationContext(), this);
           purchaseClient.startConnection(handler);
        }
        else {
            PurchaseCheckScheduler.scheduleTwoDayCheck(this);
            return false;
        }

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells JobScheduler not to reschedule a run that the system stops early.
        return false;
    }

    private Handler handler;

    @Override
    public void onCreate() {
        // Validation results are handled on this dedicated thread, not the main thread; since
        // onCreate runs before onStartJob, the handler exists before startConnection receives it.
        HandlerThread thread = new HandlerThread("background thread");
        thread.start();

        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {

                switch (message.what) {
                    // Message 0 carries the result code in arg1 and a BillingApi.PurchaseInfo in
                    // obj; other message codes are ignored.
                    case 0:
                        int result = message.arg1;
                        BillingApi.PurchaseInfo pinfo = (BillingApi.PurchaseInfo) message.obj;
                        onPurchaseCheckResult(result, pinfo);
                        break;
                }
            }
        };

        super.onCreate();
    }

    private boolean isAppInForeground(Context context) {
        // True as soon as any process in the list from ActivityManager has foreground importance.
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo p : ps) {
            if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    public static boolean isPurchaseHistoryChecked(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.prefname_induction), Context.MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.pref_purchase_history_checked), false);
    }

    public static boolean hasPurchaseHistory(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.prefname_induction), Context.MODE_PRIVATE);
        // Defaults to true, so history is assumed to exist until a successful empty query records
        // otherwise.
        return pref.getBoolean(context.getString(R.string.pref_purchase_history_exists), true);
    }

    public static boolean isPurchaseFirstJob(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.prefname_induction), Context.MODE_PRIVATE);
        // Stays false until the first onStartJob sets it, marking that the skipped first run has
        // happened.
        return pref.getBoolean(context.getString(R.string.pref_purchase_first_job), false);
    }

    public static void setPurchaseHistoryChecked(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.prefname_induction),
                Context.MODE_PRIVATE).edit();

        editor.putBoolean(context.getString(R.string.pref_purchase_history_checked), value);
        editor.apply();
    }

    public static void setPurchaseHistoryExists(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.prefname_induction),
                Context.MODE_PRIVATE).edit();

        editor.putBoolean(context.getString(R.string.pref_purchase_history_exists), value);
        editor.apply();
    }

    public static void setPurchaseFirstJob(Context context, boolean isFistJob) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.prefname_induction),
                Context.MODE_PRIVATE).edit();

        editor.putBoolean(context.getString(R.string.pref_purchase_first_job), isFistJob);
        editor.apply();
    }
}
