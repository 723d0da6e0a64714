/*
 * Fills in the sign-in form of the cloud sign-in screen, clicks sign in and runs the main looper.
 * It then reads the message of the latest dialog. The expected result is the invalid-licence
 * message with an empty user id stored. Service binding and the singleton reset use the helpers in
 * AtokCloudSettingActivityTest.
 */
package com.taltero.mobile.core.cloud;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.torvilix.AtokTorviLixService;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AtokCloudSignInActivityTest {

    @After
    public void dropSingletons() throws Exception {
        // The no-argument instance method is the @After of the other test, which clears the
        // LicenseManager, CloudLicenseChecker and FeedDatabase singletons.
        new com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest().dropSingletons();
    }

    @Test
    public void signInStopsAtTheLicenceRefusal() {
        AtokCloudSettingActivityTest.bindable(KeywordExpressService.class);
        AtokCloudSettingActivityTest.bindable(AtokTorviLixService.class);
        AtokCloudSettingActivityTest.bindable(AtokCloudDicService.class);
        AtokCloudSignInActivity activity = Robolectric.setupActivity(AtokCloudSignInActivity.class);
        ((EditText) activity.findViewById(R.id.usrid)).setText("user@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.signin).performClick();
        // Runs the tasks the click queued on the main thread, so the dialog exists before
        // getLatestDialog is called.
        ShadowLooper.idleMainLooper();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.cloud_activate_message_error_invalid_license), message.getText().toString());
        // An empty user id shows that the refused sign-in stored no account.
        assertEquals("", CloudLicenseChecker.getInstance(RuntimeEnvironment.getApplication()).getUserId());
    }
}
