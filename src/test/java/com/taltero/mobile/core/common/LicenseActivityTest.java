/*
 * Each test builds a fresh LicenseActivity, presses one of its two buttons and reads the agreement
 * back through LicenseAgreementStore.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The licence agreement screen: Agree stores the flag, Decline leaves it unset. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void declineLeavesTheFlagUnset() {
        // Robolectric gives each test a new application, so the flag starts unset here.
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        activity.findViewById(R.id.NotAgree).performClick();
        assertTrue(activity.isFinishing());
        // Decline must both close the screen and leave isAgreed false.
        assertFalse(LicenseAgreementStore.isAgreed(activity));
    }

    @Test
    public void agreeStoresTheFlag() {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        activity.findViewById(R.id.Agree).performClick();
        // Agree hands RESULT_OK back to the caller, and the result is read from the shadow.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(LicenseAgreementStore.isAgreed(activity));
    }
}
