package com.taltero.mobile.core.mivitia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "start", "pause" and "resume" actions of the merge notifications' buttons and hands
 * them on to DicMergeService.
 */
public class DicMergeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, DicMergeService.class);
        service.setAction(intent.getAction());
        // "pause" reaches the running service, which is in the foreground already.
        if ("pause".equals(intent.getAction())) {
            context.startService(service);
        } else {
            context.startForegroundService(service);
        }
    }
}
