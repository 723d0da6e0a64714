/*
 * Schedules the trial check that TrialCheckJobService runs through Android's JobScheduler, and
 * keeps a SharedPreferences flag recording that the trial notification was shown. Once
 * markTrialNotificationShown sets that flag, scheduleTrialCheck stops scheduling the hourly job,
 * while scheduleDailyTrialCheck ignores the flag. Both schedule methods cancel pending jobs whose
 * IDs pass ModeChecks.isGroupOne before they register one persisted periodic job that needs any
 * network.
 */
package app.schedule;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import com.taltero.mobile.core.common.ModeChecks;
import com.taltero.mobile.core.induction.TrialCheckJobService;
import com.welralin.atokmobile2.pv.service.R;

public abstract class TrialCheckScheduler {
    /**
     * Cancels each pending job whose ID passes ModeChecks.isGroupOne; all other jobs stay
     * scheduled.
     */
    public static void cancelTrialCheckJobs(Context ctxt) {
        JobScheduler sched = TrialCheckScheduler.getJobScheduler(ctxt);
        Iterator<JobInfo> iter = sched.getAllPendingJobs().iterator();
        while(true) {
            if(!iter.hasNext()) {
                break;
            }

            JobInfo info = iter.next();
            int jobid = info.getId();
            if(ModeChecks.isGroupOne(jobid)) {
                sched.cancel(jobid);
            }
        }
    }

    private static JobScheduler getJobScheduler(Context ctxt) {
        return (JobScheduler)ctxt.getSystemService("jobscheduler");
    }

    public static boolean hasPendingTrialCheckJob(Context ctxt) {
        boolean has = false;
        JobScheduler sched = TrialCheckScheduler.getJobScheduler(ctxt);
        Iterator<JobInfo> iter = sched.getAllPendingJobs().iterator();
        while(true) {
            if(iter.hasNext()) {
                JobInfo info = iter.next();
                int jobid = info.getId();
                // Any match sets the result; the scan continues to the end either way.
                if(ModeChecks.isGroupOne(jobid)) {
                    has = true;
                }
            }
            else {
                break;
            }
        }

        return has;
    }

    public static boolean hasShownTrialNotification(Context ctxt) {
        // Mode 0 is Context.MODE_PRIVATE; a missing key reads as false, so a fresh install counts
        // as not yet notified.
        return ctxt.getSharedPreferences(ctxt.getString(R.string.prefname_induction), 0).getBoolean(ctxt.getString(R.string.pref_trial_showed_notification), false);
    }

    public static void scheduleTrialCheck(Context context) {
        // Once the notification has been shown, this does nothing and leaves existing jobs
        // untouched.
        if(!TrialCheckScheduler.hasShownTrialNotification(context)) {
            if(TrialCheckScheduler.hasPendingTrialCheckJob(context)) {
                TrialCheckScheduler.cancelTrialCheckJobs(context);
            }

            TrialCheckJobService.setTrialFirstJob(context, false);
            // Hourly: 60 * 60 * 1000 = 3,600,000 ms under ID 1.
            TrialCheckScheduler.getJobScheduler(context).schedule(new JobInfo.Builder(1, TrialCheckJobService.serviceName).setPeriodic(60 * 60 * 1000).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        }
    }

    public static void scheduleDailyTrialCheck(Context context) {
        if(TrialCheckScheduler.hasPendingTrialCheckJob(context)) {
            TrialCheckScheduler.cancelTrialCheckJobs(context);
        }

        TrialCheckJobService.setTrialFirstJob(context, false);
        // Daily (86,400,000 ms) under ID 2, with linear backoff (policy 0) starting at 3,600,000
        // ms.
        TrialCheckScheduler.getJobScheduler(context).schedule(new JobInfo.Builder(2, TrialCheckJobService.serviceName).setBackoffCriteria(60 * 60 * 1000, 0).setPeriodic(24 * 60 * 60 * 1000).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    public static void markTrialNotificationShown(Context ctxt) {
        SharedPreferences prefs = ctxt.getSharedPreferences(ctxt.getString(R.string.prefname_induction), 0);
        SharedPreferences.Editor et = prefs.edit();
        et.putBoolean(ctxt.getString(R.string.pref_trial_showed_notification), true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following hasShownTrialNotification already returns true.
        et.apply();
    }
}
