/*
 * Shows a one-time guidance dialog about the passport counter and can send the user to its
 * settings. createGuidanceRequest returns null when the guidance is switched off, sending is
 * already configured, there is no passport license, the feature terms are not agreed, or the
 * focused editor belongs to this app. The activity hosts CounterGuidanceDialog and receives its
 * answers through GuidanceListener.
 */
package com.taltero.mobile.core.startpage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.FeatureAccess;
import com.taltero.mobile.core.counter.PassportCounterSettingsActivity;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.service.NotificationHelper;
import setup.AppSetup;

public final class PassportCounterGuidanceDialog extends EdgeToEdgeActivity
        implements CounterGuidanceDialog.GuidanceListener {

    /**
     * Checks run in order and the first failing one returns null. A null EditorInfo skips only the
     * package comparison, which ignores case. The intent carries reason code 7.
     */
    public static NotificationHelper.ActivityLauncher createGuidanceRequest(Context context, EditorInfo info) {
        if (!AppSetup.shouldShowCounterGuidance(context)) {
            return null;
        }
        if (AppSetup.isSendConfigured(context)) {
            return null;
        }
        if (LicenseManager.getInstance(context).getPassportLicense() == null) {
            return null;
        }
        if (!FeatureAccess.isAgreed(context)) {
            return null;
        }
        if (info != null) {
            String ourPkgName = context.getApplicationInfo().packageName;
            if (ourPkgName.equalsIgnoreCase(info.packageName)) {
                return null;
            }
        }
        Intent reasonIntent = new Intent(context, PassportCounterGuidanceDialog.class);
        reasonIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        reasonIntent.putExtra("extra_reason_required_activity", 7);
        return new NotificationHelper.ActivityLauncher(context, reasonIntent);
    }

    public static boolean shouldShowGuidance(Context context, EditorInfo info) {
        return NotificationHelper.ActivityLauncher.launchIfNotNull(createGuidanceRequest(context, info));
    }

    /**
     * Positive opens the counter settings; both answers end this host activity.
     */
    @Override
    public void onPositive() {
        PassportCounterSettingsActivity.launch(this);
        finish();
    }

    @Override
    public void onNegative() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle("");
        // The theme is set before super.onCreate so the window is created with it.
        int theme = ThemeStyle.ofStandard(this).selectTheme(4);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        // Zero for both resources turns off the transition animation.
        overridePendingTransition(0, 0);

        String tag = "PassportCounterGuidanceDialogFragment";
        // After a recreation the fragment manager already holds the dialog under this tag, so it
        // is neither shown twice nor does it clear the flag again. The flag is cleared on first
        // display, so later requests return null.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            AppSetup.setShowCounterGuidance(this, false);

            CounterGuidanceDialog counterDialog = CounterGuidanceDialog.newInstance();
            counterDialog.show(getSupportFragmentManager(), tag);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the need-action notification each time the screen comes to the front.
        NotificationHelper.cancelNeedActionNotification(this);
    }
}
