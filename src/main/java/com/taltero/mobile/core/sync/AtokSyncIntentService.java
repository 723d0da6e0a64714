/*
 * Runs one synchronization as queued background work and reports its outcome. start packs an
 * optional ResultReceiver and an auto flag into an Intent and enqueues it. onHandleWork then runs
 * synchronize, which replaces a missing result with an application error and updates the sync
 * preferences. sendResult maps the SyncError to a ResultCode plus message data for the receiver.
 * SyncResultReceiver unpacks that Bundle on its Handler's thread and passes it to a listener,
 * which is how the job service and broadcast receiver learn the result.
 */
package com.taltero.mobile.core.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;

import app.passport.AsyncRunner;
import app.passport.PassportUtils;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncRunner;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import syncstate.SyncJobState;

public final class AtokSyncIntentService extends JobIntentService {
    private static final String TAG = AtokSyncIntentService.class.getSimpleName();

    /**
     * ALREADY_UPDATE is the (2, 2) case, SUCCESS any other result isSuccess accepts, ERROR
     * everything else.
     */
    enum ResultCode {
        SUCCESS,
        ALREADY_UPDATE,
        ERROR,
    }

    /**
     * Fixed job id used on every enqueueWork call for this class; JobIntentService expects one id
     * per service class.
     */
    private static final int JOB_ID = 1000;

    private static final String KEY_RECEIVER_ID = "key_receiver";
    private static final String KEY_AUTO_SYNC_ID = "key_auto_sync";

    /**
     * Accepts three kinds of result: an outright success and the codes (2, 2) and (2, 650) as
     * matched by SyncError.matches. It decides both the last-sync date update and the reported
     * code.
     */
    private boolean isSuccess(SyncError result) {
        if (result.isSuccess()) {
            return true;
        }

        if (result.matches(2, 2)) {
            return true;
        }

        if (result.matches(2, 650)) {
            return true;
        }

        return false;
    }

    private void sendResult(Intent intent, SyncError result) {
        ResultReceiver receiver = intent.getParcelableExtra(KEY_RECEIVER_ID);
        if (receiver != null) {
            ResultCode code = ResultCode.ERROR;
            // (2, 2) is tested before isSuccess because isSuccess also accepts it; reversing the
            // order would report it as SUCCESS instead of ALREADY_UPDATE.
            if (result.matches(2, 2)) {
                code = ResultCode.ALREADY_UPDATE;
            } else if (isSuccess(result)) {
                code = ResultCode.SUCCESS;
            }

            boolean auto = intent.getBooleanExtra(KEY_AUTO_SYNC_ID, false);
            // The auto flag selects the message context for toMessageData: 3 for automatic runs, 0
            // otherwise, including intents without the extra.
            int messageContext = auto ? 3 : 0;
            SyncError.MessageData data = result.toMessageData(messageContext);

            Bundle bundle = new Bundle();
            bundle.putSerializable(SyncResultReceiver.KEY_RESULT, code);
            bundle.putParcelable(SyncResultReceiver.KEY_MESSAGE, data);
            // The int result code is always 0; SyncResultReceiver ignores it and reads only the
            // Bundle.
            receiver.send(0, bundle);
        }
    }

    public static void start(Context context, ResultReceiver receiver, boolean auto) {
        Intent intent = new Intent(context, AtokSyncIntentService.class);
        // The receiver extra is added only when non-null; without it sendResult finds no receiver
        // and sends nothing.
        if (receiver != null) {
            intent.putExtra(KEY_RECEIVER_ID, receiver);
        }
        intent.putExtra(KEY_AUTO_SYNC_ID, auto);
        JobIntentService.enqueueWork(context, AtokSyncIntentService.class, JOB_ID, intent);
    }

    private SyncError synchronize() {
        SyncError result = null;
        try {
            result = SyncRunner.runSync();
        } catch (Exception e) {
            LogHelper.logErrorWithCause(TAG, "synchronize() was failed.", e);

        } finally {
            if (result == null) {
                // An exception leaves result null, so the substitute error is set here and the
                // bookkeeping below still runs for failed attempts.
                result = SyncError.fromApplication(4);
            }

            long current = System.currentTimeMillis();
            // The completion time is stored for every run that reaches this block, the last-sync
            // time only for successful ones, and any pending retry request is cleared either way.
            SyncPreferences.setLastSyncCompleteDate(current);
            if (isSuccess(result)) {
                SyncPreferences.setLastSyncDate(current);
            }
            SyncPreferences.setRetryRequested(false);

            if (SystemUtils.isTabletUiAllowed()) {
                // A failed run moves NORMAL or SYNC_ON_INPUT_VIEW to SYNC_ON_INPUT_VIEW; a failed
                // run in USE_INTERVAL_SINCE_LAST_SUCCESS and every successful run end in NORMAL.
                // None of this happens unless tablet UI is allowed.
                if (!isSuccess(result) && SyncPreferences.getJobState() != SyncJobState.USE_INTERVAL_SINCE_LAST_SUCCESS) {
                    SyncPreferences.setJobState(SyncJobState.SYNC_ON_INPUT_VIEW);
                } else {
                    // Do not change job state from USE_INTERVAL_SINCE_LAST_SUCCESS to SYNC_ON_INPUT_VIEW
                    SyncPreferences.setJobState(SyncJobState.NORMAL);
                }
            }
        }
        return result;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SyncError result = synchronize();
        boolean successful = isSuccess(result);
        sendResult(intent, result);

        // Sampling decides whether an extra check is submitted after the result is sent; it does
        // not change the sync outcome.
        if (PassportUtils.shouldSample(true)) {
            new AsyncRunner().submitCheck(null, this);
        }

        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.logDebugTagged(TAG, "onDestroy called");
    }


    /**
     * Delivers the service's Bundle to a ResultListener; the Handler given to the constructor
     * picks the thread onReceiveResult runs on.
     */
    static class SyncResultReceiver extends ResultReceiver {
        private static final String KEY_RESULT = "key_result";
        private static final String KEY_MESSAGE = "key_message";

        interface ResultListener {
            void onResult(ResultCode resultCode, SyncError.MessageData messageData);
        }

        private ResultListener listener;

        SyncResultReceiver(Handler handler, ResultListener listener) {
            super(handler);
            this.listener = listener;
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
           ResultCode result = (ResultCode) resultData.get(KEY_RESULT);
           SyncError.MessageData message = resultData.getParcelable(KEY_MESSAGE);
           // A Bundle without a ResultCode is dropped; the message may still be null when the
           // listener is called.
           if (listener != null && result != null) {
               listener.onResult(result, message);
           }
        }
    }

}
