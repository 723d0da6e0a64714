/*
 * Hosts the settings screen. On a fresh start it puts a PassportSettingsFragment in the content
 * frame under a fixed tag. Each nested preference screen opened from it is pushed as another
 * PassportSettingsFragment rooted at that screen's key and added to the back stack. A new intent
 * resets the frame to a fresh root fragment and may finish and relaunch the control panel class.
 * The activity owns a BillingManager from onCreate to onDestroy, flushes the running input method
 * service's settings on pause, and recreates itself on resume if the standard theme no longer
 * matches the applied one.
 */
package com.taltero.mobile.core.service;

import app.prefs.PrefReader;
import app.prefs.PrefWriter;
import app.purchase.BillingManager;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import config.dictionary.ComponentClasses;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

public class BaseAtokControlPanel extends ThemedPreferenceActivityAppCompat
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    private BillingManager helper;

    private static final String TAG_FRAGMENT_MAIN = "BaseAtokControlPanelFragment";

    /**
     * Writes "0" only when no value is stored yet (the read falls back to -1), so a saved choice
     * is never overwritten; the value is stored as a string but read back as an int.
     */
    private void initDefaultGesturePosition() {
        PrefReader prefReader = new PrefReader(this);
        int position = prefReader.getIntSafe(R.string.pref_kbd_gesture_guide_correct_position_type, -1);
        if (position == -1) {
            PrefWriter.saveString(this, R.string.pref_kbd_gesture_guide_correct_position_type, String.valueOf(0));
        }
    }

    /**
     * True when the theme chosen in settings differs from the style this activity was built with.
     */
    private boolean isThemeChanged() {
        return getThemeStyle() != ThemeStyle.ofStandard(this);
    }

    /**
     * Only a "from" extra equal to "atok_menu" asks ReviewPrompter for a review with the settings
     * trigger; a missing extra is skipped by the null check.
     */
    private void handleLaunchIntent(Intent intent) {
        String launchFrom = intent.getStringExtra("from");
        if (launchFrom != null && launchFrom.equals("atok_menu")) {
            ReviewPrompter.requestReview(this, this, ReviewPrompter.ReviewTrigger.settings);
        }
    }

    /**
     * NEW_TASK allows starting from the application context, and CLEAR_TOP brings an existing
     * instance of the target forward, removing activities above it.
     */
    private void launchActivity(Class activityClass) {
        Intent intent = new Intent(getApplicationContext(), activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public BillingManager getHelper() {
        return helper;
    }

    public void finishAndLaunchMain() {
        finish();
        launchActivity(ComponentClasses.CONTROL_PANEL_CLASS);
    }

    /**
     * The screen's key goes in under the argument name PreferenceFragmentCompat reads as its root,
     * so the new fragment shows only that sub-screen. The key is also the tag and back stack name,
     * so Back returns to the caller. Returning true marks the request as handled.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Instantiate the new Fragment
        final Fragment fragment = new PassportSettingsFragment();
        final Bundle args = new Bundle();
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", pref.getKey());
        fragment.setArguments(args);

        // Replace the existing Fragment with the new Fragment
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, pref.getKey());
        ft.addToBackStack(pref.getKey());
        ft.commit();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_atok_control_panel);

        // Setup the action bar
        setSupportActionBar((androidx.appcompat.widget.Toolbar) findViewById(R.id.tool_bar));

        // After a recreation the fragment manager restores the existing fragment, so a new one is
        // placed only on a fresh start.
        if (savedInstanceState == null) {
            initDefaultGesturePosition();

            Fragment pf = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_MAIN);
            if (pf == null) pf = new PassportSettingsFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, pf, TAG_FRAGMENT_MAIN);
            ft.commit();
        }
        // Created on every onCreate, recreations included, and released in onDestroy.
        helper = new BillingManager(this);
        handleLaunchIntent(this.getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            helper.endConnection();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogHelper.logInfoTagged("ControlPanel", "onNewIntent");
        super.onNewIntent(intent);
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so with a null name every nested
        // screen is popped before the root is replaced.
        getSupportFragmentManager().popBackStack(null, 1);
        final Fragment pf = new PassportSettingsFragment();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, pf, TAG_FRAGMENT_MAIN);
        ft.commit();
        // Any non-null "atpcf" extra closes this instance and relaunches the control panel class;
        // the review check below still runs.
        if (intent.getStringExtra("atpcf") != null) {
            finishAndLaunchMain();
        }
        handleLaunchIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when the input method service is not running, in which case there is nothing to
        // flush.
        BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();
        if (s != null) {
            LogHelper.logInfoTagged(this, "save");
            s.flushSettings();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreating rebuilds the activity so the newly chosen theme takes effect.
        if (isThemeChanged()) {
            recreate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
