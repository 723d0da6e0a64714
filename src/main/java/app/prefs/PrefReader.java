package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the app's default preferences by the string resource id of the key.
 */
public class PrefReader {

    private final Context context;
    private final SharedPreferences prefs;

    public PrefReader(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String key(int resId) {
        return context.getString(resId);
    }

    /**
     * A value stored under another type gives the default.
     */
    public boolean getBoolean(int resId, boolean def) {
        try {
            return prefs.getBoolean(key(resId), def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    /**
     * Like getBoolean, but a value stored under another type throws ClassCastException.
     */
    public boolean getBooleanUnsafe(int resId, boolean def) {
        return prefs.getBoolean(key(resId), def);
    }

    public int getInt(int resId, int def) {
        try {
            return prefs.getInt(key(resId), def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    /**
     * Reads an int, or an int stored as a string (list preferences); anything else gives the default.
     */
    public int getIntSafe(int resId, int def) {
        try {
            return prefs.getInt(key(resId), def);
        } catch (ClassCastException e) {
            return getIntFromString(resId, def);
        }
    }

    /**
     * Reads an int stored as a string, such as a list preference value.
     */
    public int getIntFromString(int resId, int def) {
        try {
            String value = prefs.getString(key(resId), null);
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (ClassCastException | NumberFormatException e) {
            return def;
        }
    }

    public long getLong(int resId, long def) {
        try {
            return prefs.getLong(key(resId), def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public float getFloat(int resId, float def) {
        try {
            return prefs.getFloat(key(resId), def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public String getString(int resId, String def) {
        return getStringByKey(key(resId), def);
    }

    /**
     * Reads a string stored under a plain key rather than a resource id.
     */
    public String getStringByKey(String key, String def) {
        try {
            return prefs.getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }
}
