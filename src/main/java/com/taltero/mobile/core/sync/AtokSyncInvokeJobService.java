/*
 * Scheduled job that decides, through SyncJobChecker, whether to start an automatic sync.
 * onStartJob returns true to keep the job open and finishes it from the checker callback. There
 * each status chooses between cancelling the scheduled job, finishing quietly, asking for a retry,
 * or enqueueing AtokSyncIntentService with a receiver that turns error messages into
 * notifications.
 */
package com.taltero.mobile.core.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.Handler;
import android.os.ResultReceiver;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;

public class AtokSyncInvokeJobService extends JobService {

    private static final String TAG = AtokSyncInvokeJobService.class.getCanonicalName();

    /**
     * Built from the package name and this class's canonical name, which is also the log tag.
     */
    public static final ComponentName COMPONENT =
            new ComponentName("com.welralin.atokmobile2.pv.service", TAG);

    static String getTag() {
        return TAG;
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        SyncJobChecker.Callback listener = new SyncJobChecker.Callback() {
            @Override
            public void onStatus(SyncJobChecker.Status state) {
                LogHelper.logDebugTagged(getTag(), state.getMessage());
                // Defaults to true, so the statuses that break without changing it
                // (EXECUTING_EXPRESS, SHOWING_DICTIONARY_UTILITY, NO_NETWORK, NO_WIFI) ask the
                // scheduler to run this job again later.
                boolean wantReschedule = true;
                switch (state) {
                    case ILLEGAL:
                    case NOT_CURRENT_IM:
                        // ILLEGAL and NOT_CURRENT_IM cancel the scheduled sync job as well as
                        // ending this run without a retry.
                        SyncScheduler.cancelSyncJob(getApplicationContext());
                        wantReschedule = false;
                        break;
                    case EXECUTING_ANOTHER:
                    case INTERVAL_NOT_ELAPSED:
                        wantReschedule = false;
                        break;
                    case EXECUTING_EXPRESS:
                    case SHOWING_DICTIONARY_UTILITY:
                    case NO_NETWORK:
                    case NO_WIFI:
                        break;
                    case READY:
                        ResultReceiver receiver = new AtokSyncIntentService.SyncResultReceiver(new Handler(),
                                new AtokSyncIntentService.SyncResultReceiver.ResultListener() {
                            @Override
                            public void onResult(AtokSyncIntentService.ResultCode resultCode, SyncError.MessageData messageData) {
                                // default falls through into the SUCCESS/ALREADY_UPDATE break, so
                                // only ERROR reaches the notification, and only with a non-empty
                                // message; for example, ERROR with an empty message shows nothing.
                                switch (resultCode) {
                                    default:
                                        if (messageData != null) {
                                            String message = messageData.message;
                                            if (message != null && message.length() > 0) {
                                                SyncErrorDialogs.showErrorNotification(getApplicationContext(), messageData);
                                            }
                                        }
                                    case SUCCESS:
                                    case ALREADY_UPDATE:
                                        break;
                                }
                            }
                        });
                        // jobFinished follows right after enqueueing, so the job ends before the
                        // sync itself runs; the outcome arrives later through the receiver.
                        AtokSyncIntentService.start(getApplicationContext(), receiver, true);
                        wantReschedule = false;
                        break;
                    default:
                        LogHelper.logWarningTagged(getTag(),
                                "unexpected condition. newly defined?");
                        wantReschedule = false;
                        break;
                }
                jobFinished(jobParameters, wantReschedule);
            }
        };

        SyncJobChecker checker = new SyncJobChecker(getApplicationContext(), listener);
        checker.check();

        // true tells the system the work continues until jobFinished is called from the callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false means a job stopped by the system is not rescheduled.
        return false;
    }
}
