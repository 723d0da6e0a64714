/*
 * Opens the tutorial top screen and taps the new-contract button. It then idles the main looper
 * until a dialog shows the message for failing to connect to the store. The test returns as soon
 * as that text appears, and otherwise fails with the dialog it last saw.
 */
package com.taltero.mobile.core.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The purchase path of the tutorial top screen, where no store answers Play Billing. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTopActivityTest {

    @Test
    public void aNewContractWithoutTheStoreReportsUnpaid() throws Exception {
        TutorialTopActivity activity = Robolectric.buildActivity(TutorialTopActivity.class).setup().get();
        activity.findViewById(R.id.new_contract).performClick();
        Dialog dialog = null;
        // Up to 1200 rounds of 25 ms, about 30 seconds. Each round idles the looper first, so
        // results posted to the main thread are shown before the dialog is read.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString()
                    .equals(activity.getString(R.string.billing_client_error_connect_google_play))) {
                return;
            }
            Thread.sleep(25);
        }
        // If the loop runs out, these assertions report either that no dialog appeared or which
        // other message it showed.
        assertNotNull("no dialog", dialog);
        assertEquals(activity.getString(R.string.billing_client_error_connect_google_play),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
