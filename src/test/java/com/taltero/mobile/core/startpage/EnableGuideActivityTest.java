package com.taltero.mobile.core.startpage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltero.mobile.core.cloud.AtokCloudSettingActivity;
import com.taltero.mobile.core.lma.ActivateLicenseActivity;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The enable guide hands on to re-activation and to the cloud settings. */
@RunWith(RobolectricTestRunner.class)
public class EnableGuideActivityTest {

    @Test
    public void opensReactivationAndCloudSettings() {
        EnableGuideActivity activity = Robolectric.buildActivity(EnableGuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.startAnotherLicenseActivation).performClick();
        assertEquals(ActivateLicenseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.openCloudService).performClick();
        assertEquals(AtokCloudSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
