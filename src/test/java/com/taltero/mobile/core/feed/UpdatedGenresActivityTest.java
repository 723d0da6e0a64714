/*
 * Checks the flow from the "received" notification to the updated genres screen and back to the
 * stored settings. The test builds one update batch with the editor, then writes the rows that
 * link genre g1 and a word to that batch straight into feed.db with SQL. Next it posts
 * notification 3 and opens the activity from the intent that notification carries. Once the list
 * has loaded, the test unchecks the notify box and pauses, so the activity must write that box to
 * FeedPrefs.
 */
package com.taltero.mobile.core.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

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
import app.express.FeedPrefs;

@RunWith(RobolectricTestRunner.class)
public class UpdatedGenresActivityTest {

    @After
    public void dropSingletons() throws Exception {
        new com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest().dropSingletons();
    }

    @Test
    public void receivedNoticeOpensTheLastBatchAndTheNotifyBoxIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs the teardown at the start as well, so state left by an earlier test does not leak
        // into the database written here.
        dropSingletons();
        FeedDatabase.Editor editor = FeedDatabase.getInstance(app).openEditor();
        // insertUpdate returns the batch number; the rows below are tagged with it, so the screen
        // can find them as the last batch.
        long num = editor.insertUpdate(1700000000000L);
        editor.insertContent(new ContentRecord("g1", 1, "g1.xml", "Sports", true));
        editor.commit();
        editor.close();
        // the batch's rows as the receive stores them
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("feed.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO received_contents(uid, last_updated_num) VALUES(?, ?)", new Object[] { "g1", num });
        db.execSQL("INSERT INTO words(word, reading, hinshi, comment, last_updated_num, can_display_user, contents_uid) VALUES(?, ?, ?, ?, ?, ?, ?)",
                new Object[] { "きょうと", "京都", 1, "", num, 1, "g1" });
        // Closes the direct connection before the service and activity read the database.
        db.close();
        com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest.bindable(KeywordExpressService.class);

        FeedNotifier.showReceivedNotification(app);
        Notification notice = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        // The activity is started from the intent saved in the notification, so the test covers
        // what tapping the notice would open.
        Intent opened = Shadows.shadowOf(notice.contentIntent).getSavedIntent();
        ActivityController<UpdatedGenresActivity> controller = Robolectric.buildActivity(UpdatedGenresActivity.class, opened).setup();
        UpdatedGenresActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.list);
        // Polls up to 1000 times with 10 ms sleeps, about 10 s, idling the main looper each time
        // so the background load can fill the list.
        for (int i = 0; i < 1000 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, list.getAdapter().getCount());
        // The title comes from g1's content record, "Sports", so the list joins the batch's rows
        // back to the stored genre.
        assertEquals("Sports", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.genreTitle)).getText().toString());

        ((CheckBox) activity.findViewById(R.id.showUpdateResult)).setChecked(false);
        // Pausing is what must save the unchecked box, turning notify-on-receive off.
        controller.pause();
        assertFalse(FeedPrefs.getInstance(app).isNotifyOnReceive());
    }
}
