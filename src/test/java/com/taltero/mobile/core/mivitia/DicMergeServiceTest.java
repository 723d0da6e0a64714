/*
 * Runs DicMergeService through a pause and a resume, using GenreFixture for the context, a server
 * that records request paths, the merged() list and the waitFor poll. Three genres are selected,
 * the service gets "start" and then "pause", and the test waits for the suspended text on
 * notification 16. The saved intent of that notification's contentIntent goes through
 * DicMergeBroadcastReceiver, and the service intent it starts is run on a new service instance
 * until the finished text appears. The end checks are all three merged, no more .zip downloads and
 * the genre dictionary being up to date. tearDown stops the server, so fixture must be assigned in
 * the test.
 */
package com.taltero.mobile.core.mivitia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.taltero.mobile.core.mivitia.GenreFixture.merged;
import static com.taltero.mobile.core.mivitia.GenreFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DicMergeServiceTest {
    private GenreFixture fixture;

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    @Test
    public void pauseThenResumeContinuesWhereItStopped() throws Exception {
        // The genre ids given to the fixture match the three that are selected next.
        fixture = new GenreFixture(1, 2, 3);
        GenreManager.getInstance(fixture.context).selectGenres(Arrays.asList(1, 2, 3));
        NotificationManager notifications = fixture.context.getSystemService(NotificationManager.class);
        DicMergeService service = Robolectric.buildService(DicMergeService.class, new Intent("start")).create().startCommand(0, 1).get();
        // Pause is delivered as a second start command, with start id 2, to the same instance.
        service.onStartCommand(new Intent("pause"), 0, 2);
        String suspended = fixture.context.getString(R.string.mivitia_merge_suspend_notify);
        waitFor(() -> hasText(shadowOf(notifications).getNotification(16), suspended));
        int mergedBeforeResume = merged().size();
        // At the pause, fewer than three genres are merged, so the resume has work left to do.
        assertTrue(mergedBeforeResume < 3);
        long downloads = fixture.server.getRequests().stream().filter(p -> p.endsWith(".zip")).count();
        // All three .zip files were already requested before the pause.
        assertEquals(3, downloads);

        // The notification's button reaches the receiver, which hands "resume" to the service.
        Intent resume = shadowOf(shadowOf(notifications).getNotification(16).contentIntent).getSavedIntent();
        new DicMergeBroadcastReceiver().onReceive(fixture.context, resume);
        Intent started = shadowOf(fixture.context).getNextStartedService();
        assertEquals("resume", started.getAction());
        // A new service instance takes the resume with start id 3.
        Robolectric.buildService(DicMergeService.class, started).create().startCommand(0, 3);
        String finished = fixture.context.getString(R.string.mivitia_merge_finish_notify);
        waitFor(() -> hasText(shadowOf(notifications).getNotification(16), finished));

        assertEquals(3, merged().size());
        // The .zip count is unchanged, so the resume requests no file a second time.
        assertEquals(downloads, fixture.server.getRequests().stream().filter(p -> p.endsWith(".zip")).count());
        assertTrue(GenreManager.isGenreDicLatest(fixture.context));
    }

    /**
     * A missing notification gives false; String.valueOf turns a missing text into "null", so it
     * never matches the expected string.
     */
    private static boolean hasText(Notification notification, String text) {
        return notification != null && text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
