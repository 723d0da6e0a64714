package porting;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Writes the settings (the default SharedPreferences) to an .atpcf file and reads them back.
 * The file is a Properties text: "atpcf.version" plus one entry per setting, its key prefixed
 * with the value type (b. i. l. f. s.).
 */
public class SettingsPorter {
    private static final String VERSION_KEY = "atpcf.version";
    private static final String VERSION = "1";

    private final Context context;

    public SettingsPorter(Context context) {
        this.context = context;
    }

    /** Folder the settings files are exported to and looked for in. */
    public String getDefaultPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/ATOK";
    }

    public String getImportFileDir() {
        return getDefaultPath() + File.separator;
    }

    /**
     * Exports the settings to uri: 0 done, 11 the file could not be written, -1 any other failure.
     */
    public int validateFile(Uri uri, Activity activity) {
        Properties props = new Properties();
        props.setProperty(VERSION_KEY, VERSION);
        try {
            for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
                Object v = e.getValue();
                String type = v instanceof Boolean ? "b." : v instanceof Integer ? "i." : v instanceof Long ? "l."
                        : v instanceof Float ? "f." : v instanceof String ? "s." : null;
                if (type != null) {
                    props.setProperty(type + e.getKey(), String.valueOf(v));
                }
            }
        } catch (RuntimeException e) {
            return -1;
        }
        try (OutputStream os = ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                ? new FileOutputStream(uri.getPath()) : context.getContentResolver().openOutputStream(uri)) {
            if (os == null) {
                return 11;
            }
            props.store(os, null);
            return 0;
        } catch (IOException e) {
            return 11;
        }
    }

    /**
     * Imports the settings in uri: 0 done, 1 the file is missing, 2 it is not a settings file,
     * 3 it is of another version, -1 any other failure.
     */
    public int importSettings(Uri uri, Activity activity) {
        Properties props = new Properties();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return 1;
            }
            props.load(in);
        } catch (FileNotFoundException e) {
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            return 2;
        }
        String version = props.getProperty(VERSION_KEY);
        if (version == null) {
            return 2;
        }
        if (!VERSION.equals(version)) {
            return 3;
        }
        SharedPreferences.Editor editor = prefs().edit();
        try {
            for (String name : props.stringPropertyNames()) {
                if (name.equals(VERSION_KEY)) {
                    continue;
                }
                String key = name.substring(2), value = props.getProperty(name);
                switch (name.substring(0, 2)) {
                    case "b.": editor.putBoolean(key, Boolean.parseBoolean(value)); break;
                    case "i.": editor.putInt(key, Integer.parseInt(value)); break;
                    case "l.": editor.putLong(key, Long.parseLong(value)); break;
                    case "f.": editor.putFloat(key, Float.parseFloat(value)); break;
                    case "s.": editor.putString(key, value); break;
                    default: return 2;
                }
            }
        } catch (RuntimeException e) {
            return 2;
        }
        return editor.commit() ? 0 : -1;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
