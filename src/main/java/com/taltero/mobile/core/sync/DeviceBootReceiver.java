/*
 * On each broadcast it receives, asks SyncJobChecker for the sync status and schedules a sync
 * unless the status is NOT_CURRENT_IM or ILLEGAL; the intent's action is not checked.
 */
package com.taltero.mobile.core.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltero.mobile.core.common.SystemUtils;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        SyncJobChecker.Callback listener = new SyncJobChecker.Callback() {
            @Override
            public void onStatus(SyncJobChecker.Status state) {
                switch (state) {
                    case NOT_CURRENT_IM:
                    case ILLEGAL:
                        break;
                    default:
                        // Scheduling is skipped for every status when
                        // SystemUtils.supportsMultiWindow() is true.
                        if (!SystemUtils.supportsMultiWindow()) {
                            SyncScheduler.scheduleSync(context);
                        }
                        break;
                }
            }
        };

        SyncJobChecker checker = new SyncJobChecker(context, listener);
        checker.check();
    }
}
