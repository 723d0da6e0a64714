package com.taltero.mobile.core.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltero.mobile.core.common.SystemUtils;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        SyncStateChecker.StateListener listener = new SyncStateChecker.StateListener() {
            @Override
            public void onState(SyncStateChecker.State state) {
                // After boot, scheduling resumes for every state except NOT_CURRENT_IM and
                // ILLEGAL, and only on platforms without multi-window support.
                switch (state) {
                    case NOT_CURRENT_IM:
                    case ILLEGAL:
                        break;
                    default:
                        if (!SystemUtils.supportsMultiWindow()) {
                            SyncScheduler.scheduleNext(context);
                        }
                        break;
                }
            }
        };

        SyncStateChecker checker = new SyncStateChecker(context, listener);
        checker.check();
    }
}
