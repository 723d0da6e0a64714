/*
 * Checks the genre list screen in its filtered mode against a local stub feed server. Three genres
 * are staged so that each status appears once: g0 is only in the local database, g1 is both local
 * and on the server, and g2 is only on the server. The activity loads the comparison in the
 * background, and the test polls the main looper until rows appear. After it unchecks the one row
 * shown, pausing saves the change through the service's worker. A second task on that worker is
 * then awaited before the database is read.
 */
package com.taltero.mobile.core.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.View;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.express.ContentRecord;
import app.express.FeedDatabase;
import feeddata.GenreItem;
import stubs.feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class GenresSettingsActivityTest {

    /**
     * Stub feed server shared by the test and teardown; it is started inside the test and stopped
     * in stop().
     */
    private final FeedServer server = new FeedServer();

    @After
    public void stop() throws Exception {
        // Stops the server before the shared teardown, so a failed test does not leave it running.
        server.stop();
        new com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest().dropSingletons();
    }

    @Test
    public void filterShowsOnlyUpdatedGenresAndUncheckingIsSavedOnPause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears state an earlier test may have left behind before this one writes to the feed
        // database.
        new com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest().dropSingletons();
        server.start();
        server.addGenre("g1", "Sports", "2026121700");
        server.addGenre("g2", "Music", "2026121700");
        // Points the feed_server preference at the stub, so the genre list is fetched from it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("feed_server", server.getHost()).commit();
        FeedDatabase.Editor editor = FeedDatabase.getInstance(app).openEditor();
        editor.insertContent(new ContentRecord("g0", 1, "g0.xml", "Old", true));   // no longer offered: END
        editor.insertContent(new ContentRecord("g1", 1, "g1.xml", "Sports", true)); // offered newer: UP
        editor.commit();
        editor.close();                                                             // g2 offered only: NEW

        KeywordExpressService service = Robolectric.setupService(KeywordExpressService.class);
        Intent bind = new Intent(app, KeywordExpressService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, KeywordExpressService.class), service.onBind(bind));

        // With filter 2, only rows whose status is 2 are expected, so only g1 of the three staged
        // genres should be listed.
        ActivityController<GenresSettingsActivity> c = Robolectric.buildActivity(GenresSettingsActivity.class,
                new Intent(app, GenresSettingsActivity.class).putExtra("filter", 2)).setup();
        ListView list = c.get().findViewById(R.id.genresList);
        ListAdapter adapter = list.getAdapter();
        int headers = list.getHeaderViewsCount();
        // Polls up to 500 times with 10 ms sleeps, about 5 s, until a row beyond the header views
        // appears. Each pass idles the main looper, so the result posted by the background load
        // can reach the adapter.
        for (int i = 0; i < 500 && adapter.getCount() == headers; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Row counts subtract the header views, because the adapter's count includes them.
        assertEquals(1, adapter.getCount() - headers);
        GenreItem item = (GenreItem) adapter.getItem(headers);
        assertEquals("g1", item.id);
        assertEquals(2, item.status);

        // Builds the row view for g1, so its checkbox can be unchecked the way a user would.
        View row = adapter.getView(headers, null, list);
        ((CheckBox) row.findViewById(R.id.genreCheck)).setChecked(false);
        // Pausing the activity is what queues the save of the unchecked state.
        c.pause();
        // the save runs on the service's single worker; a later task there waits for it
        service.submitGetKeywordInfo("g1", 0, new app.express.HandlerCallback() {
            @Override
            public android.os.Handler getHandler() {
                // A handler on the main looper; deliver ignores the message, because only the
                // completion of the future matters here.
                return new android.os.Handler(android.os.Looper.getMainLooper());
            }

            @Override
            public void deliver(Object message) {
            }
        }).get();
        // Reads g1 back from the database to confirm that the unchecked box reached storage as
        // disabled.
        boolean enabled = ((ContentRecord) FeedDatabase.getInstance(app).loadAllContents().get("g1")).isEnabled();
        assertFalse(enabled);
    }
}
