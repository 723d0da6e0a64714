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

import app.schedule.PurchaseCheckScheduler;

import com.taltero.mobile.core.lma.LicenseManager;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** The purchase check, scheduled as the app's screens schedule it, run in the background where no store answers. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckJobServiceTest {

    @Test
    public void withoutTheStoreTheCheckCountsAFailedAttempt() throws Exception {
        ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
        Context app = RuntimeEnvironment.getApplication();
        PurchaseCheckScheduler.rescheduleAll(app);
        // Not premium: the hourly job.
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(4, jobs.get(0).getId());
        assertEquals(PurchaseCheckJobService.class.getName(), jobs.get(0).getService().getClassName());

        PurchaseCheckJobService service = Robolectric.setupService(PurchaseCheckJobService.class);
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        JobParameters params = new JobParameters(null, null, 4, null, null, null, 0, false, false, false, null, null, null);
        // The first run only marks itself; the next one connects to billing.
        assertFalse(service.onStartJob(params));
        assertTrue(service.onStartJob(params));
        for (int i = 0; i < 1200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(1, app.getSharedPreferences(app.getString(R.string.prefname_induction), Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.pref_purchase_retry), 0));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
