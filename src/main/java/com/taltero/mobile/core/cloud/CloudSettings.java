package com.taltero.mobile.core.cloud;

import com.taltero.mobile.core.BaseAtok;

import quatetix.CloudDicPreferences;

/**
 * Resets the cloud dictionary's settings to their defaults (the "reset settings" command).
 */
public final class CloudSettings {
    private CloudSettings() {
    }

    public static void reset() {
        CloudDicPreferences.create(BaseAtok.getInstance()).edit().reset().apply();
    }
}
