/*
 * Finds the user dictionary file in the app's private files directory. It reads the engine
 * configuration from a raw resource on every call and takes the file name from it; the temporary
 * variant adds a ".tmp" suffix. A separate check reports whether a string holds a UTF-16 surrogate
 * that is not part of a high-low pair.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Context;

import config.dictionary.DictionaryConfig;
import config.dictionary.DictionaryConfigLoader;
import com.welralin.atokmobile2.pv.service.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class DictionaryFiles {

    /**
     * Returns null when the resource cannot be parsed, so callers must treat null as "no
     * dictionary location".
     */
    private static DictionaryConfig loadEngineData(Context context) {
        DictionaryConfig config = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(R.raw.atokengine);
            config = DictionaryConfigLoader.load(inputStream);
        } catch (IOException e) {
            // returns null on error
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return config;
    }

    public static File getDictionaryFile(Context context) {
        return resolveDictionaryFile(context, false);
    }

    /**
     * If the configuration names "user.dic", temporary=true gives "user.dic.tmp" under
     * getFilesDir(); a null configuration gives null.
     */
    static File resolveDictionaryFile(Context context, boolean temporary) {
        DictionaryConfig config = loadEngineData(context);
        if (config == null) {
            return null;
        }
        String fileName = config.getSyncDictionaryFile();
        if (temporary) {
            fileName += ".tmp";
        }
        return new File(context.getFilesDir(), fileName);
    }

    /**
     * Scans char by char: a low surrogate must directly follow a high one, and a high surrogate
     * must directly precede a low one. A low surrogate at index 0 returns true, and so does a high
     * surrogate as the last char.
     */
    static boolean hasLoneSurrogate(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isLowSurrogate(chars[i])) {
                if (i == 0 || !Character.isHighSurrogate(chars[i - 1])) {
                    return true;
                }
            } else if (Character.isHighSurrogate(chars[i])) {
                if (i == chars.length - 1 || !Character.isLowSurrogate(chars[i + 1])) {
                    return true;
                }
            }
        }
        return false;
    }
}
