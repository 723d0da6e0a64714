/*
 * Schedules, cancels and gates the background sync. Where SystemUtils.supportsMultiWindow() is
 * true, it uses a persisted JobScheduler job with id 0 that targets AtokSyncInvokeJobService.
 * Elsewhere it uses a one-shot RTC_WAKEUP alarm that broadcasts to AtokSyncInvokeReceiver through
 * a request-code-0 PendingIntent. cancelSyncJob removes whichever of the two applies, and
 * scheduleAlarm calls it first, so at most one alarm is outstanding. isIntervalElapsed is the time
 * gate shared with the checker.
 */
package com.taltero.mobile.core.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import syncstate.SyncJobState;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.SharedDictionary;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;

public abstract class SyncScheduler {

    static void cancelSyncJob(Context context) {
        if (SystemUtils.supportsMultiWindow()) {
            JobScheduler scheduler = getJobScheduler(context);
            // Scans the pending jobs so that cancel is issued only when a job with id 0 exists.
            for (JobInfo info : scheduler.getAllPendingJobs()) {
                if (info.getId() == 0) {
                    scheduler.cancel(0);
                }
            }
        } else {
            PendingIntent pending = getSyncPendingIntent(context);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.cancel(pending);
            // The PendingIntent itself is cancelled as well as the alarm, so the next
            // getSyncPendingIntent call creates a fresh one.
            pending.cancel();
        }
    }

    static void resetSync(Context context, boolean reloadDic) {
        cancelSyncJob(context);
        SyncPreferences.clearSyncState();

        if (reloadDic) {
            SharedDictionary dic = AtokEngine.getDictionary(context);
            dic.reload();
            // The stored word count is set to zero only when the reloaded dictionary reports a
            // zero entry count.
            if (dic.isCountZero(dic.getEntryCount())) {
                SyncPreferences.setWordCount(0);
            }
        }
    }

    private static PendingIntent getSyncPendingIntent(Context context) {
        Intent syncIntent = new Intent(context.getApplicationContext(), AtokSyncInvokeReceiver.class);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, syncIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static JobScheduler getJobScheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static boolean hasPendingSyncJob(JobScheduler scheduler) {
        boolean contains = false;
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (info.getId() == 0) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    static boolean isIntervalElapsed(boolean sinceLastSuccess) {
        // The stored interval is multiplied by 1000 for comparison with millisecond timestamps.
        // For example, 3600 becomes 3,600,000 ms, so a last time 30 minutes ago (1,800,000 ms) has
        // not yet elapsed.
        long interval = SyncPreferences.getSyncInterval() * 1000;
        // true reads getLastSyncDate; false reads getLastSyncCompleteDate.
        long last = sinceLastSuccess ? SyncPreferences.getLastSyncDate() : SyncPreferences.getLastSyncCompleteDate();
        long now = System.currentTimeMillis();

        long syncIntervalFromLastSync = now - last;
        return syncIntervalFromLastSync >= interval;
    }

    private static void scheduleAlarm(Context context, long interval) {
        cancelSyncJob(context);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, getSyncPendingIntent(context));
    }

    static void scheduleAlarmIfNeeded(Context context) {
        if (SystemUtils.supportsMultiWindow()) {
            return;
        }

        long interval = 30 * 60 * 1000L;
        scheduleAlarm(context, interval);
    }

    public static void scheduleSync(Context context) {
        if (SystemUtils.supportsMultiWindow()) {
            JobScheduler scheduler = getJobScheduler(context);
            // An existing job with id 0 is left as it is, so repeated calls do not reset its
            // period or backoff.
            if (hasPendingSyncJob(scheduler)) {
                return;
            }

            JobInfo jobInfo = new JobInfo.Builder(0,
                    AtokSyncInvokeJobService.COMPONENT)
                    .setBackoffCriteria(30 * 60 * 1000L, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setPeriodic(3 * 60 * 60 * 1000L)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();

            scheduler.schedule(jobInfo);

        } else {
            long interval = 3 * 60 * 60 * 1000L;

            // Example: if the last complete sync was 4 hours ago, that time plus 3 hours is still
            // before now, so the alarm fires in 30 minutes instead of 3 hours.
            if (SyncPreferences.getLastSyncCompleteDate() + interval < System.currentTimeMillis()) {
                interval = 30 * 60 * 1000L;
            }

            scheduleAlarm(context, interval);
        }
    }

    public static void syncOnInputView(Context context) {
        if (SystemUtils.isTabletUiAllowed()
                && SyncPreferences.getJobState() == SyncJobState.SYNC_ON_INPUT_VIEW && isIntervalElapsed(true)) {
            // The job is cancelled here because scheduleSync below does nothing while a job with
            // id 0 is pending. Cancelling it lets scheduleSync build a fresh one.
            SyncPreferences.setJobState(SyncJobState.USE_INTERVAL_SINCE_LAST_SUCCESS);
            cancelSyncJob(context);
        }

        scheduleSync(context);
    }
}
