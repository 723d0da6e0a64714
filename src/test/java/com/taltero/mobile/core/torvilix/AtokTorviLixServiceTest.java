/*
 * Exercises the dictionary lookup service against a local search server that holds one entry,
 * "りんご" in the "kokugo" dictionary. Before each test, that server's URL is written to the
 * "torvilix" preferences. The tests seed the service's dictionary list through startWith, then
 * cover four cases: a search made through the keyboard service, a server error read as a message,
 * a licence refusal during automatic receiving, and a storage read that waits on an open save
 * transaction. tearDown stops the server and drops the singletons, so the next test gets new
 * instances tied to its own application.
 */
package com.taltero.mobile.core.torvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.dldic.DownloadDictionaryService;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.AtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.express.FeedDatabase;
import app.net.ApiResult;
import app.torvilix.PageResult;
import app.torvilix.SearchItem;
import stubs.license.LicenseServer;
import stubs.torvilix.SearchServer;
import sync.DicRecord;
import sync.DicStateItem;
import sync.DicStorage;
import torvilix.TorviLixItem;
import torvilix.TorviLixPreferences;

@RunWith(RobolectricTestRunner.class)
public class AtokTorviLixServiceTest {
    /**
     * Robolectric's application for this test. The preferences, service bindings and notification
     * manager below all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SearchServer server = new SearchServer();

    @Before
    public void setUp() throws Exception {
        server.add("kokugo", "りんご", "<div><p>バラ科の落葉高木。</p></div>");
        server.start();
        // commit() writes synchronously, so the server URL is stored before any service in the
        // test is created.
        app.getSharedPreferences("torvilix", Context.MODE_PRIVATE).edit().putString("server", server.getUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Drops the licence, cloud, feed and dictionary-storage singletons, which would otherwise
        // keep this test's context into the next one.
        AtokCloudSettingActivityTest.dropSingletons(LicenseManager.class, CloudLicenseChecker.class, FeedDatabase.class, DicStorage.class);
    }

    /** Starts the service with one stored dictionary, enabled or not. */
    private AtokTorviLixService startWith(boolean enabled) throws Exception {
        AtokTorviLixService service = Robolectric.setupService(AtokTorviLixService.class);
        service.updateContentInfos(Collections.singletonList(
                new DicStateItem(new DicRecord(enabled, "kokugo", "国語辞典", "https://example.com/kokugo", "国語", 0))));
        // Blocks on the future that submitFetch returns, so the seeded list has been processed
        // before the service is used.
        service.submitFetch(null).get();
        return service;
    }

    @Test
    public void searchFromTheCandidatePopupRendersTheEntry() throws Exception {
        AtokTorviLixService service = startWith(true);
        // The keyboard's bind to this service class must reach the seeded instance rather than a
        // new one.
        bind(AtokTorviLixService.class, service.onBind(null));
        AtokCloudSettingActivityTest.bindable(DownloadDictionaryService.class);
        ServiceController<AtokInputMethodService> keyboard = Robolectric.buildService(AtokInputMethodService.class).create();
        BaseAtokInputMethodService ime = keyboard.get();
        // Lets the keyboard's queued binding work finish. After it, the keyboard lists only the
        // one enabled dictionary id.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("kokugo"), ime.getTorviLixList());

        // As the popup's SearchTask and DetailLoadTask ask the keyboard service.
        ApiResult found = ime.searchTorviLix("りんご");
        // Here the status is a String, empty when the search gives no error, while the page lookup
        // below reports 0. The value maps each dictionary id to a label, which the page lookup
        // takes back.
        assertEquals("", found.status);
        String label = (String) ((HashMap) found.value).get("kokugo");
        // Asks for page 0 of the "kokugo" results, using the label the search returned.
        ApiResult page = ime.lookupTorviLixItem(label, "kokugo", 0);
        // The keyboard is destroyed once the page has been returned, so the assertions below only
        // read data already in hand.
        keyboard.destroy();
        assertEquals(0, page.status);
        TorviLixItem hit = (TorviLixItem) ((PageResult) page.value).getResults().get(0);
        assertEquals("りんご", hit.getTitle());

        // Asks the service directly for the hit's content. The returned item's title carries
        // rendered HTML, which must hold the server's paragraph and a reference to the
        // dictionary's stylesheet.
        ApiResult shown = service.requestContent((SearchItem) hit);
        assertEquals(0, shown.status);
        String html = ((SearchItem) shown.value).getItemTitle();
        assertTrue(html, html.contains("<p>バラ科の落葉高木。</p>") && html.contains("/template/android/kokugo.css"));
    }

    /**
     * Maps an explicit Intent for the service class to the given binder, so any bind made with
     * such an Intent gets this binder back.
     */
    private void bind(Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    @Test
    public void serverErrorGivesTheCodesMessage() throws Exception {
        AtokTorviLixService service = startWith(true);
        // From here the search server answers as down. The status must then be the maintenance
        // message string, and the value must be null.
        server.setDown(true);

        ApiResult found = service.useContent("りんご");

        assertEquals(app.getString(R.string.torvilix_message_error_network_maintenance), found.status);
        assertEquals(null, found.value);
    }

    @Test
    public void autoReceiveStopsAtTheLicenceRefusal() throws Exception {
        // A local licence server whose URL goes into both the licence and LMA server preferences.
        // The test expects it to refuse.
        LicenseServer licence = new LicenseServer();
        licence.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.pref_license_server), licence.getUrl())
                    .putString(app.getString(R.string.pref_lma_server), licence.getUrl()).commit();
            // With the feature enabled, creating the service is expected to run the automatic
            // receive. The refusal ends that receive with notification id 7 posted and a last
            // check time above zero stored.
            TorviLixPreferences.getInstance(app).edit().setEnabled().commit();

            Robolectric.setupService(AtokTorviLixService.class);
            shadowOf(Looper.getMainLooper()).idle();

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(shadowOf(nm).getNotification(7) != null);
            assertTrue(TorviLixPreferences.getInstance(app).getLastCheckTime() > 0);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            licence.stop();
        }
    }

    /** A read of the stored states while the save task holds its transaction waits, and the save still closes. */
    @Test
    public void aReadDuringASaveWaitsForItsCloseInsteadOfHanging() throws Exception {
        DicStorage storage = DicStorage.getInstance(app);
        ExecutorService saver = Executors.newSingleThreadExecutor();
        // The transaction is begun, saved to and committed on the saver's single thread, then
        // returned still open. close later runs on that same thread.
        DicStorage.Transaction trans = saver.submit(() -> {
            DicStorage.Transaction t = storage.beginTransaction();
            t.save(new DicStateItem(new DicRecord(true, "kokugo", "国語辞典", "https://example.com/kokugo", "国語", 0)));
            t.commit();
            return t;
        }).get();
        // load runs on a thread of its own, because it is expected to block until the transaction
        // is closed.
        FutureTask<List> read = new FutureTask<>(storage::load);
        Thread reader = new Thread(read);
        reader.start();
        // Polls until the reader is blocked in a wait, so close happens while the read waits and
        // not before the read starts.
        while (reader.getState() != Thread.State.WAITING && reader.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }

        // Closes on the thread that began the transaction. The 5-second limit turns a hang into a
        // TimeoutException that fails the test.
        saver.submit(trans::close).get(5, TimeUnit.SECONDS);

        // Once released, the read must see the record the transaction committed.
        assertEquals("kokugo", ((DicStateItem) read.get(5, TimeUnit.SECONDS).get(0)).getContentId());
        saver.shutdown();
    }
}
