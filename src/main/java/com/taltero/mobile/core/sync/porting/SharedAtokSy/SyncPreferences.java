package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.UuidGenerator;
import com.welralin.atokmobile2.pv.service.R;

import syncstate.SyncJobState;

/**
 * The dictionary sync state: the account and its session, whether sync is on, the times of the
 * last syncs, the scheduling state, the synced word count and the scheme of the synced data. The user's choices (auto sync,
 * interval) are the sync settings screen's default preferences.
 */
public final class SyncPreferences {

    private static final String FILE = "sync_state";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String SESSION_TOKEN = "session_token";
    private static final String USER_ID = "user_id";
    private static final String ENABLED = "enabled";
    private static final String WIFI_ONLY = "wifi_only";
    private static final String LAST_SYNC = "last_sync";
    private static final String LAST_SYNC_COMPLETE = "last_sync_complete";
    private static final String RETRY_REQUESTED = "retry_requested";
    private static final String JOB_STATE = "job_state";
    private static final String WORD_COUNT = "word_count";
    private static final String TERM_ID = "term_id";
    /** Server URL ("http://host:port") replacing the sync service's host; empty: the service. */
    public static final String SYNC_SERVER = "sync_server";
    private static final String DATA_VERSION = "data_version";
    private static final String LAST_NODE_NAME = "last_mobile_node_name";
    /** The data scheme written since the words file is kept for comparison. */
    private static final int CURRENT_DATA_VERSION = 2;

    private SyncPreferences() {
    }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The state as last loaded, and the context it was loaded from; null until read again. */
    private static SharedPreferences loaded;
    private static Context loadedFrom;

    private static SharedPreferences state() {
        final Context context = BaseAtok.getInstance();
        if (loaded == null || loadedFrom != context) {
            loaded = state(context);
            loadedFrom = context;
        }
        return loaded;
    }

    /** Forgets the loaded state. */
    public static void reset() {
        loaded = null;
    }

    /** Loads the state again from its file, as another process may have written it. */
    @SuppressWarnings("deprecation")
    public static void reload() {
        loadedFrom = BaseAtok.getInstance();
        loaded = loadedFrom.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS);
    }

    /** An account or synced words are kept. */
    public static boolean hasSyncData() {
        return hasAccount() || getWordCount() > 0;
    }

    public static boolean hasAccount() {
        return getUserName().length() > 0;
    }

    public static String getUserName() {
        return state().getString(ACCOUNT_NAME, "");
    }

    /**
     * primary: the account name, secondary: the session token (null when none is stored).
     */
    static StringPair getAccountCredentials() {
        SharedPreferences prefs = state();
        return new StringPair(prefs.getString(ACCOUNT_NAME, null), prefs.getString(SESSION_TOKEN, null));
    }

    static void saveAccount(String name, String token, String userId) {
        state().edit().putString(ACCOUNT_NAME, name).putString(SESSION_TOKEN, token)
                .putString(USER_ID, userId).apply();
    }

    static String getSyncServer() {
        return state().getString(SYNC_SERVER, "");
    }

    static void saveSession(String token) {
        state().edit().putString(SESSION_TOKEN, token).apply();
    }

    public static boolean isSyncEnabled() {
        return isSyncEnabledFor(BaseAtok.getInstance());
    }

    public static boolean isSyncEnabledFor(Context context) {
        return state(context).getBoolean(ENABLED, false);
    }

    public static void enableSync() {
        state().edit().putBoolean(ENABLED, true).apply();
    }

    /**
     * Sync is on and the user left automatic sync on.
     */
    public static boolean isSyncEnabledAndAuto() {
        Context context = BaseAtok.getInstance();
        return isSyncEnabled() && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_sync_auto), true);
    }

    /**
     * An account has signed in on this device.
     */
    public static boolean isSyncConfigured(Context context) {
        return state(context).getString(ACCOUNT_NAME, null) != null;
    }

    public static boolean isWifiSyncAllowed() {
        return state().getBoolean(WIFI_ONLY, false);
    }

    /**
     * The chosen interval in seconds; the first entry of the interval list until one is chosen.
     */
    public static int getSyncInterval() {
        Context context = BaseAtok.getInstance();
        String def = context.getResources().getStringArray(R.array.setting_sync_interval_second)[0];
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_sync_interval), def);
        return Integer.parseInt(value);
    }

    /**
     * -1 until a sync has succeeded.
     */
    public static long getLastSyncDate() {
        return state().getLong(LAST_SYNC, -1);
    }

    public static void setLastSyncDate(long time) {
        state().edit().putLong(LAST_SYNC, time).apply();
    }

    /**
     * -1 until a sync has run.
     */
    public static long getLastSyncCompleteDate() {
        return state().getLong(LAST_SYNC_COMPLETE, -1);
    }

    public static void setLastSyncCompleteDate(long time) {
        state().edit().putLong(LAST_SYNC_COMPLETE, time).apply();
    }

    public static void setRetryRequested(boolean requested) {
        state().edit().putBoolean(RETRY_REQUESTED, requested).apply();
    }

    public static SyncJobState getJobState() {
        return SyncJobState.valueOf(state().getString(JOB_STATE, SyncJobState.NORMAL.name()));
    }

    public static void setJobState(SyncJobState jobState) {
        state().edit().putString(JOB_STATE, jobState.name()).apply();
    }

    /**
     * Signs out and turns sync off; the word count and the terminal id stay.
     */
    public static void clearSyncState() {
        state().edit().remove(ACCOUNT_NAME).remove(SESSION_TOKEN).remove(USER_ID).remove(ENABLED)
                .remove(LAST_SYNC).remove(LAST_SYNC_COMPLETE).remove(RETRY_REQUESTED)
                .remove(JOB_STATE).apply();
    }

    public static int getWordCount() {
        return state().getInt(WORD_COUNT, 0);
    }

    public static void setWordCount(int count) {
        state().edit().putInt(WORD_COUNT, count).apply();
    }

    /**
     * This device's id at the sync server, 32 hex digits, made once.
     */
    public static String getOrCreateTermId() {
        SharedPreferences prefs = state();
        String id = prefs.getString(TERM_ID, null);
        if (id == null) {
            id = UuidGenerator.generateUuid(8).toString().replace("-", "");
            prefs.edit().putString(TERM_ID, id).apply();
        }
        return id;
    }

    /** Never null: the cloud sign-in screen fills its id field from it. */
    public static String getUserId() {
        return state().getString(USER_ID, "");
    }

    /**
     * 1 or less: data synced under the old scheme, or none yet.
     */
    public static int getDataVersion() {
        return state().getInt(DATA_VERSION, 1);
    }

    public static void upgradeDataVersion() {
        state().edit().putInt(DATA_VERSION, CURRENT_DATA_VERSION).apply();
    }

    public static String getLastMobileNodeName() {
        return state().getString(LAST_NODE_NAME, null);
    }

    public static void setLastMobileNodeName(String name) {
        state().edit().putString(LAST_NODE_NAME, name).apply();
    }
}
