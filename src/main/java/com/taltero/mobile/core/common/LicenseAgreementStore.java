package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.welralin.atokmobile2.pv.service.R;

/**
 * This class provides APIs for accessing store of end-user license agreement status.
 */
abstract class LicenseAgreementStore {

    /**
     * Both methods read and write this one private preferences file, named by a string resource.
     */
    protected static SharedPreferences getEternalPrefs(final Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
    }

    /**
     * Returns whether the user agreed with end-user license agreement.
     *
     * @param context the context to get status of end-user license agreement.
     * @return {@code true} if the user agreed with end-user license agreement; {@code false} otherwise.
     */
    public static boolean isAgreed(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // A missing key reads as false, so a user who was never asked counts as not agreed.
        return getEternalPrefs(context).getBoolean(FeatureAccess.getIchitaroKey(context), false);
    }

    /**
     * Sets the end-user license agreement status.
     *
     * @param context      the context for the agreement status.
     * @param agreeOrRevoke {@code true} if user agreed with the end-user license agreement; {@code false} if the user
     *                     revoked consent.
     */
    public static void setAgreed(final Context context, final boolean agreeOrRevoke) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // commit() writes synchronously, so the value is persisted before this returns;
        // LicenseActivity finishes right after calling it.
        getEternalPrefs(context)
                .edit()
                .putBoolean(FeatureAccess.getIchitaroKey(context), agreeOrRevoke)
                .commit();
    }
}
