/*
 * Handles the notification that asks the user to open an activity needing action, and wraps an
 * activity start so it can run later. cancelNeedActionNotification reads the class name last
 * stored under a key in the eternal preferences file. On API 29 or newer it cancels notification
 * 13, but only when the calling activity's class name equals that stored name. ActivityLauncher
 * pairs a Context with an Intent so a caller can hold a launch and run it through launchIfNotNull.
 */
package com.taltero.mobile.core.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.taltero.mobile.core.common.SystemUtils;
import com.welralin.atokmobile2.pv.service.R;

public abstract class NotificationHelper {


    private static SharedPreferences getEternalPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
    }

    private static String getLastNotifiedKey(Context context) {
        return context.getString(R.string.pref_last_notified_need_action_activity);
    }

    /**
     * A class to dispatch an Intent.
     */
    public static class ActivityLauncher {
        /**
         * Holds no context or intent, so launch on it starts nothing.
         */
        public static final ActivityLauncher EMPTY = new ActivityLauncher(null, null);

        private final Context context;
        private final Intent intent;

        public ActivityLauncher(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /**
         * Returns true for any launcher object, even EMPTY, whose launch starts nothing, and false
         * only for null.
         */
        public static boolean launchIfNotNull(ActivityLauncher postNotificationClass) {
            if (postNotificationClass != null) {
                postNotificationClass.launch();
                return true;
            }
            return false;
        }

        /**
         * Reads the int extra only when it is present, and gives 0 when the intent carries no
         * reason.
         */
        public int getRequiredReason() {
            return this.intent.hasExtra("extra_reason_required_activity") ?
                    this.intent.getIntExtra("extra_reason_required_activity", 0) :
                    0;
        }

        protected void launch() {
            if (this.context != null && this.intent != null) {
                this.context.startActivity(this.intent);
            }
        }
    }
    /**
     * The stored value must be an activity class name, since it is compared with
     * getClass().getName(). A missing key reads as null and never matches, so nothing is
     * cancelled.
     */
    public static void cancelNeedActionNotification(Activity activity) {
        if (!SystemUtils.isAtLeastApi29())
            return;
        SharedPreferences prefs = getEternalPrefs(activity);
        String lastNotified = prefs.getString(getLastNotifiedKey(activity), null);
        if (activity.getClass().getName().equals(lastNotified)) {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancel the notification by its ID
            manager.cancel(13);
        }
    }
}
