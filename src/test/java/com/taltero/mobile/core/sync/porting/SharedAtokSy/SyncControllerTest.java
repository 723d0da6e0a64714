package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        SyncPreferences.state().edit().putString(SyncPreferences.SYNC_SERVER, server.getUrl()).commit();
    }

    @After
    public void stopServer() {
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
        assertTrue(new String(Files.readAllBytes(terminal.toPath()), StandardCharsets.UTF_8)
                .startsWith(SyncPreferences.getOrCreateTermId() + "\tgroup 1\tAndroid"));
        // The next run resumes the saved account and session.
        assertTrue(new SyncController().sync().getDescription(), new SyncController().sync().isSuccess());
    }

    @Test
    public void syncWithTheServerStoppedReportsTheNetworkError() {
        assertTrue(new SyncController().pullWithCredentials("taro", "secret").isSuccess());
        server.stop();
        server = null;
        SyncError error = new SyncController().sync();
        assertTrue(error.getDescription(), error.matches(1, 2));
        assertEquals(BaseAtok.getInstance().getString(R.string.message_sync_http_error_network),
                error.toMessageData(0).message);
        // A network failure keeps the account signed in.
        assertTrue(SyncPreferences.hasAccount());
    }
}
