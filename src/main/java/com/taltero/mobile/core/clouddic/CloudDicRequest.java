/*
 * Shared base for screens that drive cloud dictionary requests. It starts an asynchronous fetch
 * through the service, keeps the running Future and two pending flags, and handles the batch that
 * the service hands back through resultCallback. The flag set before a request decides which
 * success message handleResult shows. Subclasses supply onSignInComplete for the sign-in case.
 */
package com.taltero.mobile.core.clouddic;

import android.os.Handler;

import app.cloud.dic.CloudErrors;
import analytics2.Analytics;
import quatetix.SyncBatch;
import com.taltero.mobile.core.cloud.AbstractCloudServiceSignInActivity;
import com.welralin.atokmobile2.pv.service.R;

import java.util.concurrent.Future;

/**
 * クラウド辞書の要求処理に関する共通処理
 */
public abstract class CloudDicRequest {
    /**
     * 実行中の処理
     */
    public Future pendingRequest;

    /**
     * update要求実行中
     */
    volatile boolean updatePending = false;

    /**
     * サインイン処理中
     */
    private volatile boolean signInPending = false;

    private AbstractCloudServiceSignInActivity activity;


    private AtokCloudDicService service;

    public CloudDicRequest(AbstractCloudServiceSignInActivity activity, AtokCloudDicService service) {
        this.activity = activity;
        this.service = service;
    }

    /**
     * 処理結果を受け取るコールバック
     */
    public AtokCloudDicService.ReceiveCallback resultCallback = new AtokCloudDicService.ReceiveCallback() {

        @Override
        public void deliver(Object result) {
            handleResult((SyncBatch) result);
        }

        @Override
        public Handler getHandler() {
            // Supplies the activity's handler to the service for use with this callback.
            return activity.getHandler();
        }

        // Progress is dismissed and pendingRequest cleared on every delivery, even for a null
        // batch or a destroyed activity, so a new request can start; UI work runs only while the
        // activity lives. A batch that needs no sync is reported as an error. Otherwise
        // updatePending is checked before signInPending, so one result clears at most one flag.
        public void handleResult(SyncBatch batch) {
            activity.dismissProgress();
            pendingRequest = null;
            if (!activity.isActivityDestroyed() && batch != null) {
                if (!batch.needsSync()) {
                    activity.showErrorDialog(CloudErrors.errorMessage(service, batch.getKind()));
                    Analytics.getInstance().logError(Analytics.EventType.ERROR_RECEIVE_CLOUD_DIC, CloudErrors
                            .errorMessage(service, batch.getKind()), (long) batch.getKind());
                } else if (updatePending) {
                    activity.showToast(R.string.cloud_toast_update_success);
                    updatePending = false;
                } else if (signInPending) {
                    onSignInComplete();
                    activity.showToast(R.string.cloud_activate_message_signed_in);
                    signInPending = false;
                }
                // Word counts are kept only by the settings screen, and the refreshState call that
                // follows shows them.
                if ((batch.isActive() || batch.needsSync()) && activity instanceof CloudDicSettingsActivity) {
                    ((CloudDicSettingsActivity) activity).countWords(batch.getItems());
                }
                activity.refreshState();
            }
        }
    };


    public void fetchDictionary() {
        // Fetches only when the service has no genres yet; otherwise the call does nothing.
        if (service.getGenres().isEmpty()) {
            // The Future is stored and tested in one step. Null means the request could not start,
            // so the service is disabled and the error is shown. A started request marks sign-in
            // as pending for handleResult.
            if ((pendingRequest = service.receiveAllAsync(resultCallback)) == null) {
                service.disable(true);
                activity.showErrorDialog(activity.getString(R.string.clouddic_message_error_network_unknown));
                Analytics.getInstance().logError(Analytics.EventType.ERROR_RECEIVE_CLOUD_DIC,activity.getString
                        (R.string.clouddic_message_error_network_unknown),null);
            } else {
                // サインインシーケンスの結果によっては後続処理を行う
                signInPending = true;
                activity.showProgress();
            }
        }
    }

    protected abstract void onSignInComplete();
}
