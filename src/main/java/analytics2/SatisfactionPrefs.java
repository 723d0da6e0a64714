/*
 * Stores usage figures in the "satisfaction" preferences file: days the keyboard was used, days a
 * new feature was used, the feature version those days count for, and whether a cloud service was
 * used. From these it judges whether a review condition holds. getReviewCondition copies the cloud
 * flag and the day count into a ReviewCondition, and isConditionMet adds live checks of cloud
 * availability and licensing. Writes go through apply, and readers open the same file name through
 * the application context.
 */
package analytics2;

import android.content.Context;
import android.content.SharedPreferences;

import app.mivitia.MiviTiaSettings;

import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;

public abstract class SatisfactionPrefs {

    /**
     * A snapshot: cloudUsed and days are copied when it is built and do not follow later
     * preference changes.
     */
    static public class ReviewCondition {
        boolean cloudUsed;
        int days;

        ReviewCondition( boolean cloudUsed, int days ) {
            this.cloudUsed = cloudUsed;
            this.days = days;
        }

        /**
         * Has a side effect: when neither the cloud license nor sync is available, it clears the
         * stored cloud-used flag, so the next getReviewCondition starts with cloudUsed false.
         */
        private static boolean isCloudAvailable( Context context ) {
            boolean available = (CloudLicenseChecker.getInstance( context ).isAvailable() || SyncPreferences.isSyncEnabledFor( context ));
            if ( !available ) {
                SatisfactionPrefs.setCloudServiceUsed( context, false );
            }
            return available;
        }

        /**
         * A licensed install that has a bundle serial counts as not enabled.
         */
        public static boolean isLearningEnabled( Context context ) {
            LicenseManager lma = LicenseManager.getInstance(context);
            return (lma.isLicensed() && !lma.hasBundleSerial());
        }

        public boolean isConditionMet(Context context) {
            // && short-circuits from left to right, so availability and licensing are checked, and
            // the flag can be cleared, only once days is at least 14 and cloudUsed is true.
            // Example: days 20 and cloudUsed true, with no cloud license and sync off, returns
            // false and clears the flag. Days 13 returns false with no further calls.
            return (days >= 14) && cloudUsed && isCloudAvailable(context)  && isLearningEnabled(context);
        }
    }

    static public void incrementKeyboardUsedDays(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SATISFACTION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Reads the current value, which defaults to 0, and stores one more, so the first call
        // stores 1; apply makes the new value visible to the next read at once.
        editor.putInt(KEYBOARD_USED_DAYS, getKeyboardUsedDays(context) + 1);
        editor.apply();
    }

    /**
     * Counts only while MiviTiaSettings is enabled and the updated-feature flag is set. A stored
     * version below CURRENT_USED_FEATURE_VERSION, including the default 0, restarts the count at 0
     * and stamps the current version. Later calls add one each: 0, 1, 2 and so on.
     */
    static public void updateNewFeatureDays(Context context) {
        if(!MiviTiaSettings.getInstance(context).isEnabled()) {
            return;
        }
        if(!isUpdatedFeature(context)) {
            return;
        }
        int days = getNewFeatureUsedDays(context);
        // Example: a stored version of 152 with 9 days stores 10.
        if(getUsedFeatureVersion(context) >= CURRENT_USED_FEATURE_VERSION) {
            days += 1;
        } else {
            // The version stamp and the day count are written by two separate apply calls.
            setUsedFeatureVersion(context);
            days = 0;
        }
        SharedPreferences prefs = context.getSharedPreferences(SATISFACTION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NEW_FEATURE_USED_DAYS, days);
        editor.apply();
    }

    static public int getKeyboardUsedDays(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SATISFACTION_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(KEYBOARD_USED_DAYS, 0);
    }

    static public int getNewFeatureUsedDays(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SATISFACTION_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(NEW_FEATURE_USED_DAYS, 0);
    }

    static public int getUsedFeatureVersion(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SATISFACTION_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(USED_FEATURE_VERSION, 0);
    }

    static public boolean isCloudServiceUsed(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SATISFACTION_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(CLOUD_SERVICE_USED, false);
    }

    static public boolean isUpdatedFeature(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SATISFACTION_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(UPDATED_FEATURE, false);
    }

    static public void setCloudServiceUsed(Context context, boolean used) {
        SharedPreferences prefs = context.getSharedPreferences(SATISFACTION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CLOUD_SERVICE_USED, used);
        editor.apply();
    }

    static public void setUsedFeatureVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SATISFACTION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(USED_FEATURE_VERSION, CURRENT_USED_FEATURE_VERSION);
        editor.apply();
    }

    static public void setUpdatedFeature(Context context, boolean updatedFeature) {
        SharedPreferences prefs = context.getSharedPreferences(SATISFACTION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(UPDATED_FEATURE, updatedFeature);
        editor.apply();
    }

    static public ReviewCondition getReviewCondition(Context context) {
        return new ReviewCondition(isCloudServiceUsed(context), getKeyboardUsedDays(context));
    }

    private static final String SATISFACTION_PREFS        = "satisfaction";
    private static final String KEYBOARD_USED_DAYS        = "keyboard_used_days";
    private static final String NEW_FEATURE_USED_DAYS     = "new_feature_used_days";
    private static final String USED_FEATURE_VERSION      = "used_feature_version";
    private static final String CLOUD_SERVICE_USED        = "cloud_service_used";
    private static final String UPDATED_FEATURE           = "updated_feature";

    /**
     * Raising this makes every lower stored version restart the new-feature count on the next
     * updateNewFeatureDays call.
     */
    public static final int CURRENT_USED_FEATURE_VERSION  = 152;
}
