/*
 * Turns cloud dictionary events into system notifications. showUrlNotification builds a
 * notification that opens a web address when tapped. notifyError maps a fetch error code to a
 * notification that opens a sign-in or setup screen, and it also logs the error to analytics. Both
 * are static helpers with no shared state.
 */
package com.taltero.mobile.core.clouddic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import analytics2.Analytics;
import com.taltero.mobile.core.cloud.AtokCloudSignInActivity;
import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.startpage.EnableGuideActivity;
import com.welralin.atokmobile2.pv.service.R;

/**
 * クラウド辞書の状態変化を通知するクラス
 */
abstract class CloudDicNotifier {

    /**
     * URLをクリックすると開く通知を出す
     */
    static void showUrlNotification(Context context, String title, String message, String url) {
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because the context may be a service rather than an activity.
        // CLEAR_TOP reuses an existing matching activity instead of stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationHelper.showIntentNotification(8, title, message, context, i);
    }

    /**
     * 辞書取得処理時に発生したエラーに応じて通知を行う。
     */
    static void notifyError(Context context, int errorCode) {
        // Only codes 10, 11 and 12 are handled. Any other code gives neither a notification nor a
        // log entry.
        switch (errorCode) {
            // 再アクティベートが必要
            case 10:
            // Codes 10 and 11 share one branch, and its notification opens the sign-in screen.
            case 11:
                NotificationHelper.showClassNotification(9, context.getString(R.string.clouddic_title),
                        context.getString(R.string.clouddic_notify_message_token_expired),
                        context, AtokCloudSignInActivity.class);
                Analytics.getInstance().logError(Analytics.EventType.ERROR_CLOUD_DIC_AUTO, context.getString(R
                        .string.clouddic_message_error_invalid_license),null);
                break;
            case 12:
                NotificationHelper.showClassNotification(9, context.getString(R.string.clouddic_title),
                        context.getString(R.string.clouddic_message_error_invalid_license),
                        context, EnableGuideActivity.class);
                Analytics.getInstance().logError(Analytics.EventType.ERROR_CLOUD_DIC_AUTO, context.getString(R
                        .string.clouddic_message_error_invalid_license),null);
                break;
        }
    }

}
