/*
 * Posts notification id 1 through NotificationHelper.showClassNotification. Through the
 * NotificationManager shadow, it checks which channel the notification was posted in and that the
 * manager knows that channel.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.taltero.mobile.core.startpage.StartPageActivity;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After the app starts, a notification is posted in the channel its id maps to, and that channel exists. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void aNotificationLandsInAChannelMadeAtAppStart() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // StartPageActivity is the screen the notification targets, and id 1 is the id read back
        // below.
        NotificationHelper.showClassNotification(1, "title", "text", app, StartPageActivity.class);

        Notification posted = shadowOf(manager).getNotification(1);
        // The expected channel is read from the sync-error string resource, so the test follows
        // whatever that resource holds.
        assertEquals(app.getString(R.string.notify_channel_id_sync_err), posted.getChannelId());
        // getNotificationChannel gives null for an id the manager never created, so this fails if
        // the channel is missing.
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
    }
}
