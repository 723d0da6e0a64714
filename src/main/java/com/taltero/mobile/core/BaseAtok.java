package com.taltero.mobile.core;

import android.app.Application;

import com.taltero.mobile.core.common.NotificationHelper;

/**
 * The app's Application: it keeps the running instance as the app-wide context, and counts the
 * user dictionary screens in the foreground so that background sync can stay away from them.
 */
public class BaseAtok extends Application {

    private static BaseAtok instance;
    private static int dictionaryScreensShown = 0;

    public static BaseAtok getInstance() {
        return instance;
    }

    /**
     * True while a user dictionary screen is resumed.
     */
    public static boolean isShowingDictionaryUtility() {
        return dictionaryScreensShown > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationHelper.createNotificationChannels(this);
        onApplicationCreated();
    }

    /**
     * Runs once the instance is set; the app's own Application sets itself up here.
     */
    protected void onApplicationCreated() {
    }

    public void notifyActivityResumed() {
        dictionaryScreensShown++;
    }

    /**
     * A screen may report its pause twice (focus loss, then pause), so the count stops at 0.
     */
    public void notifyActivityPaused() {
        if (dictionaryScreensShown > 0) {
            dictionaryScreensShown--;
        }
    }
}
