/*
 * Exercises SyncController against a local stub storage server. The server is started before each
 * test in a temporary folder, and its URL is stored under SYNC_SERVER in the "sync_state"
 * preferences. Three tests sign in first with pullWithCredentials; new SyncController instances
 * then pick up the saved account and session from preferences rather than from a shared object.
 * The tests cover terminal registration, the check that a downloaded word list matches the size
 * and SHA-1 in its node name, network error reporting, and the message for a local-file error
 * during an automatic sync. The After method stops the server unless a test already did.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.welralin.atokmobile2.pv.service.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dictionary.update.SyncClient;
import dictionary.update.UpdateChecker;
import stubs.syncstorage.SyncStorageServer;

@RunWith(RobolectricTestRunner.class)
public class SyncControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SyncStorageServer server;

    @Before
    public void startServer() throws Exception {
        server = new SyncStorageServer(folder.newFolder());
        server.start();
        BaseAtok.getInstance().getSharedPreferences("sync_state", Context.MODE_PRIVATE).edit()
                .putString(SyncPreferences.SYNC_SERVER, server.getUrl()).commit();
    }

    @After
    public void stopServer() {
        // The network test stops the server itself and sets the field to null, so it is not
        // stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void signInRegistersTheTerminalAndTheSavedSessionSyncs() throws Exception {
        assertTrue(new SyncController().pullWithCredentials("taro", "secret").isSuccess());
        assertEquals("taro", SyncPreferences.getUserName());
        File terminal = new File(server.getUserRoot("taro"),
                ".AppData/WelraLin/ATOK/Sync/terminal-" + SyncPreferences.getOrCreateTermId() + ".tsv");
        // The terminal file starts with the terminal id, a tab, "group 1", a tab and "Android".
        assertTrue(new String(Files.readAllBytes(terminal.toPath()), StandardCharsets.UTF_8)
                .startsWith(SyncPreferences.getOrCreateTermId() + "\tgroup 1\tAndroid"));
        // The next run resumes the saved account and session.
        assertTrue(new SyncController().sync().getDescription(), new SyncController().sync().isSuccess());
    }

    @Test
    public void theDownloadedListMustMatchTheSizeAndSha1InItsNodeName() throws Exception {
        assertTrue(new SyncController().pullWithCredentials("taro", "secret").isSuccess());
        SyncController controller = new SyncController();
        SyncClient client = controller.getClient();
        client.setDataType(5);
        File list = folder.newFile();
        Files.write(list.toPath(), "!!ATOK Sync for Mobile\r\n!!FORMAT: 1\r\n!!DATA: U1.DIC\r\n\r\nあ\t亜\t1\r\n"
                .getBytes(StandardCharsets.UTF_8));
        // The node name is built from the list file itself, so it carries the file's size and
        // SHA-1 as the download check expects.
        String node = NodeIdUtil.buildNodeIdFromFile(System.currentTimeMillis(), list, NodeIdUtil.extractNodeIdPart(""));
        // The server serves the list as a file named content inside a folder named after the node,
        // under group1/tango.
        File tango = new File(server.getUserRoot("taro"), ".AppData/WelraLin/ATOK/Sync/group1/tango/" + node);
        assertTrue(tango.mkdirs());
        Files.copy(list.toPath(), new File(tango, "content").toPath());
        // An unchanged list downloads with result 0.
        assertEquals(0, download(client, node));

        // The same name over other words of the same size is refused.
        Files.write(new File(tango, "content").toPath(), Files.readString(list.toPath()).replace("亜", "阿")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(11, download(client, node));
    }

    private int download(SyncClient client, String node) throws Exception {
        // Each download goes to a new folder named with nanoTime, so the second download does not
        // find the first one's file.
        UpdateChecker checker = new UpdateChecker(client, new File(folder.getRoot(), "dl" + System.nanoTime()).getAbsolutePath(), node);
        assertTrue(checker.start());
        // poll is driven by hand for as long as the state stays 1; the result code is read only
        // after the checker leaves that state.
        while (checker.getState() == 1) {
            checker.poll();
        }
        return checker.getResultCode();
    }

    @Test
    public void syncWithTheServerStoppedReportsTheNetworkError() {
        assertTrue(new SyncController().pullWithCredentials("taro", "secret").isSuccess());
        server.stop();
        // Nulling the field tells the After method the server is already stopped.
        server = null;
        SyncError error = new SyncController().sync();
        // The error must match the pair 1 and 2; its description becomes the failure message if it
        // does not.
        assertTrue(error.getDescription(), error.matches(1, 2));
        // Purpose 0 maps this error to the network message resource.
        assertEquals(BaseAtok.getInstance().getString(R.string.message_sync_http_error_network),
                error.toMessageData(0).message);
        // A network failure keeps the account signed in.
        assertTrue(SyncPreferences.hasAccount());
    }

    @Test
    public void anAutomaticSyncReportsALocalFileErrorWithItsMessage() {
        Context context = BaseAtok.getInstance();
        // 330: the sync module could not read a local file; purpose 3 is the automatic sync.
        assertEquals(context.getString(R.string.message_sync_error_local) + context.getString(R.string.message_sync_error_local_info),
                SyncError.fromModule(330).toMessageData(3).message);
    }
}
