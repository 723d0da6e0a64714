/*
 * Checks that bringing up the keyboard schedules the periodic sync job. TypingTest starts the
 * input method for this package, and the After method stops it so that no keyboard carries over to
 * the next test. The Config qualifiers fix a Japanese locale and a portrait phone-sized screen at
 * xxhdpi, and native graphics mode lets the input view draw.
 */
package com.taltero.mobile.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.welralin.atokmobile2.pv.service.TypingTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-rJP-w360dp-h640dp-port-xxhdpi")
public class SyncSchedulerTest {
    private final TypingTest keyboard = new TypingTest();

    @After
    public void stop() {
        keyboard.stop();
    }

    @Test
    public void showingTheKeyboardSchedulesThePeriodicSyncJob() throws Exception {
        keyboard.start(TypingTest.OWN_PACKAGE);

        // The scheduler as the input method's own context hands it out.
        JobScheduler scheduler = (JobScheduler) keyboard.inputView.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Id 0 holds the periodic job. If nothing was scheduled, getPendingJob returns null and
        // the next line fails with a NullPointerException.
        JobInfo job = scheduler.getPendingJob(0);
        // The periodic job targets the job service that decides whether a sync runs, not the sync
        // service itself.
        assertEquals(AtokSyncInvokeJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
    }
}
