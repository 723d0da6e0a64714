/*
 * Decides whether to show the Play in-app review flow and records when it was shown. If a request
 * was recorded before, requestReview proceeds only when that stored version is below 152 and the
 * feature-usage thresholds hold. If none was recorded, a satisfaction condition decides. It then
 * requests review info asynchronously and launches the flow on success. When the flow completes,
 * it saves the version code, clears the updated-feature flag and sends an analytics event for the
 * trigger. Each early exit, a failed info request and a finished flow all call onReviewFinished on
 * the host when it implements ReviewCallback.
 */
package com.taltero.mobile.core.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;
import analytics2.EventHolder;
import analytics2.SatisfactionPrefs;

public abstract class ReviewPrompter {
    public enum ReviewTrigger {
        launch,
        newword,
        settings,
        update_genre,
        releasenote,
        change_theme;

        /**
         * Maps each of the six triggers to its rating event. The default branch is reached by no
         * current constant and returns null.
         */
        public Analytics.EventType toRatingTrigger() {
            switch (this) {
                case launch:
                    return Analytics.EventType.RATING_LAUNCH;
                case newword:
                    return Analytics.EventType.RATING_NEWWORD;
                case settings:
                    return Analytics.EventType.RATING_SETTINGS;
                case update_genre:
                    return Analytics.EventType.RATING_UPDATE_GENRES;
                case releasenote:
                    return Analytics.EventType.RATING_RELEASENOTE;
                case change_theme:
                    return Analytics.EventType.RATING_CHANGE_THEME;
                default:
                    break;
            }
            return null;
        }
    }

    public interface ReviewCallback {
        void onReviewFinished();
    }

    /**
     * Hosts that do not implement ReviewCallback receive no notification.
     */
    private static void notifyReviewFinished(Activity hostActivity) {
        if (hostActivity instanceof ReviewPrompter.ReviewCallback)
            ((ReviewPrompter.ReviewCallback) hostActivity).onReviewFinished();
    }

    public static int getRequestVersionCode(Context context) {
        // Falls back to the older boolean flag
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);

        // A stored int takes precedence. Without one, a set legacy flag counts as version 143 and
        // an unset one as 0, which requestReview treats as never requested.
        return prefs.getInt("last_request_version_code", prefs.getBoolean("show_review_dialog", false) ?
                143 : 0);
    }

    public static boolean hasRequestedAtLeast(Context context, int versionCode) {
        return ReviewPrompter.getRequestVersionCode(context) >= versionCode;
    }

    private static boolean isReviewEligible(Context context) {
        // Both must hold: a used feature version of at least 152 and at least 7 days of
        // new-feature use.
        return 152 <= SatisfactionPrefs.getUsedFeatureVersion(context) &&
                7 <= SatisfactionPrefs.getNewFeatureUsedDays(context);
    }

    private static void onReviewFlowDone(Context context,
                                         ReviewTrigger trigger,
                                         Activity hostActivity,
                                         Task reviewFlowResult) {
        // Runs as a completion listener, so it saves state whether or not the flow task succeeded.
        ReviewPrompter.saveRequestVersionCode(context);
        SatisfactionPrefs.setUpdatedFeature(context, false);

        Analytics.getInstance().sendEvent(new EventHolder(trigger.toRatingTrigger()));

        notifyReviewFinished(hostActivity);
    }

    private static void requestReviewFlow(ReviewManager rm,
                                          Activity hostActivity,
                                          Context context,
                                          ReviewTrigger trigger,
                                          Task task) {
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            rm.launchReviewFlow(hostActivity, reviewInfo).addOnCompleteListener(reviewFlowResult ->
                    ReviewPrompter.onReviewFlowDone(context, trigger, hostActivity, reviewFlowResult));
        } else {
            notifyReviewFinished(hostActivity);
        }
    }

    public static void requestReview(Context context, final Activity hostActivity, final ReviewTrigger trigger) {
        // Example: a stored 143 is positive but below 152, so eligibility decides, while a stored
        // 152 or higher stops here.
        if (0 < getRequestVersionCode(context)) {
            if (hasRequestedAtLeast(context, 152) || !isReviewEligible(context)) {
                notifyReviewFinished(hostActivity);
                return;
            }
        } else {
            if (!SatisfactionPrefs.getReviewCondition(context).isConditionMet(context)) {
                notifyReviewFinished(hostActivity);
                return;
            }
        }

        // Both Play tasks complete asynchronously, so onReviewFinished may arrive after this
        // method returns.
        final ReviewManager manager = ReviewManagerFactory.create(context);
        manager.requestReviewFlow().addOnCompleteListener(task ->
                ReviewPrompter.requestReviewFlow(manager, hostActivity, context, trigger, task));
    }

    public static void saveRequestVersionCode(Context context) {
        // 152 is kept only when the package lookup throws NameNotFoundException. apply writes the
        // result asynchronously.
        int versionCode = 152;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_request_version_code", versionCode);
        editor.apply();
    }


}
