/*
 * Logs package, external-application, media-scanner and shutdown broadcasts. On shutdown it also
 * calls onShutdown on the BaseAtokInputMethodService singleton.
 */
package com.taltero.mobile.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltero.mobile.core.common.LogHelper;

class SystemEventReceiver extends BroadcastReceiver {

    /**
     * The service argument is not stored; onReceive reaches the service through getInstance
     * instead.
     */
    SystemEventReceiver(BaseAtokInputMethodService service) {
        // Do nothing
        super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED)
                || action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
                || action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)) {

            // The package part of the data URI is appended only when the intent carries data.
            LogHelper.logDebugTagged(context, "onReceive:" + action
                    + (intent.getData() != null ? intent.getData().getSchemeSpecificPart() : ""));
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            LogHelper.logDebugTagged(context, "onReceive:MediaScannerFinished");
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            LogHelper.logDebugTagged(context, "onReceive:ACTION_SHUTDOWN");
            BaseAtokInputMethodService.getInstance().onShutdown();
        } else {
            LogHelper.logDebugTagged(context, action);
        }
    }
}
