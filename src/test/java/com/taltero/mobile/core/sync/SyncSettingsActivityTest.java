/*
 * Drives the sync settings screen through its preference fragment. Setup stores a signed-in
 * account with sync enabled and empties JobIntentService's static enqueuer map. It uses a helper
 * of the cloud settings test to make the keyword service bindable, then opens the activity. row
 * maps a key string resource to the fragment's preference. The first test checks that a manual
 * sync shows a progress dialog and enqueues sync job 1000. The second confirms the clear dialog
 * and checks that the account is gone and the enable and manual rows have swapped state.
 * Singletons are dropped after each test with the same helper class.
 */
package com.taltero.mobile.core.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile2.pv.service.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncSettingsActivityTest {
    private PreferenceFragmentCompat fragment;

    @Before
    public void openTheScreenSignedIn() throws Exception {
        Context context = BaseAtok.getInstance();
        SyncPreferences.reset();
        context.getSharedPreferences("sync_state", Context.MODE_PRIVATE).edit()
                .putString("account_name", "taro").commit();
        SyncPreferences.enableSync();
        // JobIntentService keeps the job scheduler of the app it first enqueued for; each test has its own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        AtokCloudSettingActivityTest.bindable(KeywordExpressService.class);
        SyncSettingsActivity activity = Robolectric.setupActivity(SyncSettingsActivity.class);
        // The fragment is looked up by this tag; if the activity adds it under another tag this is
        // null and every row lookup fails.
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("SyncSettingsFragment");
    }

    @After
    public void dropSingletons() throws Exception {
        new AtokCloudSettingActivityTest().dropSingletons();
    }

    private Preference row(int key) {
        // Preference keys are string resources, so the id is first resolved to its text; an
        // unknown key gives null.
        return fragment.findPreference(fragment.getString(key));
    }

    @Test
    public void manualSyncShowsItsProgressAndStartsTheSyncService() {
        // While signed in, the enable row is disabled and the manual row is enabled; the sign-out
        // test checks the reverse.
        assertFalse(row(R.string.pref_sync_enable).isEnabled());
        assertTrue(row(R.string.pref_sync_manual).isEnabled());

        row(R.string.pref_sync_manual).performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        JobScheduler scheduler = (JobScheduler) BaseAtok.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // 1000 is the id of the sync run job, the same id the job service test looks for.
        assertNotNull(scheduler.getPendingJob(1000));
    }

    @Test
    public void clearingTheSettingsSignsOutAfterConfirmation() {
        row(R.string.pref_sync_clear).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-out work is posted to the main looper, so it is drained before preferences and
        // rows are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SyncPreferences.isSyncEnabled());
        assertFalse(SyncPreferences.hasAccount());
        assertTrue(row(R.string.pref_sync_enable).isEnabled());
        assertFalse(row(R.string.pref_sync_manual).isEnabled());
    }
}
