/*
 * Runs a full sign-in against a local stub sync storage server whose data lives in a temporary
 * folder. The server's URL is written to the "sync_state" preferences under SYNC_SERVER so that
 * sign-in talks to it. The test types the credentials and clicks sign-in, then waits for the
 * activity to finish. It checks that sync is enabled, the user name is stored, and a registration
 * file for this device exists on the server. The After method stops the server.
 */
package com.taltero.mobile.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile2.pv.service.R;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.syncstorage.SyncStorageServer;

@RunWith(RobolectricTestRunner.class)
public class SyncSignInActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SyncStorageServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signingInRegistersThisDeviceAndEnablesSync() throws Exception {
        server = new SyncStorageServer(folder.newFolder());
        server.start();
        // Clears saved sync state before the server URL is written, so the URL is the only
        // preference carried into sign-in.
        SyncPreferences.reset();
        BaseAtok.getInstance().getSharedPreferences("sync_state", Context.MODE_PRIVATE).edit()
                .putString(SyncPreferences.SYNC_SERVER, server.getUrl()).commit();

        SyncSignInActivity activity = Robolectric.setupActivity(SyncSignInActivity.class);
        ((EditText) activity.findViewById(R.id.usrid)).setText("taro@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.signin).performClick();
        // Sign-in does its network work off the main thread: each round sleeps 50 ms, then drains
        // the main looper to deliver posted results. 200 rounds cap the wait near 10 s, after
        // which the isFinishing assertion fails.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        assertTrue(SyncPreferences.isSyncEnabled());
        assertEquals("taro@example.com", SyncPreferences.getUserName());
        // The registration file lies under the user's root on the server and is named after this
        // device's terminal id.
        assertTrue(new File(server.getUserRoot("taro@example.com"), ".AppData/WelraLin/ATOK/Sync/terminal-"
                + SyncPreferences.getOrCreateTermId() + ".tsv").isFile());
    }
}
