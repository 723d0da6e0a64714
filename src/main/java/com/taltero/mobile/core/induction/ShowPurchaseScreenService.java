/*
 * Started from the purchase notice's PendingIntent, opens the subscription URL from BillingManager
 * in a viewing activity, then logs that the notice was opened. The new-task flag is needed because
 * the activity is started from a service context.
 */
package com.taltero.mobile.core.induction;

import app.purchase.BillingManager;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import analytics2.Analytics;
import analytics2.EventHolder;

public class ShowPurchaseScreenService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent intentSubscribe = new Intent(Intent.ACTION_VIEW, Uri.parse(BillingManager.getSubscriptionUrl(this)));
        intentSubscribe.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentSubscribe);

        EventHolder event = new EventHolder(Analytics.EventType.OPEN_NOTICE_CHECK_PURCHASE);
        Analytics.getInstance().sendEvent(event);

        return super.onStartCommand(intent, flags, startId);
    }
}
