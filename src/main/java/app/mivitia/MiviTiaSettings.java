/*
 * Reads and writes the MiviTia preferences in the app's default SharedPreferences and switches the
 * feature through GenreManager and AtokEngine. getInstance makes a new object on each call, so the
 * engine cached in a field is reused only within one instance. activate stores false under
 * pref_mivitia_enable and deactivate stores true, so isEnabled reports false after activate and
 * true after deactivate.
 */
package app.mivitia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import config.dictionary.DictionaryConfig;
import config.dictionary.DictionaryConfigLoader;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.mivitia.GenreManager;
import com.welralin.atokmobile2.pv.service.R;

import java.io.IOException;

public class MiviTiaSettings {
    private final SharedPreferences prefs;
    private final Context context;
    private AtokEngine engine;

    private MiviTiaSettings(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
    }

    public static MiviTiaSettings getInstance(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return new MiviTiaSettings(prefs, context);
    }

    private void setEnabledPreference(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.pref_mivitia_enable), enabled);
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // isEnabled sees the new value right away.
        editor.apply();
    }

    public void activate(boolean clearSelectedIds) {
        setEnabledPreference(false);
        GenreManager mgr = GenreManager.getInstance(context);
        // Recommendation work is cancelled here, and scheduled in deactivate, only while the
        // notify preference is on, which it is by default.
        if (isNotifyRecommendedGenre()) {
            mgr.cancelRecommendWork();
        }
        if (clearSelectedIds) {
            mgr.clearSelectedIds();
        }
        // The engine is opened once per instance with the configuration from the atokengine raw
        // resource. If open returns 0, an IllegalStateException is thrown and not caught here,
        // while an IOException from loading the configuration silently skips the merge steps.
        try {
            if (engine == null) {
                AtokEngine opened = AtokEngine.getInstance();
                DictionaryConfig dicconf = DictionaryConfigLoader.load(
                        context.getResources().openRawResource(R.raw.atokengine));
                if (opened.open(context, dicconf, AtokEngine.getCharsetType()) == 0) {
                    throw new IllegalStateException();
                }
                engine = opened;
            }
            // Both merges are begun before either is ended, with dic before dar in each pair.
            engine.beginGenreDicMergeEngine();
            engine.beginGenreDarMergeEngine();
            engine.endGenreDicMergeEngine();
            engine.endGenreDarMergeEngine();
        } catch (IOException ioe) {
            // ignored
        }
    }
    public void deactivate() {
        setEnabledPreference(true);
        GenreManager mgr = GenreManager.getInstance(context);
        if (isNotifyRecommendedGenre()) {
            mgr.scheduleRecommendWork();
        }
        if (!mgr.getSelectedIds().isEmpty()) {
            GenreManager.setGenreDicLatest(context, false);
        }
    }

    /**
     * Unset keys default to true for auto, auto_wifionly and notify, and to false for isEnabled.
     */
    public boolean isAutoUpdate() {
        String key = context.getString(R.string.pref_mivitia_auto);
        return prefs.getBoolean(key, true);
    }

    public boolean isAutoWifiOnly() {
        String key = context.getString(R.string.pref_mivitia_auto_wifionly);
        return prefs.getBoolean(key, true);
    }

    public boolean isEnabled() {
        String key = context.getString(R.string.pref_mivitia_enable);
        return prefs.getBoolean(key, false);
    }

    public boolean isNotifyRecommendedGenre() {
        String key = context.getString(R.string.pref_mivitia_notify_recommended_genre);
        return prefs.getBoolean(key, true);
    }
}
