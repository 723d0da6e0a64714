/*
 * Checks that tapping the receive button on the feed settings screen ends with the invalid-licence
 * message in the status view and leaves the service idle. The service is set up first and its
 * binder registered, so the activity's bind reaches that same instance, whose state the test reads
 * at the end.
 */
package com.taltero.mobile.core.feed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class FeedSettingsActivityTest {

    @After
    public void dropSingletons() throws Exception {
        // Borrows the teardown of the cloud settings test, run after the test in this class.
        new com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest().dropSingletons();
    }

    @Test
    public void manualReceiveEndsInTheLicenceNotice() {
        Application app = RuntimeEnvironment.getApplication();
        KeywordExpressService service = Robolectric.setupService(KeywordExpressService.class);
        Intent intent = new Intent(app, KeywordExpressService.class);
        // Robolectric does not start a service for bindService by itself; registering this binder
        // for an equal intent makes the activity's bind connect to the instance set up above.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, KeywordExpressService.class), service.onBind(intent));

        FeedSettingsActivity activity = Robolectric.setupActivity(FeedSettingsActivity.class);
        // Runs work the activity has posted to the main looper, such as the service connection,
        // before the button is pressed.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.receiveNow).performClick();
        assertEquals(activity.getString(R.string.feed_message_error_invalid_license),
                ((TextView) activity.findViewById(R.id.feedStatus)).getText().toString());
        // The receive must also leave the service no longer busy once it has failed.
        assertEquals(false, service.isBusy());
    }
}
