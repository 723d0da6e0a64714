/*
 * Decides when the MiviTia guidance dialog is due and hosts that dialog. Two flags in the
 * prefname_eternal preferences drive this: the show flag is set when a launcher is created, and
 * the react flag is set when the user answers the dialog. shouldShowGuidance chooses which flag
 * counts, showGuidanceIfNeeded launches this activity through createGuidanceLauncher, a positive
 * answer opens MiviTiaInitialSettingsActivity, and a negative answer just closes.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import analytics2.Analytics;
import analytics2.EventHolder;
import app.mivitia.MiviTiaSettings;
import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.service.NotificationHelper;
import com.welralin.atokmobile2.pv.service.R;

public class MiviTiaGuidanceDialogActivity extends EdgeToEdgeActivity implements GuidanceDialogFragment.GuidanceListener {
    private static boolean guidanceLaunched;

    /**
     * With useShowFlag, guidance is due until a launcher has been created once. Without it,
     * guidance is due until the dialog has been answered.
     */
    static boolean shouldShowGuidance(Context context, boolean useShowFlag) {
        if (useShowFlag) {
            return !isGuidanceShowPending(context);
        }
        return !isReactGuidanceShown(context);
    }

    public static boolean isReactGuidanceShown(Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefname_eternal), 0).getBoolean(context.getString(R.string.pref_mivitia_react_guidance), false);
    }

    /**
     * Returns null when guidance is not due or MiviTia is already enabled.
     */
    public static NotificationHelper.ActivityLauncher createGuidanceLauncher(Context context, boolean useShowFlag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefname_eternal), 0);
        MiviTiaSettings settings = MiviTiaSettings.getInstance(context);
        if (!shouldShowGuidance(context, useShowFlag) || settings.isEnabled()) {
            return null;
        }
        guidanceLaunched = true;
        // The show flag is written when the launcher is built, before any launch, so later calls
        // that use useShowFlag return null.
        sharedPreferences.edit().putBoolean(context.getString(R.string.pref_mivitia_show_guidance), true).apply();
        Intent intent = new Intent(context, MiviTiaGuidanceDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new NotificationHelper.ActivityLauncher(context, intent);
    }

    public static void markReactGuidanceShown(Context context) {
        context.getSharedPreferences(context.getString(R.string.prefname_eternal), 0).edit().putBoolean(context.getString(R.string.pref_mivitia_react_guidance), true).apply();
    }

    private static boolean isGuidanceShowPending(Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefname_eternal), 0).getBoolean(context.getString(R.string.pref_mivitia_show_guidance), false);
    }

    public static boolean showGuidanceIfNeeded(Context context, boolean useShowFlag) {
        return NotificationHelper.ActivityLauncher.launchIfNotNull(createGuidanceLauncher(context, useShowFlag));
    }

    @Override 
    public void onPositive() {
        // Either answer records the reaction, so calls without useShowFlag stop offering guidance.
        markReactGuidanceShown(this);
        Intent intent = new Intent(this, MiviTiaInitialSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override 
    public void onNegative() {
        markReactGuidanceShown(this);
        finish();
    }

    @Override 
    protected void onCreate(Bundle bundle) {
        setTitle("");
        // The theme is applied before super.onCreate so that it affects the views created there.
        setTheme(ThemeStyle.ofStandard(this).selectTheme(4));
        super.onCreate(bundle);
        // When the activity is recreated, the fragment manager restores the existing dialog
        // fragment; the tag check keeps a second one from being added.
        if (getSupportFragmentManager().findFragmentByTag("MiviTiaGuidanceDialogFragment") == null) {
            GuidanceDialogFragment.newInstance().show(getSupportFragmentManager(), "MiviTiaGuidanceDialogFragment");
        }
        // Sent on every onCreate, including recreations.
        Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.MIVITIA_SHOW_GUIDANCE));
    }
}
