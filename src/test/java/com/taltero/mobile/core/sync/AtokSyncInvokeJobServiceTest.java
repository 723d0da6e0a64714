/*
 * Tests the job service that the periodic sync job runs, using Robolectric. Setup stores a
 * signed-in account with sync enabled and makes this package's keyboard the default input method.
 * It also empties JobIntentService's static enqueuer map and schedules the periodic job, so each
 * test starts with exactly one pending job. Each test then calls onStartJob directly and reads the
 * outcome from the shadow service and the app's JobScheduler.
 */
package com.taltero.mobile.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.provider.Settings;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile2.pv.service.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtokSyncInvokeJobServiceTest {
    private Context context;
    private JobScheduler scheduler;

    @Before
    public void signedInWithAutoSyncScheduled() throws Exception {
        context = BaseAtok.getInstance();
        SyncPreferences.reset();
        context.getSharedPreferences("sync_state", Context.MODE_PRIVATE).edit()
                .putString("account_name", "taro").commit();
        SyncPreferences.enableSync();
        // This setting is part of the signed-in state that both tests start from: the default
        // input method names a component in this package.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                context.getPackageName() + "/.Atok");
        scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // JobIntentService keeps the job scheduler of the app it first enqueued for; each test has its own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // Scheduling here gives the first test a job to remove; the count of 1 shows that no sync
        // run was enqueued yet.
        SyncScheduler.scheduleSync(context);
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void withAutoSyncOffTheChecksSkipTheSyncAndRemoveTheJob() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_sync_auto), false).commit();

        // The service is created but never bound by a real scheduler, so onStartJob is called
        // directly with null parameters.
        AtokSyncInvokeJobService service = Robolectric.buildService(AtokSyncInvokeJobService.class).create().get();
        service.onStartJob(null);

        assertTrue(shadowOf(service).getIsJobFinished());
        // A skipped run finishes without asking the scheduler to retry it.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // Neither the periodic job nor a sync run (job 1000) is left.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void withAutoSyncOnTheJobStartsTheSyncService() {
        // The auto-sync preference is not written here, so this test runs with the value setup
        // leaves, unlike the test above that writes false.
        AtokSyncInvokeJobService service = Robolectric.buildService(AtokSyncInvokeJobService.class).create().get();
        service.onStartJob(null);

        assertTrue(shadowOf(service).getIsJobFinished());
        // The sync run is a separate job with id 1000, whose target is the sync intent service
        // rather than this job service.
        assertEquals(AtokSyncIntentService.class.getName(),
                scheduler.getPendingJob(1000).getService().getClassName());
    }
}
