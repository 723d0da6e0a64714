/*
 * Checks recommended-genre notifications end to end. Checking the settings switch enqueues unique
 * work named recommended_genre. The worker is then run directly twice. With nothing merged it
 * succeeds and posts no notification 18. After the engine merges genre 5's dictionary,
 * notification 18 names genre5 and opens GenreSelectionActivity.
 */
package com.taltero.mobile.core.mivitia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CompoundButton;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.taltero.mobile.core.AtokEngine;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendGenreWorkerTest {
    private GenreFixture fixture;

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    /**
     * Builds WorkerParameters by hand and calls doWork on the test thread; Runnable::run runs any
     * task inline, and this bypasses WorkManager, so the enqueued work itself is not what runs.
     */
    private ListenableWorker.Result runWorker() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        return new RecommendGenreWorker(fixture.context, params).doWork();
    }

    @Test
    public void turningOnEnqueuesTheWorkWhichPostsOnlyWhatTheEngineRecommends() throws Exception {
        fixture = new GenreFixture(5);
        MiviTiaSettingsActivity settings = Robolectric.buildActivity(MiviTiaSettingsActivity.class).setup().get();
        ((CompoundButton) settings.findViewById(R.id.enableSwitch)).setChecked(true);
        // WorkManager is available because the fixture ran the startup provider that initialises
        // it.
        List<WorkInfo> work = WorkManager.getInstance(fixture.context).getWorkInfosForUniqueWork("recommended_genre").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        NotificationManager notifications = fixture.context.getSystemService(NotificationManager.class);

        // With nothing merged there is nothing to recommend: success, but no notification.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertNull(shadowOf(notifications).getNotification(18));

        // The engine recommends what it has merged: genre 5.
        AtokEngine.getInstance().mergeGenreDicEngine(new File(fixture.root, "g/5/5.dic").getPath(), false);
        // The same worker now finds genre 5 merged and posts its notification.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        Notification notification = shadowOf(notifications).getNotification(18);
        assertEquals(fixture.context.getString(R.string.mivitia_recommended_genre_message, "genre5"),
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The saved intent behind the notification's content intent shows where a tap leads.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GenreSelectionActivity.class.getName(), intent.getComponent().getClassName());
    }
}
