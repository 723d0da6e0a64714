/*
 * Wraps the default shared preferences for the NantokaDic feature: it reads the five
 * trigger-prefix slots and the enabled and noticed flags, and writes the two flags through a
 * chained PrefsEditor. Keys come from string resources resolved through the Context, so every
 * reader and writer uses the same keys. Edits made through PrefsEditor are held in one
 * SharedPreferences.Editor and are stored only when commit() is called.
 */
package com.taltero.mobile.core.nantokadic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;

import app.prefs.PrefReader;

public class NantokaDicPreferences {

    private final SharedPreferences prefs;
    private final Context context;

    /**
     * Parallel to defaultResIds: index i of each array describes the same slot, so both must keep
     * the same length and order, and TriggerSettingActivity walks them the same way.
     */
    static final int[] prefixResIds = { R.string.pref_nantokadic_prefix1,
                                        R.string.pref_nantokadic_prefix2,
                                        R.string.pref_nantokadic_prefix3,
                                        R.string.pref_nantokadic_prefix4,
                                        R.string.pref_nantokadic_prefix5
    };
    /**
     * A 0 entry means the slot has no default, so it reads as null when unset.
     */
    static final int[] defaultResIds = { R.string.pref_nantokadic_prefix1_default,
                                         R.string.pref_nantokadic_prefix2_default,
                                         R.string.pref_nantokadic_prefix3_default,
                                         0,
                                         0
    };

    private NantokaDicPreferences(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
    }

    /**
     * Builds a new wrapper on every call; nothing is cached, so each instance sees the currently
     * stored values.
     */
    public static NantokaDicPreferences getInstance(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return new NantokaDicPreferences(prefs, context);
    }

    public PrefsEditor edit() {
        return new PrefsEditor(prefs.edit());
    }

    /**
     * Empty or missing slots are dropped rather than kept as placeholders, so the list holds zero
     * to five strings in slot order; for example, with slot 2 empty and the rest set, slot 3's
     * value ends up at index 1.
     */
    public ArrayList loadPrefixes() {
        ArrayList prefixes = new ArrayList(5);
        PrefReader pr = new PrefReader(context);
        int i = 0;
        while (i < prefixResIds.length) {
            String val;
            int resId = prefixResIds[i];
            int defaultResId = defaultResIds[i];
            if (defaultResId != 0) {
                val = pr.getString(resId, context.getString(defaultResId));
            } else {
                val = pr.getString(resId, null);
            }
            if (!TextUtils.isEmpty(val)) {
                prefixes.add(val);
            }
            i += 1;
        }
        return prefixes;
    }

    public boolean isEnabled() {
        // Both flags read false when they have never been stored.
        return prefs.getBoolean(context.getString(R.string.pref_nantokadic_enable), false);
    }

    public boolean isNoticed() {
        return prefs.getBoolean(context.getString(R.string.pref_nantokadic_noticed), false);
    }

    /**
     * An inner class, so the setters can resolve keys through the outer Context; each setter
     * returns this so that calls can be chained before commit().
     */
    public final class PrefsEditor {

        private final SharedPreferences.Editor editor;

        private PrefsEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /**
         * Writes synchronously and returns whether the store succeeded; without this call the puts
         * are lost.
         */
        public boolean commit() {
            return editor.commit();
        }

        public PrefsEditor disableNantoka() {
            editor.putBoolean(context.getString(R.string.pref_nantokadic_enable), false);
            return this;
        }

        public PrefsEditor enableNantoka() {
            editor.putBoolean(context.getString(R.string.pref_nantokadic_enable), true);
            return this;
        }

        public PrefsEditor setNoticed() {
            editor.putBoolean(context.getString(R.string.pref_nantokadic_noticed), true);
            return this;
        }

    }

}
