/*
 * Runs CloudLicenseChecker's sign-in against a local CloudAccountServer stub. The stub's host is
 * written into the cloud_server preference before each test. Each test starts the server, adds one
 * account and stores the host; afterwards the server stops and the singletons are dropped. signIn
 * blocks on the returned future, then runs the main looper so the callback posted to the main
 * handler fills delivered.
 */
package com.taltero.mobile.core.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cloud.garrobex.ApiStatus;
import stubs.cloud.CloudAccountServer;

@RunWith(RobolectricTestRunner.class)
public class CloudLicenseCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudAccountServer server = new CloudAccountServer();
    /**
     * Set only by the callback on the main looper; until idleMainLooper runs it still holds the
     * previous status, or null.
     */
    private ApiStatus delivered;

    @Before
    public void start() throws Exception {
        server.start();
        server.addAccount("user@example.com", "secret");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cloud_server", server.getHost()).commit();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        new AtokCloudSettingActivityTest().dropSingletons();
    }

    private ApiStatus signIn(String user, String password) throws Exception {
        CloudLicenseChecker.getInstance(app).signIn(user, password, new CloudLicenseChecker.SignInCallback() {
            @Override
            public void deliver(Object result) {
                delivered = (ApiStatus) result;
            }

            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        }, app).get();
        ShadowLooper.idleMainLooper();
        return delivered;
    }

    @Test
    public void signingInStoresTheAccountWithoutTheLicenceFlags() throws Exception {
        // A wrong password gives status code 11 and leaves the checker logged out.
        assertEquals(11, signIn("user@example.com", "wrong").code);
        assertFalse(CloudLicenseChecker.getInstance(app).isLoggedIn());

        assertTrue(signIn("user@example.com", "secret").isSuccess());
        CloudLicenseChecker account = CloudLicenseChecker.getInstance(app);
        assertTrue(account.isLoggedIn());
        assertEquals("user@example.com", account.getUserId());
        // A successful sign-in turns cloud on but leaves the dictionary and feed flags off.
        assertTrue(account.isCloudEnabled());
        assertFalse(account.isCloudDicEnabled());
        assertFalse(account.isFeedEnabled());
    }
}
