/*
 * Hosts a sync guidance dialog fragment and provides static checks that decide whether that
 * guidance is offered. prepareGuidanceLaunch performs a one-time transfer of user dictionary
 * words. Then, while the guidance preference is on, it turns the preference off, reloads sync
 * preferences, and returns a launcher when sync data or a dictionary exists. guidanceActive is set
 * when a launcher is built and cleared in onDestroy. Accepting enables and schedules sync and
 * opens sync settings; declining shows a notice, runs the passport-counter check, and finishes.
 */
package com.taltero.mobile.core.startpage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.dictionary.DictionaryFiles;
import com.taltero.mobile.core.dictionary.UserDictionaryStore;
import com.taltero.mobile.core.service.NotificationHelper;
import com.taltero.mobile.core.sync.SyncScheduler;
import com.taltero.mobile.core.sync.SyncSettingsActivity;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

import java.io.File;
import java.io.IOException;

/**
 * 同期設定等へ誘導するダイアログを起動するActivity
 */
public final class SyncApGuidanceDialogActivity extends EdgeToEdgeActivity implements SyncapGuidanceDialog.GuidanceListener {
    /**
     * Static, so its value is shared across instances and readable through getGuidanceActive.
     */
    private static boolean guidanceActive;

    public static boolean getGuidanceActive() {
        return guidanceActive;
    }

    /**
     * A missing key counts as enabled.
     */
    private static boolean isGuidanceEnabled(Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefname_eternal), MODE_PRIVATE)
                .getBoolean(context.getString(R.string.pref_syncap_show_guidance), true);
    }

    /**
     * True when sync is configured or a dictionary file exists, and the guidance preference is
     * still on; it reads the preference without clearing it.
     */
    static boolean shouldShowGuidance(Context context) {
        Context applicationContext = context.getApplicationContext();
        return (SyncPreferences.isSyncConfigured(applicationContext) || hasDictionaryFile(context)) && isGuidanceEnabled(context);
    }

    /**
     * 初回のみ登録単語の移行を行い、同期設定へのガイダンスが必要であれば
     * ガイダンス画面を起動するLauncherを返す。不要であればnullを返す。
     *
     * @param context
     * @return ガイダンス画面を起動するLauncher、またはnull
     */
    public static NotificationHelper.ActivityLauncher prepareGuidanceLaunch(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefname_eternal), MODE_PRIVATE);

        boolean hasDictionary = false;
        // The transfer flag is written before the save runs, and an IOException is only logged, so
        // a failed transfer is not tried again.
        if (!settings.getBoolean(context.getString(R.string.pref_registered_words_transfer), false)) {
            LogHelper.logDebugTagged("SyncApGuidanceDialogActivity", "user dictionary transfer starts");
            settings.edit().putBoolean(context.getString(R.string.pref_registered_words_transfer), true)
                    .apply();

            // Checked before saveDictionary runs, so it reflects whether the file existed before
            // the transfer.
            hasDictionary = hasDictionaryFile(context);
            UserDictionaryStore store = UserDictionaryStore.open(context);
            try {
                store.saveDictionary(context);
            } catch (IOException e) {
                LogHelper.logErrorTagged("SyncApGuidanceDialogActivity", e.getMessage() + "");
            } finally {
                // Closed in finally, whether the save succeeds or fails.
                store.close();
            }
        }

        // The preference is cleared before the decision, so guidance is offered at most once even
        // when no launcher is returned.
        if (isGuidanceEnabled(context)) {
            SyncPreferences.reset();
            settings.edit().putBoolean(context.getString(R.string.pref_syncap_show_guidance), false)
                    .apply();

            SyncPreferences.reload();
            // Example: with no sync data and the transfer done on an earlier run, hasDictionary
            // stays false and null is returned.
            if (SyncPreferences.hasSyncData() || hasDictionary) {
                guidanceActive = true;
                Intent intent = new Intent(context, SyncApGuidanceDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra_reason_required_activity", 7);
                return new NotificationHelper.ActivityLauncher(context, intent);
            }
        }

        return null;
    }

    /**
     * 同期設定や辞書転送のための起動を行う。
     */
    public static boolean shouldLaunchGuidance(Context context) {
        return NotificationHelper.ActivityLauncher.launchIfNotNull(prepareGuidanceLaunch(context));
    }

    private static boolean hasDictionaryFile(Context context) {
        File dictionary = DictionaryFiles.getDictionaryFile(context);
        return dictionary != null && dictionary.exists();
    }

    @Override
    public void onPositive() {
        // Sync is enabled before the schedule and settings screen, so both see it switched on.
        SyncPreferences.enableSync();

        SyncScheduler.scheduleSync(getApplicationContext());

        startActivity(new Intent(this, SyncSettingsActivity.class));
        finish();
    }

    @Override
    public void onNegative() {
        AlertDialogBuilder.newBuilder(this, R.style.Theme_WhiteDialog)
                .setTitle(R.string.dialog_title_syncap_later)
                .setMessage(R.string.dialog_message_syncap_later)
                .setPositiveButton(R.string.close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The passport-counter check runs after the notice closes, and its result
                        // is ignored.
                        PassportCounterGuidanceDialog.shouldShowGuidance(getApplicationContext(), null);
                        finish();
                    }
                })
                .setCancelable(true)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle("");
        // The theme is set before super.onCreate so it applies to this activity's window.
        setTheme(ThemeStyle.ofStandard(this).selectTheme(4));
        super.onCreate(savedInstanceState);
        // The tag check stops a second dialog from being added when the activity is recreated with
        // the fragment already restored.
        if (getSupportFragmentManager().findFragmentByTag("SyncApGuidanceDialogFragment") == null) {
            SyncapGuidanceDialog.newInstance().show(getSupportFragmentManager(), "SyncApGuidanceDialogFragment");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        guidanceActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the need-action notification on each resume.
        NotificationHelper.cancelNeedActionNotification(this);
    }
}
