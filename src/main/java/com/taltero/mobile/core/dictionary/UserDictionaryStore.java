/*
 * Wraps the shared ATOK engine and its user dictionary behind one handle from open(). open() loads
 * the engine configuration, opens the engine and fetches the dictionary. Each mutating call resets
 * the cached entry count, and getCount re-reads it lazily. Import, export and save go through the
 * engine and return false when it did not open. close() releases both handles.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Context;

import cache.AppCacheDir;
import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.SharedDictionary;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.DeviceHelper;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;
import config.dictionary.DictionaryConfig;
import config.dictionary.DictionaryConfigLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the ATOK engine and gives access to the user dictionary.
 */
public class UserDictionaryStore {

    private SharedDictionary dictionary;
    private AtokEngine engine;
    /**
     * -1 means unknown: the next getCount reads it from the dictionary.
     */
    private int cachedCount = -1;

    /**
     * Shared by all instances, so the raw resource is parsed only until one load succeeds.
     */
    private static DictionaryConfig engineData;

    private UserDictionaryStore() {
        // instances are obtained via open()
    }

    /**
     * I/O failures while reading the configuration or opening the engine surface as
     * IllegalStateException.
     */
    public static UserDictionaryStore open(Context context) {
        UserDictionaryStore store = new UserDictionaryStore();

        if (engineData == null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getResources().openRawResource(R.raw.atokengine);
                engineData = DictionaryConfigLoader.load(inputStream);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        try {
            store.attachEngine(context, engineData);
            LogHelper.logInfoTagged("UserDictionary", "opened");
            return store;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The engine is kept only when open() returns a positive value; the operator engine is then
     * initialised from the carrier in the keyboard settings. The dictionary is fetched even if
     * that open failed.
     */
    private void attachEngine(Context context, DictionaryConfig config) throws IOException {
        if (engine == null) {
            AtokEngine instance = AtokEngine.getInstance();
            if (instance.open(context, config, AtokEngine.getCharsetType()) > 0) {
                cachedCount = -1;
                engine = instance;
                KeyboardSettings settings = new KeyboardSettings(context);
                int carrierCode = DeviceHelper.carrierCode(settings.getCarrier());
                engine.initOperatorEngine(carrierCode);
            }
            if (dictionary == null) {
                dictionary = AtokEngine.getDictionary(context);
            }
        }
    }

    /**
     * A negative insert result is passed through. A non-negative one stands only if the count
     * check accepts the new size; otherwise the method returns -1.
     */
    private int addWord(Word word) {
        if (dictionary == null) {
            return -1;
        }
        cachedCount = -1;
        int result = dictionary.insertEntry(word);
        if (result < 0 || dictionary.validateCount(dictionary.currentCount())) {
            return result;
        }
        return -1;
    }

    public void close() {
        if (engine != null) {
            try {
                engine.close();
            } catch (IOException e) {
                // ignore
            }
            engine = null;
        }
        if (dictionary != null) {
            dictionary.close();
            dictionary = null;
        }
    }

    /**
     * Position -1 clears every entry and deletes the last sync words file; other positions remove
     * one entry.
     */
    boolean deleteEntry(int position) {
        if (dictionary == null) {
            return false;
        }
        cachedCount = -1;
        if (-1 == position) {
            if (!dictionary.clearAll()) {
                return false;
            }
            AppCacheDir.getFile(BaseAtok.getInstance().getApplicationContext()).delete();
        } else {
            if (!dictionary.removeAt(position)) {
                return false;
            }
        }
        // Both branches end with the count check, so a successful clear or removal still returns
        // false if that check fails.
        return dictionary.validateCount(dictionary.currentCount());
    }

    boolean deleteWord(Word word) {
        if (dictionary == null) {
            return false;
        }
        cachedCount = -1;
        return dictionary.deleteEntry(word) && dictionary.validateCount(dictionary.currentCount());
    }

    /**
     * With no dictionary this returns 0 and caches nothing.
     */
    public int getCount() {
        if (cachedCount < 0) {
            if (dictionary == null) {
                return 0;
            }
            cachedCount = dictionary.readCount();
        }
        return cachedCount;
    }

    public Word getWord(int position) {
        if (dictionary == null) {
            return null;
        }
        return dictionary.getWordAt(position);
    }

    public boolean importFile(File file) throws IOException {
        return engine != null && engine.makeTangoFileOfUserDicWords(file);
    }

    /**
     * The old entry is removed before the new one is added, so when addWord fails the position
     * holds neither word.
     */
    int replaceWord(int position, Word word) {
        if (dictionary == null) {
            return -1;
        }
        cachedCount = -1;
        return dictionary.removeAt(position) ? addWord(word) : -1;
    }

    /**
     * Uses the temporary ".tmp" dictionary file, and returns false when that file cannot be
     * resolved.
     */
    public boolean exportFile(File toDirectory) throws IOException {
        if (engine == null) {
            return false;
        }
        File dictFile = DictionaryFiles.resolveDictionaryFile(
                BaseAtok.getInstance().getApplicationContext(), true);
        if (dictFile == null) {
            return false;
        }
        return engine.reflectSynchronizedWords(toDirectory, dictFile);
    }

    /**
     * Inserts like addWord but returns the raw status with no count check; the import task maps
     * the negative values to messages.
     */
    int lookupWord(Word word) {
        if (dictionary == null) {
            return -1;
        }
        cachedCount = -1;
        return dictionary.insertEntry(word);
    }

    void commit() {
        if (dictionary != null) {
            dictionary.validateCount(dictionary.currentCount());
        }
    }

    public boolean saveDictionary(Context context) throws IOException {
        if (engine == null) {
            return false;
        }
        File dictFile = DictionaryFiles.getDictionaryFile(context);
        return engine.transferRegWordsToNewUserDic(dictFile);
    }
}
