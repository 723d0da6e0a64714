/*
 * Drives the keyword service's automatic receive with only the network state and the main looper
 * clock. The test enables the feed and takes the network away, then starts the service. After that
 * it restores the network and advances the clock in steps to find the moment notification 4
 * appears. It then disables the service and advances two more days to confirm that nothing is
 * posted again.
 */
package com.taltero.mobile.core.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.taltero.mobile.core.startpage.EnableGuideActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.express.FeedPrefs;

@RunWith(RobolectricTestRunner.class)
public class KeywordExpressServiceTest {

    @After
    public void dropSingletons() throws Exception {
        new com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest().dropSingletons();
    }

    /** Started with the feed on: no network retries after 30 min, then the licence refuses; off stops the schedule. */
    @Test
    public void automaticReceiveRetriesThenEndsInTheLicenceNoticeUntilSwitchedOff() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the original network info, so it can be put back once the first attempt has been
        // made without a network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The feed must be enabled before the service starts, because the automatic schedule
        // begins at start.
        FeedPrefs.getInstance(app).edit().enable().commit();

        KeywordExpressService service = Robolectric.setupService(KeywordExpressService.class);
        // Runs the start-up attempt, which finds no network and must not post notification 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(4));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network is back, but before the 30 minute retry mark no notice may appear.
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.MINUTES);
        assertNull(shadowOf(notifications).getNotification(4));
        // At 30 minutes the retry runs, is refused for the licence, and posts notification 4,
        // whose intent opens EnableGuideActivity.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertEquals(EnableGuideActivity.class.getName(), shadowOf(shadowOf(notifications).getNotification(4).contentIntent)
                .getSavedIntent().getComponent().getClassName());

        // Clears the notice, so that a notification 4 found later could only have come from a new
        // post.
        notifications.cancelAll();
        service.disable(false);
        // Two days is far beyond the retry interval, so any schedule still running would have
        // posted again.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.DAYS);
        assertNull(shadowOf(notifications).getNotification(4));
        assertEquals(false, service.isBusy());
    }
}
