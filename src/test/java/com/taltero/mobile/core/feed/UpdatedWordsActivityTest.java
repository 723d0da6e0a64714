/*
 * Checks the screen that lists the words a given update batch stored for genre g1. One test writes
 * the word row with SQL, and the other goes through the editor's insertWord by reflection. Both
 * then open the screen through showWords, which binds the service in-process and waits for the
 * list to fill. Each test expects a single row, with the same adapter item in both.
 */
package com.taltero.mobile.core.feed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import org.robolectric.shadows.ShadowLooper;

import app.express.FeedDatabase;

@RunWith(RobolectricTestRunner.class)
public class UpdatedWordsActivityTest {

    @After
    public void dropSingletons() throws Exception {
        new com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest().dropSingletons();
    }

    @Test
    public void listsTheWordsStoredForAGenre() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dropSingletons(); // background work of an earlier test may have left them
        FeedDatabase.Editor editor = FeedDatabase.getInstance(app).openEditor();
        // The batch number returned here tags the word row and is passed to the screen as
        // EXTRA_UPDATE_NUM.
        long num = editor.insertUpdate(1700000000000L);
        editor.commit();
        editor.close();
        // a word row as the receive stores it (columns as insertWord binds them)
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("feed.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Values follow the column list: "きょうと" goes to word, "京都" to reading, 1 to hinshi and
        // can_display_user, and num to last_updated_num.
        db.execSQL("INSERT INTO words(word, reading, hinshi, comment, last_updated_num, can_display_user, contents_uid) VALUES(?, ?, ?, ?, ?, ?, ?)",
                new Object[] { "きょうと", "京都", 1, "", num, 1, "g1" });
        db.close();

        ListView list = showWords(app, num);
        assertEquals(1, list.getAdapter().getCount());
        // The adapter item is the value stored in reading ("京都"), while the row's Text view shows
        // the word column ("きょうと").
        assertEquals("京都", list.getAdapter().getItem(0));
        assertEquals("きょうと", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.Text)).getText().toString());
    }

    @Test
    public void listsAVisibleWordStoredByTheReceive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dropSingletons();
        FeedDatabase.Editor editor = FeedDatabase.getInstance(app).openEditor();
        long num = editor.insertUpdate(1700000000000L);
        // DictionaryEntry and its five-argument constructor are reached by reflection, and
        // setAccessible lets the test call that constructor.
        Class<?> entryClass = Class.forName("app.express.DictionaryEntry");
        java.lang.reflect.Constructor<?> newEntry = entryClass.getDeclaredConstructor(String.class, String.class, String.class, int.class, boolean.class);
        newEntry.setAccessible(true);
        // insertWord takes the reflected entry class as its second parameter, so it is looked up
        // by Class objects and invoked on the open editor.
        FeedDatabase.Editor.class.getMethod("insertWord", String.class, entryClass, long.class)
                .invoke(editor, "g1", newEntry.newInstance("きょうと", "京都", "", 1, false), num);
        editor.commit();
        editor.close();

        ListView list = showWords(app, num);
        assertEquals(1, list.getAdapter().getCount());
        // The item matches the one from the SQL path, so the words insertWord stores are the ones
        // the screen shows.
        assertEquals("京都", list.getAdapter().getItem(0));
    }

    /** Opens the words of genre g1 in update num, bound to the service, and waits for the list. */
    private static ListView showWords(Application app, long num) throws InterruptedException {
        // Sets up the service and registers its binder for the intent, so the activity's bind
        // connects to this instance.
        KeywordExpressService service = Robolectric.setupService(KeywordExpressService.class);
        Intent bind = new Intent(app, KeywordExpressService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, KeywordExpressService.class), service.onBind(bind));

        Intent intent = new Intent(app, UpdatedWordsActivity.class)
                .putExtra(UpdatedWordsActivity.EXTRA_GENRE_ID, "g1").putExtra(UpdatedWordsActivity.EXTRA_UPDATE_NUM, num);
        UpdatedWordsActivity activity = Robolectric.buildActivity(UpdatedWordsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.List);
        // The adapter may still be null until the load finishes. The loop polls up to 1000 times
        // with 10 ms sleeps, idling the main looper each pass, and returns the list even when it
        // is still empty.
        for (int i = 0; i < 1000 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return list;
    }
}
