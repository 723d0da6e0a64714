/*
 * Posts the two TorviLix status notifications through NotificationHelper. Each is built from the
 * TorviLix title, a message string and the activity class it names: new content points to the
 * settings screen, and an expired token points to cloud sign-in.
 */
package com.taltero.mobile.core.torvilix;

import android.content.Context;

import com.taltero.mobile.core.cloud.AtokCloudSignInActivity;
import com.taltero.mobile.core.common.NotificationHelper;
import com.welralin.atokmobile2.pv.service.R;

/**
 * 通知関連の処理をまとめたクラス。
 *
 */
abstract class TorviLixNotifier {
    /**
     * The new-content notice passes TorviLixSettingsActivity as its target class.
     */
    static void showNewContentNotification(Context context) {
        NotificationHelper.showClassNotification(
                5,
                context.getString(R.string.torvilix_title),
                context.getString(R.string.torvilix_notify_message_new_contents),
                context, TorviLixSettingsActivity.class
        );
    }

    static void showTokenExpiredNotification(Context context) {
        // Passes 7 where the new-content notice passes 5, and targets the cloud sign-in activity
        // instead of the settings screen.
        NotificationHelper.showClassNotification(
                7,
                context.getString(R.string.torvilix_title),
                context.getString(R.string.torvilix_notify_message_token_expired),
                context, AtokCloudSignInActivity.class
        );
    }
}
