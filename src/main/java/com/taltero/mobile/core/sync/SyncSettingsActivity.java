/*
 * Settings screen that hosts SyncSettingsFragment below a toolbar and calls setSettingsPageVisible
 * with false each time it resumes.
 */
package com.taltero.mobile.core.sync;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

public final class SyncSettingsActivity extends ThemedPreferenceActivityAppCompat {

    private static final String FRAGMENT_TAG = "SyncSettingsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_settings);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Only on first creation: after re-creation the fragment manager restores the fragment
        // itself, and committing again would swap out the restored instance.
        if (savedInstanceState == null) {
            // Reuses a fragment already registered under the tag, creating one only if none is
            // found.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (fragment == null) {
                fragment = new SyncSettingsFragment();
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, fragment, FRAGMENT_TAG);
            transaction.commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from other screens, not just the first start.
        BaseAtokInputMethodService.setSettingsPageVisible(this, false);
    }
}
