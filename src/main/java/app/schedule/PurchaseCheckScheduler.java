/*
 * Schedules the periodic purchase check that PurchaseCheckJobService runs through Android's
 * JobScheduler. schedulePurchaseCheck chooses the interval from the purchase history and the
 * license state. Each schedule method cancels pending jobs whose IDs pass ModeChecks.isGroupThree,
 * clears the service's first-job flag, then registers one persisted periodic job that needs any
 * network.
 */
package app.schedule;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.Iterator;

import com.taltero.mobile.core.common.ModeChecks;
import com.taltero.mobile.core.induction.PurchaseCheckJobService;
import com.taltero.mobile.core.lma.LicenseManager;

public abstract class PurchaseCheckScheduler {
    /**
     * Cancels each pending job whose ID passes ModeChecks.isGroupThree; other jobs are left alone,
     * and an empty pending list does nothing.
     */
    public static void cancelPurchaseCheckJobs(Context ctxt) {
        JobScheduler sched = PurchaseCheckScheduler.getJobScheduler(ctxt);
        Iterator<JobInfo> iter = sched.getAllPendingJobs().iterator();
        while(true) {
            if(!iter.hasNext()) {
                break;
            }

            JobInfo info = iter.next();
            int jobid = info.getId();
            if(ModeChecks.isGroupThree(jobid)) {
                sched.cancel(jobid);
            }
        }
    }

    private static JobScheduler getJobScheduler(Context ctxt) {
        return (JobScheduler)ctxt.getSystemService("jobscheduler");
    }

    /**
     * True when any pending job ID passes ModeChecks.isGroupThree; the scan continues past a
     * match, so the order of the jobs does not matter.
     */
    public static boolean hasPendingPurchaseCheckJob(Context ctxt) {
        boolean has = false;
        JobScheduler sched = PurchaseCheckScheduler.getJobScheduler(ctxt);
        Iterator<JobInfo> iter = sched.getAllPendingJobs().iterator();
        while(true) {
            if(iter.hasNext()) {
                JobInfo info = iter.next();
                int jobid = info.getId();
                if(ModeChecks.isGroupThree(jobid)) {
                    has = true;
                }
            }
            else {
                break;
            }
        }

        return has;
    }

    public static void scheduleTwoDayCheck(Context context) {
        if(PurchaseCheckScheduler.hasPendingPurchaseCheckJob(context)) {
            PurchaseCheckScheduler.cancelPurchaseCheckJobs(context);
        }

        PurchaseCheckJobService.setPurchaseFirstJob(context, false);
        // 2 * 24 * 3600 * 1000 = 172,800,000 ms fits in int before it widens to long; scheduling
        // ID 3 again replaces any job already under that ID.
        PurchaseCheckScheduler.getJobScheduler(context).schedule(new JobInfo.Builder(3, PurchaseCheckJobService.serviceName).setPeriodic(2 * 24 * 3600 * 1000).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    public static void rescheduleAll(Context ctxt) {
        // Resets the stored purchase flags before delegating, so schedulePurchaseCheck picks an
        // interval afresh.
        PurchaseCheckJobService.setPurchaseHistoryChecked(ctxt, false);
        PurchaseCheckJobService.setPurchaseHistoryExists(ctxt, true);
        PurchaseCheckScheduler.schedulePurchaseCheck(ctxt);
    }

    public static void scheduleHourlyCheck(Context context) {
        if(PurchaseCheckScheduler.hasPendingPurchaseCheckJob(context)) {
            PurchaseCheckScheduler.cancelPurchaseCheckJobs(context);
        }

        PurchaseCheckJobService.setPurchaseFirstJob(context, false);
        // 60 * 60 * 1000 = 3,600,000 ms, one hour, under ID 4.
        PurchaseCheckScheduler.getJobScheduler(context).schedule(new JobInfo.Builder(4, PurchaseCheckJobService.serviceName).setPeriodic(60 * 60 * 1000).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    public static void scheduleDailyCheck(Context context) {
        if(PurchaseCheckScheduler.hasPendingPurchaseCheckJob(context)) {
            PurchaseCheckScheduler.cancelPurchaseCheckJobs(context);
        }

        PurchaseCheckJobService.setPurchaseFirstJob(context, false);
        // Runs every 86,400,000 ms under ID 5; a failed run retries from a 3,600,000 ms initial
        // backoff, and 0 is JobInfo.BACKOFF_POLICY_LINEAR.
        PurchaseCheckScheduler.getJobScheduler(context).schedule(new JobInfo.Builder(5, PurchaseCheckJobService.serviceName).setBackoffCriteria(60 * 60 * 1000, 0).setPeriodic(24 * 60 * 60 * 1000).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    public static void schedulePurchaseCheck(Context context) {
        // Without purchase history it returns before cancelling anything, so a job that is already
        // pending stays as it is.
        boolean has = PurchaseCheckJobService.hasPurchaseHistory(context);
        if(!has) {
            return;
        }
        boolean premium = LicenseManager.getInstance(context).isPremium();
        // Premium gets the two-day job (ID 3) and everyone else the hourly one (ID 4); the daily
        // job is never chosen here.
        if(premium) {
            PurchaseCheckScheduler.scheduleTwoDayCheck(context);
        }
        else {
            PurchaseCheckScheduler.scheduleHourlyCheck(context);
        }
    }
}
