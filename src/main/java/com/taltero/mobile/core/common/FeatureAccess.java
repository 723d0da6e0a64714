/*
 * Answers whether the user may use features, reading flags from the preference store that
 * LicenseAgreementStore exposes. A stored int of exactly 2 means basic access. Any of two
 * subscription flags or the license agreement means subscription access. Both checks throw
 * IllegalArgumentException on a null context.
 */
package com.taltero.mobile.core.common;

import android.content.Context;

import com.welralin.atokmobile2.pv.service.R;

public abstract class FeatureAccess extends LicenseAgreementStore {

    public static boolean isAgreed(Context context) {
        return LicenseAgreementStore.isAgreed(context);
    }

    protected static String getIchitaroKey(Context context) {
        return context.getString(R.string.pref_allowtouse_ichitaro_2023);
    }

    public static boolean isBasicAllowed(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // The default 1 is used when the preference is missing, so a fresh install reports false.
        // Only the stored value 2 grants basic access.
        return LicenseAgreementStore.getEternalPrefs(context).getInt(
                context.getString(R.string.pref_allowtouse), 1) == 2;
    }

    public static boolean isAnySubscriptionAllowed(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // The || short-circuits, so the agreement check runs only when neither stored flag is
        // true.
        return LicenseAgreementStore.getEternalPrefs(context).getBoolean(
                context.getString(R.string.pref_allowtouse_mobile_subscription), false)
            || LicenseAgreementStore.getEternalPrefs(context).getBoolean(
                context.getString(R.string.pref_allowtouse_ichitaro_2022), false)
            || isAgreed(context);
    }
}
