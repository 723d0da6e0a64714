/*
 * Drives TorviLix sync for a sign-in activity: startSync and stopSync change the service's enabled
 * state, and fetch or receive requests submitted with callback come back through onSyncResult. Two
 * flags choose what a successful result does: updatePending shows an update toast, while
 * signInPending stores the fetched contents and enables the service. task holds the request in
 * flight and is cleared when its result arrives.
 */
package com.taltero.mobile.core.torvilix;

import android.os.Handler;
import android.widget.Toast;

import app.torvilix.ErrorMessages;

import analytics2.Analytics;

import com.taltero.mobile.core.cloud.AbstractCloudServiceSignInActivity;
import com.welralin.atokmobile2.pv.service.R;

import sync.SyncResult;

import java.util.concurrent.Future;

/**
 * TorviLix の設定・同期フローを制御するクラス。
 *
 */
public class TorviLixSyncController {
    /**
     * Last submitted request, or null when none was accepted or its result has arrived; the
     * activity also writes it.
     */
    Future task;
    volatile boolean updatePending = false;
    private volatile boolean signInPending = false;

    AtokTorviLixService.Callback callback = new AtokTorviLixService.Callback() {
        @Override
        public void deliver(Object result) {
            onSyncResult((SyncResult) result);
        }

        public void onSyncResult(SyncResult result) {
            activity.dismissProgress();
            // Progress and task are cleared before the destroyed check, so a finished request
            // never stays marked as running even when nothing else is shown.
            task = null;

            if (activity.isDestroyed()) return;

            if (result.isSuccess()) {
                // update content infos view
                if (activity instanceof TorviLixSettingsActivity) {
                    ((TorviLixSettingsActivity) activity).updateView(result.contents);
                }

                // updatePending wins over signInPending; a result with both set shows the update
                // toast and leaves signInPending set for a later result.
                if (updatePending) {
                    activity.showToast(R.string.cloud_toast_update_success);
                    updatePending = false;
                }
                else if (signInPending) {
                    // fetched contents
                    torviLixService.updateContentInfos(result.contents);
                    // enable contents
                    torviLixService.setEnabledState(true, false);
                    Toast.makeText(activity, R.string.cloud_activate_message_signed_in, Toast.LENGTH_LONG).show();
                    signInPending = false;
                }
            } else if (result.hasStatusError()) {
                activity.showErrorDialog(ErrorMessages.getSearchErrorMessage(torviLixService, result.statusCode));
                Analytics.getInstance().logError(Analytics.EventType.ERROR_RECEIVE_TORVILIX, ErrorMessages.getSearchErrorMessage(torviLixService, result.statusCode), (long)result.statusCode);
            } else if (result.hasError()) {
                activity.showErrorDialog(ErrorMessages.getErrorText(torviLixService, result.errorCode));
                Analytics.getInstance().logError(Analytics.EventType.ERROR_RECEIVE_TORVILIX, ErrorMessages.getErrorText(torviLixService, result.errorCode), (long)result.errorCode);
            }
            // Every result for a live activity ends in a refresh, so the switch and list follow
            // the saved preference.
            activity.refreshState();
        }

        @Override
        public Handler getHandler() {
            return activity.getHandler();
        }
    };

    private AbstractCloudServiceSignInActivity activity;
    private AtokTorviLixService torviLixService;

    public TorviLixSyncController(AbstractCloudServiceSignInActivity activity, AtokTorviLixService torviLixService) {
        this.activity = activity;
        this.torviLixService = torviLixService;
    }

    /**
     * 同期を停止する。
     */
    public void stopSync() {
        torviLixService.setEnabledState(false, false);
    }

    /**
     * 同期を開始する。
     */
    public void startSync() {
        // With no content infos yet, enabling waits for a receive: signInPending makes the
        // callback enable the service on success. A null task shows a network error and enables
        // nothing.
        if (torviLixService.getContentInfos().isEmpty()) {
            // contentInfos が無い場合
            task = torviLixService.submitReceive(callback);
            if (task != null) {
                activity.showProgress();
                signInPending = true;
            } else {
                activity.showErrorDialog(activity.getString(R.string.torvilix_message_error_network_network));
            }
        } else {
            torviLixService.setEnabledState(true, false);
        }
    }
}
