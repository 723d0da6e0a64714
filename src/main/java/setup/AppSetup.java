package setup;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltero.mobile.core.common.UuidGenerator;

import java.util.UUID;

/**
 * The device's passport counter settings: the device UUID made at the first start, whether the
 * user sends usage counts, and the times and flags of the count and account requests.
 * setup() prepares the first start's values and finish() stores them.
 */
public final class AppSetup {

    private static final String FILE = "passport_counter";
    private static final String UUID_KEY = "uuid";
    private static final String SHOW_GUIDANCE = "show_counter_guidance";
    private static final String SEND_ENABLED = "send_enabled";
    private static final String COUNTER_SUBMITTED = "counter_submitted";
    private static final String ACCOUNT_REGISTERED = "account_registered";
    private static final String PASSPORT_ACTIVATED = "passport_activated";
    private static final String LAST_ATTEMPT = "last_attempt";
    private static final String LAST_SUCCESS = "last_success";

    private static SharedPreferences.Editor pending;

    private AppSetup() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean hasUuid(Context context) {
        return prefs(context).contains(UUID_KEY);
    }

    /**
     * Null until the first start's setup is stored.
     */
    public static UUID loadUuid(Context context) {
        String value = prefs(context).getString(UUID_KEY, null);
        return value == null ? null : UUID.fromString(value);
    }

    /**
     * Prepares a new device UUID. An update of an installation that was already in use (isUpdate)
     * also offers the counter guidance, which a new installation gets in its tutorial instead.
     */
    public static synchronized void setup(Context context, boolean isUpdate) {
        pending = prefs(context).edit()
                .putString(UUID_KEY, UuidGenerator.generateUuid(8).toString())
                .putBoolean(SHOW_GUIDANCE, isUpdate);
    }

    /**
     * Stores what setup() prepared.
     */
    public static synchronized void finish(Context context) {
        if (pending != null) {
            pending.commit();
            pending = null;
        }
    }

    public static boolean isCounterAvailable(Context context) {
        return hasUuid(context);
    }

    public static boolean shouldShowCounterGuidance(Context context) {
        return prefs(context).getBoolean(SHOW_GUIDANCE, false);
    }

    public static void setShowCounterGuidance(Context context, boolean show) {
        prefs(context).edit().putBoolean(SHOW_GUIDANCE, show).apply();
    }

    /**
     * The user has chosen whether to send usage counts.
     */
    public static boolean isSendConfigured(Context context) {
        return prefs(context).contains(SEND_ENABLED);
    }

    public static boolean isSendEnabled(Context context) {
        return prefs(context).getBoolean(SEND_ENABLED, false);
    }

    public static void setSendEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(SEND_ENABLED, enabled).apply();
    }

    /**
     * A count has been sent once.
     */
    public static boolean isCounterSubmitted(Context context) {
        return prefs(context).getBoolean(COUNTER_SUBMITTED, false);
    }

    public static void setCounterSubmitted(Context context, boolean submitted) {
        prefs(context).edit().putBoolean(COUNTER_SUBMITTED, submitted).apply();
    }

    public static boolean isAccountRegistered(Context context) {
        return prefs(context).getBoolean(ACCOUNT_REGISTERED, false);
    }

    public static void setAccountRegistered(Context context, boolean registered) {
        prefs(context).edit().putBoolean(ACCOUNT_REGISTERED, registered).apply();
    }

    /**
     * The counter settings screen was completed.
     */
    public static boolean isPassportActivated(Context context) {
        return prefs(context).getBoolean(PASSPORT_ACTIVATED, false);
    }

    public static void setPassportActivated(Context context, boolean activated) {
        prefs(context).edit().putBoolean(PASSPORT_ACTIVATED, activated).apply();
    }

    public static long getLastAttemptTime(Context context) {
        return prefs(context).getLong(LAST_ATTEMPT, 0L);
    }

    public static void setLastAttemptTime(Context context, long time) {
        prefs(context).edit().putLong(LAST_ATTEMPT, time).apply();
    }

    public static long getLastSuccessTime(Context context) {
        return prefs(context).getLong(LAST_SUCCESS, 0L);
    }

    public static void setLastSuccessTime(Context context, long time) {
        prefs(context).edit().putLong(LAST_SUCCESS, time).apply();
    }
}
