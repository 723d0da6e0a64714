/*
 * Posts two notifications, 7 and 8, on one channel, then starts ShowImePickerActivity with the
 * intent that createIntent builds for id 7. The activity is expected to finish on its own and to
 * cancel only notification 7; notification 8 stays as a control, showing that only the id carried
 * in the intent is cancelled.
 */
package com.taltero.mobile.core.lma;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ShowImePickerActivityTest {

    @Test
    public void cancelsItsNotificationAndFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builders below name channel "c", so the channel is created before any notification
        // is posted.
        nm.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(7, new Notification.Builder(context, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        nm.notify(8, new Notification.Builder(context, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        // setup takes the activity through its start-up callbacks, so finishing and cancelling
        // have already happened by the time of the checks.
        Activity activity = Robolectric.buildActivity(ShowImePickerActivity.class,
                ShowImePickerActivity.createIntent(context, 7)).setup().get();

        assertTrue(activity.isFinishing());
        assertNull(Shadows.shadowOf(nm).getNotification(7));
        assertNotNull(Shadows.shadowOf(nm).getNotification(8));
    }
}
