/*
 * Decides whether an automatic sync may start now and reports the outcome to a Callback as a
 * Status. check() runs its tests in a fixed order and reports the first one that fails, so earlier
 * conditions win; for example, a missing account reports ILLEGAL even when there is no network.
 * Most outcomes are reported synchronously. When the keyword express service is running, the
 * checker binds to it instead, and the answer arrives later through connection, which unbinds once
 * it has read the service's busy state. The context is held only weakly, so a checker that
 * outlives its context reports ILLEGAL.
 */
package com.taltero.mobile.core.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.net.NetworkUtils;

import syncstate.SyncJobState;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;

import java.lang.ref.WeakReference;

class SyncJobChecker {

    /**
     * Held weakly so that a pending check does not keep an activity or service alive.
     */
    private WeakReference contextRef;
    private Callback callback;

    SyncJobChecker(Context context, Callback callback) {
        this.contextRef = new WeakReference(context);
        this.callback = callback;
    }

    void check() {
        Context context = (Context) contextRef.get();

        if (context == null) {
            callback.onStatus(Status.ILLEGAL);
            return;
        }

        if (!SyncPreferences.hasAccount() || !SyncPreferences.isSyncEnabledAndAuto()) {
            callback.onStatus(Status.ILLEGAL);
            return;
        }

        if (!SystemUtils.isDefaultInputMethod(context)) {
            callback.onStatus(Status.NOT_CURRENT_IM);
            return;
        }

        if (BaseAtok.isShowingDictionaryUtility()) {
            callback.onStatus(Status.SHOWING_DICTIONARY_UTILITY);
            return;
        }

        if (SystemUtils.isServiceRunning(context, AtokSyncIntentService.class.getCanonicalName())) {
            callback.onStatus(Status.EXECUTING_ANOTHER);
            return;
        }

        // The since-last-success form of the interval test is used only with tablet UI and job
        // state USE_INTERVAL_SINCE_LAST_SUCCESS; otherwise the other timestamp is compared, as in
        // SyncScheduler.isIntervalElapsed.
        boolean intervalElapsed = SyncScheduler.isIntervalElapsed(
                SystemUtils.isTabletUiAllowed() && SyncPreferences.getJobState() == SyncJobState.USE_INTERVAL_SINCE_LAST_SUCCESS);
        if (!intervalElapsed) {
            callback.onStatus(Status.INTERVAL_NOT_ELAPSED);
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onStatus(Status.NO_NETWORK);
            return;
        }

        // Wi-Fi is required only when the Wi-Fi sync preference is set; otherwise any available
        // network passes.
        if (SyncPreferences.isWifiSyncAllowed()) {
            if (!NetworkUtils.isWifiConnected(context)) {
                // 未接続ならその場で終了。
                callback.onStatus(Status.NO_WIFI);
                return;
            }
        }

        // Returns without reporting. The status is sent from connection once the bind completes,
        // as either EXECUTING_EXPRESS or READY.
        if (SystemUtils.isServiceRunning(context, KeywordExpressService.class.getCanonicalName())) {
            // Expressが動いているかチェックする
            Intent serviceIntent = new Intent(context.getApplicationContext(), KeywordExpressService.class);
            context.getApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            return;
        }

        callback.onStatus(Status.READY);
    }

    /**
     * The binder is cast to KeywordExpressService.LocalBinder, so this connection works only with
     * that service's binder.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogHelper.logDebugTagged("feedServiceConnection", "onServiceConnected");

            KeywordExpressService.LocalBinder binder = (KeywordExpressService.LocalBinder) service;
            KeywordExpressService feedService = binder.getService();

            if (feedService.isBusy()) {
                LogHelper.logDebugTagged("feedServiceConnection", "feed service is receiving");
                callback.onStatus(Status.EXECUTING_EXPRESS);
            } else {
                LogHelper.logDebugTagged("feedServiceConnection", "feed service is not working");
                callback.onStatus(Status.READY);
            }
            // Unbinds through the service's application context, the same kind of context check()
            // used to bind.
            feedService.getApplicationContext().unbindService(connection);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection with the service disconnects,
            // potentially
            // because its process crashed.
            LogHelper.logDebugTagged("feedServiceConnection", "service connection successfully disconnected");
        }
    };

    /**
     * Each constant carries a log-style message, available through getMessage, that describes the
     * action taken for that outcome. Acting on it is left to the callback.
     */
    enum Status {
        ILLEGAL("sync service job removing: no authentication or auto sync disabled"),
        NOT_CURRENT_IM("sync service job removing: current im is not ATOK"),
        EXECUTING_ANOTHER("sync service postponed: another sync service executing"),
        EXECUTING_EXPRESS("sync service retry requested: feed service executing"),
        SHOWING_DICTIONARY_UTILITY("sync service retry requested: dictionary utility showing"),
        NO_NETWORK("sync service retry requested: due to no network"),
        NO_WIFI("sync service retry requested: due to no wifi"),
        INTERVAL_NOT_ELAPSED("interval not elapsed"),
        READY("start sync service");

        private String message;

        Status(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    interface Callback {

        void onStatus(Status status);
    }
}
