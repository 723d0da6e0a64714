/*
 * Persists emoji glyph-support tables and a version record as UTF-8 properties files in the app's
 * files directory. Each tier's table goes to its own file named by its SDK level. One shared
 * version file records the device SDK and emoji data version of the latest successful save. Every
 * read goes through loadProperties and every write through saveProperties, and both swallow
 * failures: readers return null and writers return false, so callers must check the results.
 */
package emoji.cache;

import android.content.Context;
import android.os.Build;

import com.taltero.mobile.core.common.EmojiSupport;
import com.taltero.mobile.core.common.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class FileCacheStore implements CacheStore {
    private final Context context;

    public FileCacheStore(Context context) {
        this.context = context;
    }

    private boolean hasFile(String filePath) {
        return new File(context.getFilesDir(), filePath).exists();
    }

    private String dataFileName(int sdk) {
        return "EmojiCacheData" + sdk + ".bin";
    }
    private String versionFileName() {
        return "EmojiCacheVersion.bin";
    }

    /**
     * Returns null when the file is absent or unreadable. Otherwise each value is parsed with
     * Boolean.parseBoolean, so only a case-insensitive "true" yields true, and any other text,
     * such as "null", yields false.
     */
    private Map readTable(CacheStore.CacheTier cacheTier) {
        Map cachedData = null;
        Properties properties = loadProperties(dataFileName(cacheTier.getSdkLevel()));
        if (properties != null) {
            cachedData = new HashMap();

            try {
                Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
                for (Map.Entry<Object, Object> entry : entrySet) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    cachedData.put(key, Boolean.parseBoolean(value));
                }
            } catch (Exception e) {
                // A failure during conversion discards the partly filled map, so a partial table
                // is never returned.
                cachedData = null;
                LogHelper.logDebugTagged(this, "loadEmojiCachedData Error");
            }
        }

        return cachedData;
    }

    private boolean saveTable(CacheStore.CacheTier cacheTier, Map cachedData) {
        Properties saveProperties = new Properties();
        Set<Map.Entry> entrySet = cachedData.entrySet();
        for (Map.Entry entry : entrySet) {
            // Values are stored through string concatenation, so Boolean true becomes "true" and a
            // null value becomes "null", which reads back as false.
            saveProperties.put(entry.getKey(), "" + entry.getValue());
        }
        return saveProperties(saveProperties, dataFileName(cacheTier.getSdkLevel()));
    }

    private CacheStore.CacheVersion readVersion() {
        CacheStore.CacheVersion cachedVersion = null;
        Properties properties = loadProperties(versionFileName());
        if (properties != null) {
            try {
                // A missing osVersion key makes getProperty return null and parseInt throw
                // NumberFormatException, so the whole version reads as null. When only
                // emojiVersion is absent, the version is still built, with a null emoji version.
                int osVersion = Integer.parseInt(properties.getProperty("osVersion"));
                String emojiVersion = properties.getProperty("emojiVersion");
                cachedVersion = new CacheStore.CacheVersion(osVersion, emojiVersion);
            } catch (NumberFormatException e) {
                LogHelper.logDebugTagged(this, "loadEmojiCachedVersion parseInt Error");
            }
        }

        return cachedVersion;
    }

    private boolean saveVersion(CacheStore.CacheVersion cacheVersion) {
        Properties saveProperties = new Properties();
        saveProperties.put("osVersion", "" + cacheVersion.getOsVersion());
        // A null emoji version is written as the text "null" and reads back as that four-letter
        // string, not as null.
        saveProperties.put("emojiVersion", "" + cacheVersion.getEmojiVersion());
        return saveProperties(saveProperties, versionFileName());
    }

    /**
     * Returns null both when the file does not exist and when loading fails, so callers cannot
     * tell the two cases apart.
     */
    private Properties loadProperties(String filePath) {
        Properties properties = null;
        File file = new File(context.getFilesDir(), filePath);
        if (file.exists()) {
            InputStreamReader isr = null;
            FileInputStream fis = null;

            try {
                properties = new Properties();
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis, "UTF-8");
                properties.load(isr);
            } catch (Exception e) {
                properties = null;
                LogHelper.logDebugTagged(this, "loadProperties Error filePath: " + filePath);
            } finally {
                // Closing the reader also closes the underlying stream, and the later close on fis
                // is then a harmless repeat.
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return properties;
    }

    private boolean saveProperties(Properties saveProperties, String filePath) {
        boolean saveResult = true;
        File dir = context.getFilesDir();
        // Creates only the last directory level, and mkdir's result is ignored, so a failure here
        // surfaces as an exception when the stream is opened.
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, filePath);
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            // Opening the stream truncates any existing file, so a failed store can leave it empty
            // or partly written.
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos, "UTF-8");

            saveProperties.store(osw, "");
            osw.flush();
        } catch (Exception e) {
            saveResult = false;
            LogHelper.logDebugTagged(this, "saveProperties Error filePath: " + filePath);
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return saveResult;
    }

    @Override
    public boolean clear() {
        // Collects every tier's table file in enum order, with the shared version file added last.
        List<String> filePathList = new ArrayList<>();
        for (CacheStore.CacheTier cacheTier : CacheStore.CacheTier.values()) {
            filePathList.add(dataFileName(cacheTier.getSdkLevel()));
        }
        filePathList.add(versionFileName());

        // Stops deleting after the first file that could not be removed
        boolean result = true;
        for (String filePath : filePathList) {
            if (result) {
                File targetFile = new File(context.getFilesDir(), filePath);
                // Files that do not exist are skipped and count as success, so clearing a store
                // that holds no files returns true.
                if (targetFile.exists()) {
                    result &= targetFile.delete();
                    if (!result) {
                        LogHelper.logDebugTagged(this, "clearTable Error filePath: " + filePath);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean save(CacheStore.CacheTier cacheTier, Map cachedData) {
        boolean result = true;
        // The version record is written only after the table write succeeds, and it stamps the
        // device SDK and data version current at save time. A failed version write still leaves
        // the new table on disk.
        result &= saveTable(cacheTier, cachedData);
        if (result) {
            int sdkInt = Build.VERSION.SDK_INT;
            String version = EmojiSupport.getDataVersion();
            result &= saveVersion(new CacheStore.CacheVersion(sdkInt, version));
        }

        return result;
    }

    @Override
    public GlyphChecker load(CacheStore.CacheTier cacheTier) {
        // Returns null when no readable table exists, otherwise wraps the map in a
        // MapGlyphChecker.
        Map cachedData = readTable(cacheTier);
        if (cachedData != null) {
            return new MapGlyphChecker(cachedData);
        }
        return null;
    }

    @Override
    public boolean hasCachedData(CacheStore.CacheTier cacheTier) {
        // Checks only that the file exists, so a present but unreadable table still reports true
        // here while load returns null.
        return hasFile(dataFileName(cacheTier.getSdkLevel()));
    }

    @Override
    public CacheStore.CacheVersion getVersion() {
        // Null when the version file is missing or unreadable, or when its osVersion is not
        // numeric.
        return readVersion();
    }
}
