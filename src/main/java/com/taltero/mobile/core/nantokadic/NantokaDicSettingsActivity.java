/*
 * Settings screen that toggles the NantokaDic feature and lists its trigger-prefix preferences.
 * onCreate sets up the toolbar and switch, loads the preference XML and binds AtokCloudDicService.
 * Once the binder arrives, a NantokaDicHandler is built and a genre load is started. Switch
 * changes go to the handler, and refreshState then resyncs the switch and the six preference rows
 * from the stored flag and the license check. The binding lasts from onCreate to onDestroy, and
 * each pause asks the service to reload the prefixes.
 */
package com.taltero.mobile.core.nantokadic;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.cloud.AbstractCloudServiceSignInActivity;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.welralin.atokmobile2.pv.service.R;

import handlers.NantokaDicHandler;

public final class NantokaDicSettingsActivity extends AbstractCloudServiceSignInActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat enableSwitch;

    private NantokaDicHandler handler;
    /**
     * Null until the service connects and again after it disconnects; the switch listener and
     * onPause both check it first.
     */
    private AtokCloudDicService cloudDicService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cloudDicService = ((AtokCloudDicService.LocalBinder) iBinder).getService();
            handler = new NantokaDicHandler(NantokaDicSettingsActivity.this, cloudDicService);
            // A null task means the service did not start the load, which is reported as the
            // genre-busy error; otherwise a progress indicator is shown while it runs.
            handler.loadTask = cloudDicService.loadGenresAsync(handler.genre);
            if (handler.loadTask != null) {
                showProgress();
            } else {
                showErrorDialog(getString(R.string.clouddic_message_error_genre_busy));
                dismissProgress();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // handler is left as it was; the null service alone is what gates onCheckedChanged.
            cloudDicService = null;
        }
    };

    @Override
    protected int getTitleResId() {
        return R.string.nantokadic_title;
    }

    @Override
    protected Dialog createConfirmDialog() {
        return null;
    }

    @Override
    public void refreshState() {
        NantokaDicPreferences prefs = NantokaDicPreferences.getInstance(this);
        if (enableSwitch != null) {
            // setChecked calls onCheckedChanged again only if the stored flag differs from the
            // switch's current state.
            enableSwitch.setChecked(prefs.isEnabled());
        }
        // The rows are usable only when the cloud license is valid and the feature is on; if
        // either is false, all six are greyed out.
        boolean enable = CloudLicenseChecker.getInstance(this).isLicensed() && prefs.isEnabled();
        findPreference(getString(R.string.pref_nantokadic_trigger)).setEnabled(enable);
        findPreference(getString(R.string.pref_nantokadic_prefix1)).setEnabled(enable);
        findPreference(getString(R.string.pref_nantokadic_prefix2)).setEnabled(enable);
        findPreference(getString(R.string.pref_nantokadic_prefix3)).setEnabled(enable);
        findPreference(getString(R.string.pref_nantokadic_prefix4)).setEnabled(enable);
        findPreference(getString(R.string.pref_nantokadic_prefix5)).setEnabled(enable);
        // Rebinding the rows shows the prefixes set in TriggerSettingActivity.
        getListView().invalidateViews();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ignores toggles that arrive before the service connects, because handler is still null
        // then.
        if (cloudDicService == null) {
            return;
        }
        if (isChecked) {
            handler.enable();
        } else {
            handler.disable();
        }
        // Re-reads the stored flag, so the switch shows what the handler actually saved.
        refreshState();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_service_settings);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setToolbar(toolbar);

        // Enable switch
        enableSwitch = (SwitchCompat) findViewById(R.id.enableSwitch);
        if (enableSwitch != null) {
            NantokaDicPreferences prefs = NantokaDicPreferences.getInstance(this);
            enableSwitch.setChecked(prefs.isEnabled());
            // The listener is attached after the initial setChecked, so restoring the stored state
            // does not call the handler.
            enableSwitch.setOnCheckedChangeListener(this);
            enableSwitch.setVisibility(View.VISIBLE);
        }

        addPreferencesFromResource(R.xml.nantokadic_pref);

        // BIND_AUTO_CREATE starts the service if needed; all service-dependent work waits for
        // onServiceConnected.
        bindService(new Intent(this, AtokCloudDicService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cloudDicService != null) {
            // Runs on leaving this screen, so prefixes edited from it are loaded by the service;
            // skipped if the service is not connected.
            cloudDicService.loadPrefixes();
        }
    }

}
