/*
 * Runs the sync service against a local SyncStorageServer kept in a temporary folder. signIn
 * resets the engine and sync state, stores the stub's URL under the sync server key, and places a
 * node from "another device" in the user's "mobile" folder. It then logs in and enables sync.
 * runSync calls onHandleWork directly and collects what the result receiver posts. The helpers
 * work on the server's files directly: node builds a list file, placeNode names and stores it,
 * newest and list read a folder's newest node, and words lists the local user dictionary.
 */
package com.taltero.mobile.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.SharedDictionary;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMap;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncRunner;
import com.welralin.atokmobile2.pv.service.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.taltero.mobile.core.AtokEngineTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.syncstorage.SyncStorageServer;

@RunWith(RobolectricTestRunner.class)
public class AtokSyncIntentServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SyncStorageServer server;
    private File group;
    private String pos;
    /**
     * The receiver appends a code and then a message on each call, so codes sit at even indices.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // Static engine and sync state from an earlier test would point at deleted files or
        // another account.
        AtokEngineTest.forgetEngineState();
        SyncPreferences.reset();
        server = new SyncStorageServer(folder.newFolder());
        server.start();
        Context context = BaseAtok.getInstance();
        context.getSharedPreferences("sync_state", Context.MODE_PRIVATE).edit()
                .putString(SyncPreferences.SYNC_SERVER, server.getUrl()).commit();
        // The name of part of speech 1 fills the third column of every row placed here.
        pos = PartOfSpeechMap.getPartOfSpeechName(context, 1);
        // The account's list as another device left it.
        group = new File(server.getUserRoot("taro"), ".AppData/WelraLin/ATOK/Sync/group1");
        // Dated 60 s in the past so that nodes this device writes during the test sort after it.
        placeNode("mobile", node("ぱそこん\tパソコン\t" + pos), System.currentTimeMillis() / 1000 - 60);
        assertTrue(SyncRunner.login("taro", "secret").isSuccess());
        SyncPreferences.enableSync();
    }

    @After
    public void stopServer() {
        // Null when a test has already stopped the server.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void manualSyncUploadsARegisteredWordAndBringsInTheOtherDevicesWords() throws Exception {
        SharedDictionary dictionary = AtokEngine.getDictionary(BaseAtok.getInstance());
        dictionary.insertEntry(new Word("てすと", "テスト", 1));
        // Committing puts the word in the stored dictionary that the sync reads.
        dictionary.commit(dictionary.current());

        assertEquals(AtokSyncIntentService.ResultCode.SUCCESS, runSync());
        String published = list("mobile");
        // The published list is the failure message, so a miss shows its rows.
        assertTrue(published, published.contains("てすと\tテスト\t"));
        assertTrue(published.contains("ぱそこん\tパソコン\t"));
        // The other device's word has been brought into the local dictionary.
        assertTrue(words().contains("ぱそこん/パソコン"));
    }

    @Test
    public void theFirstSyncOfANewAccountUploadsTheWords() throws Exception {
        // The new account has no node placed, so its first sync has nothing to merge; group is
        // re-pointed so list reads this account's folder.
        assertTrue(SyncRunner.login("hanako", "secret").isSuccess());
        group = new File(server.getUserRoot("hanako"), ".AppData/WelraLin/ATOK/Sync/group1");
        SharedDictionary dictionary = AtokEngine.getDictionary(BaseAtok.getInstance());
        dictionary.insertEntry(new Word("てすと", "テスト", 1));
        dictionary.commit(dictionary.current());

        assertEquals(AtokSyncIntentService.ResultCode.SUCCESS, runSync());
        assertTrue(list("mobile").contains("てすと\tテスト\t"));
    }

    @Test
    public void aWordAnotherDevicePlacesArrivesInTheUserDictionary() throws Exception {
        assertEquals(AtokSyncIntentService.ResultCode.SUCCESS, runSync());
        // The other device's list (rows in reading order) follows this device's upload; this device
        // syncs again later.
        long time = Long.parseLong(newest("tango").substring(0, 8), 32) + 1;
        // The new rows are the Kyoto row followed by the folder's current rows, and placeNode
        // links the node to the current head.
        placeNode("tango", node("きょうと\t京都\t" + pos + "\r\n" + list("tango").trim()), time);
        // Waits until the clock has passed the node's time, so the second sync runs after the
        // node's timestamp.
        while (System.currentTimeMillis() / 1000 <= time) {
            Thread.sleep(100);
        }

        assertEquals(AtokSyncIntentService.ResultCode.SUCCESS, runSync());
        assertTrue(words().toString(), words().contains("きょうと/京都"));
    }

    @Test
    public void aSyncWithTheServerStoppedReportsTheNetworkErrorAndKeepsTheWords() throws Exception {
        assertEquals(AtokSyncIntentService.ResultCode.SUCCESS, runSync());
        List<String> before = words();
        server.stop();
        // Null stops @After from stopping the server twice.
        server = null;

        assertEquals(AtokSyncIntentService.ResultCode.ERROR, runSync());
        // The last element is the message of the last callback.
        assertEquals(BaseAtok.getInstance().getString(R.string.message_sync_http_error_network),
                ((SyncError.MessageData) results.get(results.size() - 1)).message);
        // The failed sync leaves the dictionary as it was.
        assertEquals(before, words());
    }

    private AtokSyncIntentService.ResultCode runSync() {
        // The service is created but not started; onHandleWork is called on the test thread, so
        // the sync finishes before it returns.
        AtokSyncIntentService service = Robolectric.buildService(AtokSyncIntentService.class).create().get();
        Intent intent = new Intent(BaseAtok.getInstance(), AtokSyncIntentService.class)
                .putExtra("key_receiver", new AtokSyncIntentService.SyncResultReceiver(new Handler(Looper.getMainLooper()),
                        (code, message) -> { results.add(code); results.add(message); }))
                .putExtra("key_auto_sync", false);
        // Clearing makes index 0 the code of this run.
        results.clear();
        service.onHandleWork(intent);
        // The receiver posts to the main looper, so idling delivers the results.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if no result arrived.
        return (AtokSyncIntentService.ResultCode) results.get(0);
    }

    private List<String> words() {
        SharedDictionary dictionary = AtokEngine.getDictionary(BaseAtok.getInstance());
        // Reloading picks up what the sync wrote to the stored dictionary.
        dictionary.reload();
        List<String> words = new ArrayList<>();
        for (int i = 0; i < dictionary.getEntryCount(); i++) {
            words.add(dictionary.getWord(i).getReading() + "/" + dictionary.getWord(i).getText());
        }
        return words;
    }

    private String newest(String folderName) {
        // Names start with the zero-padded base-32 time, and Long.toString uses digits then
        // lowercase letters, which come after digits in ASCII, so sorting the names sorts them by
        // time.
        String[] names = new File(group, folderName).list();
        Arrays.sort(names);
        // A missing or empty folder makes this throw.
        return names[names.length - 1];
    }

    /** The rows of the newest node of the folder. */
    private String list(String folderName) throws Exception {
        byte[] content = Files.readAllBytes(new File(group, folderName + "/" + newest(folderName) + "/content").toPath());
        // Skips the 55-byte text header written by node: 24 + 13 + 16 bytes of lines plus the
        // 2-byte blank line.
        try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(content, 55, content.length - 55))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A list file as a device uploads it: the text header, then the gzip-packed rows. */
    private static byte[] node(String rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The blank line ends the header; the gzip data follows at once.
        out.write("!!ATOK Sync for Mobile\r\n!!FORMAT: 2\r\n!!DATA: U1.DIC\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write((rows + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** Stores content as a new node named "time-size+sha1-parent" (time in seconds) with its lock file. */
    private void placeNode(String folderName, byte[] content, long seconds) throws Exception {
        // zero is 38 zeros, the width of an id (6 size digits plus 32 hash digits), so the first
        // node's parent is 77 characters.
        String zero = String.format("%038d", 0);
        String parent = zero + "-" + zero;
        File[] existing = new File(group, folderName).listFiles();
        if (existing != null && existing.length > 0) {
            String head = newest(folderName);
            // The head name is 8 time digits, "-", its 38-character id, "-" and its 77-character
            // parent; characters 9 to 85 are its id, "-" and its parent's id, so the new parent
            // field is again 77 characters.
            parent = head.substring(9, 86);
        }
        // Signum 1 keeps the digest positive; its 160 bits fit in 32 base-32 digits.
        String sha1 = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(content)).toString(32);
        // For example 60 seconds gives "1s", padded to "0000001s".
        String name = pad(Long.toString(seconds, 32), 8) + "-"
                + pad(Long.toString(content.length, 32), 6) + pad(sha1, 32) + "-" + parent;
        File node = new File(group, folderName + "/" + name);
        // mkdirs returns true only for a new folder, so a node name already present fails here.
        assertTrue(node.mkdirs());
        Files.write(new File(node, "content").toPath(), content);
        Files.write(new File(node, "lockfile").toPath(), "lockfile".getBytes(StandardCharsets.US_ASCII));
    }

    private static String pad(String digits, int width) {
        // A value longer than width gives a negative count, which makes repeat throw.
        return "0".repeat(width - digits.length()) + digits;
    }

    @Test
    public void aWordWithADigitInItsReadingIsUploaded() throws Exception {
        SharedDictionary dictionary = AtokEngine.getDictionary(BaseAtok.getInstance());
        // The reading holds the digit "2".
        dictionary.insertEntry(new Word("ぱーと2", "パート2", 1));
        dictionary.commit(dictionary.current());

        assertEquals(AtokSyncIntentService.ResultCode.SUCCESS, runSync());
        assertTrue(list("mobile").contains("ぱーと2\tパート2\t"));
    }
}
