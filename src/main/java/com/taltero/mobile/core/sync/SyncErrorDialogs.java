/*
 * Turns a SyncError.MessageData into what the user sees when a sync fails. For an in-app failure
 * it builds an alert dialog. For an automatic sync it posts a system notification and logs an
 * analytics error event. Both paths check whether the data carries a URL and, if so, use it as the
 * target of a view intent.
 */
package com.taltero.mobile.core.sync;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import analytics2.Analytics;

import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

abstract class SyncErrorDialogs {

    static Dialog createErrorDialog(final Context context, final SyncError.MessageData data) {
        androidx.appcompat.app.AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(context);
        builder.setTitle(R.string.dialog_title_sync);
        // A link button appears only when both url and subtitle are non-empty. With a URL but an
        // empty subtitle, the dialog shows the message alone and the URL cannot be reached from
        // it.
        if (data.url.length() == 0 || data.subtitle.length() == 0) {
            builder.setMessage(data.message);
            builder.setNegativeButton(R.string.ok, null);
        } else {
            builder.setMessage(data.message + "\n\n" + data.subtitle);
            builder.setPositiveButton(R.string.open,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    });
            builder.setNegativeButton(context.getString(android.R.string.cancel), null);
        }
        return builder.create();
    }

    static void showErrorNotification(Context context, SyncError.MessageData data) {
        Intent intent = null;
        // With no URL, tapping the notification opens SyncSettingsActivity instead.
        if (data.url.length() > 0) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.url));
        } else {
            intent = new Intent(context, SyncSettingsActivity.class);
        }

        // NEW_TASK is needed because the activity is started through a pending intent rather than
        // from inside an existing activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationHelper.showExpandableActivityNotification(1, null,
                context.getString(R.string.dialog_title_sync),
                data.message,
                context, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE, false);
        Analytics.getInstance().logError(Analytics.EventType.ERROR_SYNC_AUTO, data.message, null);
    }
}
