/*
 * Drives the cloud settings screen: licence flags are set through CloudLicenseChecker's editor,
 * three app services are made bindable, and then the activity is built and its preference rows are
 * checked. The static helpers bindable and dropSingletons are also used by the other cloud tests.
 * dropSingletons clears static instance fields so the next test builds those singletons with its
 * own context.
 */
package com.taltero.mobile.core.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;

import java.lang.reflect.Field;

import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.feed.FeedSettingsActivity;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.torvilix.AtokTorviLixService;

import com.welralin.atokmobile2.pv.service.R;

import app.express.FeedDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AtokCloudSettingActivityTest {

    @Test
    public void rowsFollowTheLicenceFlags() {
        // The flags are committed before the activity is set up; the assertions expect cloud
        // checked, feed enabled, and the other three rows disabled.
        CloudLicenseChecker.getInstance(RuntimeEnvironment.getApplication()).edit()
                .enableCloud().enableFeed().disableTorviLix().disableCloudDic().disableNantoka().commit();

        // All three services are registered before setupActivity, so any bind made while the
        // activity is created finds a binder.
        bindable(KeywordExpressService.class);
        bindable(AtokTorviLixService.class);
        bindable(AtokCloudDicService.class);
        AtokCloudSettingActivity activity = Robolectric.setupActivity(AtokCloudSettingActivity.class);
        // Only a CheckBoxPreference has isChecked, hence the cast.
        assertTrue(((android.preference.CheckBoxPreference) row(activity, R.string.pref_cloud_enable)).isChecked());
        assertTrue(row(activity, R.string.pref_feed_enable).isEnabled());
        assertFalse(row(activity, R.string.pref_torvilix_enable).isEnabled());
        assertFalse(row(activity, R.string.pref_clouddic_enable).isEnabled());
        assertFalse(row(activity, R.string.pref_nantokadic_enable).isEnabled());
    }

    @Test
    public void theFeedRowOpensTheFeedSettings() {
        CloudLicenseChecker.getInstance(RuntimeEnvironment.getApplication()).edit().enableCloud().enableFeed().commit();
        bindable(KeywordExpressService.class);
        bindable(AtokTorviLixService.class);
        bindable(AtokCloudDicService.class);
        AtokCloudSettingActivity activity = Robolectric.setupActivity(AtokCloudSettingActivity.class);
        assertEquals(activity.getString(R.string.feed_title), row(activity, R.string.pref_feed_enable).getTitle());
        assertEquals(activity.getString(R.string.torvilix_title), row(activity, R.string.pref_torvilix_enable).getTitle());

        // Position 1 is the second entry of the screen's list; the test expects that entry to open
        // FeedSettingsActivity, so reordering the rows changes which activity starts.
        activity.getPreferenceScreen().onItemClick(null, null, 1, 0);
        assertEquals(FeedSettingsActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** These singletons keep the first test's context; each test starts from new ones. */
    @After
    public void dropSingletons() throws Exception {
        dropSingletons(LicenseManager.class, CloudLicenseChecker.class, FeedDatabase.class);
    }

    public static void dropSingletons(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            // Each class must declare a static field named instance, or getDeclaredField throws
            // and the teardown fails; passing null as the target works only for a static field.
            Field f = type.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Lets bindService reach the app's own service, as Android does. */
    public static void bindable(Class<? extends Service> type) {
        // setupService creates the service, and the binder from its onBind is what later
        // bindService calls get for this intent and component.
        Service service = Robolectric.setupService(type);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
    }

    private static Preference row(AtokCloudSettingActivity activity, int key) {
        // The key is a string resource id whose text is the preference key, so a plain id would
        // not find the row.
        return activity.findPreference(activity.getString(key));
    }
}
