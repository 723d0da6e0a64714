/*
 * Tests NantokaDicSettingsActivity when the account's flags enable the cloud and the prefix
 * dictionary is turned on. open() binds the activity to a real AtokCloudDicService instance
 * through Robolectric's bind-service mapping. The trigger row is enabled, and tapping it starts no
 * activity. A prefix written to the default preferences is shown on its row. It reaches the
 * service, in half-width kana, only once the screen pauses. Each test ends by dropping singletons
 * through AtokCloudSettingActivityTest's cleanup.
 */
package com.taltero.mobile.core.nantokadic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NantokaDicSettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropSingletons() throws Exception {
        // A new AtokCloudSettingActivityTest object is made only to reuse its singleton cleanup.
        new AtokCloudSettingActivityTest().dropSingletons();
    }

    /**
     * Set by open(), so tests can query the same instance the activity is bound to.
     */
    private AtokCloudDicService service;

    /** The screen on an account whose flags allow the prefix dictionary, which is on. */
    private ActivityController<NantokaDicSettingsActivity> open() {
        CloudLicenseChecker.getInstance(app).edit().enableCloud().enableNantoka().commit();
        NantokaDicPreferences.getInstance(app).edit().enableNantoka().commit();
        // Binding an intent for AtokCloudDicService will return this service's onBind result, so
        // the activity talks to this instance.
        service = Robolectric.setupService(AtokCloudDicService.class);
        Intent intent = new Intent(app, AtokCloudDicService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, AtokCloudDicService.class), service.onBind(intent));
        ActivityController<NantokaDicSettingsActivity> screen = Robolectric.buildActivity(NantokaDicSettingsActivity.class).setup();
        // Idling delivers the service connection and other posted work before a test reads the
        // screen.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void theTriggerRowIsEnabledAndOpensNoPrefixEditor() {
        NantokaDicSettingsActivity screen = open().get();
        assertTrue(screen.findPreference(app.getString(R.string.pref_nantokadic_trigger)).isEnabled());
        // Position 0 is the trigger row; no started activity means no prefix editor opened.
        screen.getPreferenceScreen().onItemClick(null, null, 0, 0);
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void prefixesArePushedToTheCloudDictionaryOnPause() {
        ActivityController<NantokaDicSettingsActivity> screen = open();
        assertTrue(screen.get().findPreference(app.getString(R.string.pref_nantokadic_prefix1)).isEnabled());

        // a prefix stored by the trigger screen reaches the service when this screen pauses
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_nantokadic_prefix4), "ぐるめ").commit();
        Preference row = screen.get().findPreference(app.getString(R.string.pref_nantokadic_prefix4));
        // getView with a null convertView builds the row, whose value view shows the stored
        // prefix.
        TextView value = row.getView(null, screen.get().getListView()).findViewById(R.id.value);
        assertEquals("ぐるめ", value.getText().toString());
        // readings reach the prefix search in half-width kana, a voiced one two characters long
        assertNull(service.findPrefix("ｸﾞﾙﾒﾗｰﾒﾝ"));
        // The call before this returns null because the service has nothing yet; ぐるめ is three
        // characters and reaches it as ｸﾞﾙﾒ, four, the match at the start of ｸﾞﾙﾒﾗｰﾒﾝ.
        screen.pause();
        assertEquals("ｸﾞﾙﾒ", service.findPrefix("ｸﾞﾙﾒﾗｰﾒﾝ"));
    }
}
