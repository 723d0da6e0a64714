/*
 * Broadcast entry point for automatic sync that runs the same SyncJobChecker as the job service
 * but reacts by scheduling instead of finishing a job. Busy or too-early statuses schedule another
 * sync, and transient conditions go to scheduleAlarmIfNeeded. NOT_CURRENT_IM and ILLEGAL do
 * nothing, and READY enqueues an automatic sync and schedules the next one.
 */
package com.taltero.mobile.core.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ResultReceiver;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;

public class AtokSyncInvokeReceiver extends BroadcastReceiver {
    private static final String TAG = AtokSyncInvokeReceiver.class.getSimpleName();
    static String getTag() { return TAG; }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The callback captures the final context so it can schedule and start work whenever the
        // checker reports.
        SyncJobChecker.Callback listener = new SyncJobChecker.Callback() {
            @Override
            public void onStatus(SyncJobChecker.Status state) {
                LogHelper.logDebugTagged(getTag(), state.getMessage());
                switch (state) {
                    case EXECUTING_ANOTHER:
                        SyncScheduler.scheduleSync(context);
                        break;
                    case EXECUTING_EXPRESS:
                    case SHOWING_DICTIONARY_UTILITY:
                    case NO_NETWORK:
                    case NO_WIFI:
                        // These four statuses are handed to scheduleAlarmIfNeeded rather than
                        // scheduleSync.
                        SyncScheduler.scheduleAlarmIfNeeded(context);
                        break;
                    case NOT_CURRENT_IM:
                    case ILLEGAL:
                        break;
                    case INTERVAL_NOT_ELAPSED:
                        SyncScheduler.scheduleSync(context);
                        break;
                    case READY:
                        ResultReceiver receiver = new AtokSyncIntentService.SyncResultReceiver(new Handler(),
                                new AtokSyncIntentService.SyncResultReceiver.ResultListener() {
                                    @Override
                                    public void onResult(AtokSyncIntentService.ResultCode resultCode, SyncError.MessageData messageData) {
                                        // Same fall-through as in the job service: only a code
                                        // other than SUCCESS or ALREADY_UPDATE, with a non-empty
                                        // message, produces an error notification.
                                        switch (resultCode) {
                                            default:
                                                if (messageData != null) {
                                                    String message = messageData.message;
                                                    if (message != null && message.length() > 0) {
                                                        SyncErrorDialogs.showErrorNotification(context, messageData);
                                                    }
                                                }
                                            case SUCCESS:
                                            case ALREADY_UPDATE:
                                                break;
                                        }
                                    }
                                });
                        AtokSyncIntentService.start(context, receiver, true);
                        // The next sync is scheduled right after enqueueing, without waiting for
                        // this sync's result.
                        SyncScheduler.scheduleSync(context);
                        break;
                    default:
                        LogHelper.logWarningTagged(getTag(),
                                "unexpected condition. newly defined?");
                        break;
                }
            }
        };
        SyncJobChecker checker = new SyncJobChecker(context, listener);
        checker.check();
    }

}
