/*
 * Writes into the app's default SharedPreferences and turns each string resource id into its key
 * with Context.getString. An instance keeps one Editor, so its put calls only collect changes
 * until commit or apply. The static save methods each open a new editor and commit a single value
 * at once.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Writes the app's default preferences by the string resource id of the key: one value at once
 * through the static save methods, or several through put* and then commit or apply.
 */
public class PrefWriter {

    private final Context context;
    private final SharedPreferences.Editor editor;

    public PrefWriter(Context context) {
        this.context = context;
        this.editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    public PrefWriter putBoolean(int resId, boolean value) {
        editor.putBoolean(context.getString(resId), value);
        return this;
    }

    public PrefWriter putInt(int resId, int value) {
        editor.putInt(context.getString(resId), value);
        return this;
    }

    /**
     * Writes synchronously on the calling thread and returns whether the values reached persistent
     * storage.
     */
    public boolean commit() {
        return editor.commit();
    }

    /**
     * Updates the in-memory values at once and writes to disk in the background without reporting
     * failure.
     */
    public void apply() {
        editor.apply();
    }

    private static SharedPreferences.Editor edit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * Each static save does its own commit, so several in a row mean several writes; a PrefWriter
     * with one commit groups them.
     */
    public static boolean saveBoolean(Context context, int resId, boolean value) {
        return edit(context).putBoolean(context.getString(resId), value).commit();
    }

    public static boolean saveInt(Context context, int resId, int value) {
        return edit(context).putInt(context.getString(resId), value).commit();
    }

    public static boolean saveLong(Context context, int resId, long value) {
        return edit(context).putLong(context.getString(resId), value).commit();
    }

    public static boolean saveString(Context context, int resId, String value) {
        return edit(context).putString(context.getString(resId), value).commit();
    }

    /**
     * Removes every default preference.
     */
    public static boolean clearAll(Context context) {
        return edit(context).clear().commit();
    }
}
