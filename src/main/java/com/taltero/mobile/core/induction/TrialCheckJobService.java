/*
 * Runs a scheduled trial check for users who are not premium. After skipping the first run and any
 * run with a foreground process, it connects a BillingManager, and once onComplete finds a
 * subscription it queries purchases. With no purchases it shows a notice leading to the trial
 * guide; with some it cancels the trial check jobs. Failures go through handleRetry, which for job
 * id 1 moves to a daily check and for other ids uses JobScheduler reschedules, counting them in
 * the induction preferences.
 */
package com.taltero.mobile.core.induction;

import app.purchase.BillingManager;
import app.purchase.PurchaseCallback;
import app.schedule.TrialCheckScheduler;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.tutorial.TutorialTopActivity;
import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;
import analytics2.EventHolder;

import java.util.List;

public class TrialCheckJobService extends JobService implements PurchaseCallback {

    /**
     * Set first in onStartJob so that every finish path, including the premium shortcut, can use
     * it.
     */
    JobParameters jobParams;
    BillingManager purchaseClient;
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the service.
     */
    private final Handler handler = new Handler();
    public final static ComponentName serviceName = new ComponentName("com.welralin.atokmobile2.pv.service", TrialCheckJobService.class.getCanonicalName());

    @Override
    public void onComplete() {

        // Without a subscription the run counts as a failure and takes the retry path.
        if (purchaseClient.isSubscribed()) {
            checkTrialEligibility();
        }
        else {
            handleRetry(true);
        }
    }

    public void checkTrialEligibility() {

        purchaseClient.queryPurchases(new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {

                    // Response code 0 with a list counts as success; any other outcome retries.
                    if (billingResult.getResponseCode() == 0 && purchases != null) {

                        // An empty list triggers the trial guide notice with notification id 14.
                        if (purchases.size() == 0) {
                            // Notify the user with a guide to the trial
                            Intent intent = new Intent(TrialCheckJobService.this, TutorialTopActivity.class);
                            intent.putExtra("route", "notice_trial_guide");
                            intent.putExtra("open_trial_guide", true);

                            NotificationHelper.showExpandableActivityNotification(
                                    14,
                                    getString(R.string.application_name),
                                    getString(R.string.not_available_title),
                                    getString(R.string.trial_induction_msg),
                                    TrialCheckJobService.this,
                                    intent,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                                    false);

                            Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.SHOW_NOTICE_TRIAL_GUIDE));

                            // Job 2 records that the notice was shown and cancels the trial jobs;
                            // handleRetry(false) below still runs for every id, so job 1 moves to
                            // the daily check.
                            if (jobParams.getJobId() == 2) {
                                TrialCheckScheduler.markTrialNotificationShown(TrialCheckJobService.this);
                                cleanupAndFinish();
                            }

                            handleRetry(false);
                        }
                        else {
                            // Existing purchases end all trial checks without retry.
                            cleanupAndFinish();
                        }
                    }
                    else {
                        handleRetry(true);
                    }
                }
            }
        );
    }

    /**
     * Kept under pref_trial_retry, apart from the purchase retry counter, and reads 0 when never
     * written.
     */
    private int getTrialRetryCount()
    {
        SharedPreferences pref = getSharedPreferences(getString(R.string.prefname_induction), Context.MODE_PRIVATE);

        return pref.getInt(getString(R.string.pref_trial_retry), 0);
    }

    private void setRetryCount(int retryCount) {
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.prefname_induction),
                Context.MODE_PRIVATE).edit();

        editor.putInt(getString(R.string.pref_trial_retry), retryCount);
        editor.apply();
    }

    private void cleanupAndFinish() {
        TrialCheckScheduler.cancelTrialCheckJobs(this);
        super.jobFinished(jobParams, false);
    }

    /**
     * Job 1 never reschedules itself: a failure raises the counter, and a failure that finds it at
     * 3 schedules the daily trial check and resets it. Other ids reschedule through
     * jobFinished(true) while the counter goes 0 to 3, then reset and stop.
     */
    private void handleRetry(boolean retry) {
        if (jobParams.getJobId() == 1) {
            int retryCount = getTrialRetryCount();

            if (retry) {
                if (retryCount < 3) {
                    setRetryCount(++retryCount);
                }
                else {
                    TrialCheckScheduler.scheduleDailyTrialCheck(this);
                    setRetryCount(0);
                }
            } else {
                // Starts daily check
                TrialCheckScheduler.scheduleDailyTrialCheck(this);
                setRetryCount(0);
            }

            super.jobFinished(jobParams, false);
        }
        else {
            if (retry) {
                int retryCount = getTrialRetryCount();

                if (retryCount < 3) {
                    setRetryCount(++retryCount);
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

        jobParams = params;

        LicenseManager manager = LicenseManager.getInstance(getApplicationContext());

        // Premium users get no trial check; all trial check jobs are cancelled and this run ends.
        if (manager.isPremium()) {
            cleanupAndFinish();
            return false;
        }

        // The first run only sets the flag and ends, so checks begin on the next run.
        if (!isTrialFirstJob(this)) {
            setTrialFirstJob(this, true);
            return false;
        }

        // A run while any process is in the foreground counts as a failure.
        if (isAppInForeground(this)) {
            handleRetry(true);
            return true;
        }

        purchaseClient = new BillingManager(getApplicationContext(), this);
        // Returning true keeps the job open while billing connects; a later finish path calls
        // jobFinished.
        purchaseClient.startConnection(handler);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells JobScheduler not to reschedule a run that the system stops early.
        return false;
    }

    private boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo p : ps) {
            if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stays false until the first onStartJob sets it.
     */
    public static boolean isTrialFirstJob(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.prefname_induction), Context.MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.pref_trial_first_job), false);
    }

    public static void setTrialFirstJob(Context context, boolean isFistJob) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.prefname_induction),
                Context.MODE_PRIVATE).edit();

        editor.putBoolean(context.getString(R.string.pref_trial_first_job), isFistJob);
        editor.apply();
    }
}
