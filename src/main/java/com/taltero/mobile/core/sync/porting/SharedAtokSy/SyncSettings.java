package com.taltero.mobile.core.sync.porting.SharedAtokSy;

/**
 * The sync data scheme: which data version the local cache follows and which mobile node it was
 * last built from, plus the id the account was signed in with. Kept with the sync preferences.
 */
public final class SyncSettings {
    private static final String KEY_DATA_VERSION = "sync_data_version";
    private static final String KEY_LAST_MOBILE_NODE = "sync_last_mobile_node";
    /** The version this code writes; 1 and below force a full download. */
    private static final int CURRENT_DATA_VERSION = 2;

    private SyncSettings() {
    }

    static int getDataVersion() {
        return SyncPreferences.state().getInt(KEY_DATA_VERSION, 1);
    }

    static void upgradeDataVersion() {
        SyncPreferences.state().edit().putInt(KEY_DATA_VERSION, CURRENT_DATA_VERSION).apply();
    }

    static String getLastMobileNodeName() {
        return SyncPreferences.state().getString(KEY_LAST_MOBILE_NODE, "");
    }

    static void setLastMobileNodeName(String name) {
        SyncPreferences.state().edit().putString(KEY_LAST_MOBILE_NODE, name).apply();
    }

    public static String getUserId() {
        return SyncPreferences.getUserId();
    }
}
