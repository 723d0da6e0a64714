/*
 * Parses a Properties stream into dictionary settings and exposes them through DictionaryConfig.
 * The constructor reads every key at once. File names are required and throw
 * IllegalArgumentException when absent, while size keys fall back to defaults when they are
 * missing or out of range. Auxiliary dictionaries come from auxdictionary.count plus numbered
 * entries. Any parse failure aborts construction, so a constructed instance holds a complete set
 * of values.
 */
package config.dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class DictionaryConfigLoader implements DictionaryConfig {
    private final String systemDictionary;

    private final List auxDictionaries;

    private final String learningFile;

    private final int learning1Size;

    private final int learning2Size;

    private final int aiLearningSize;

    private final int apLearningSize;

    private final int epLearningSize;

    private final String userWordFile;

    private final int userWordSize;

    private final String syncDictionaryFile;

    /**
     * Static factory that returns the interface type; Properties.load leaves the stream open, so
     * closing it is up to the caller.
     */
    public static DictionaryConfig load(InputStream a_inputStream) throws IOException {
        return new DictionaryConfigLoader(a_inputStream);
    }

    public DictionaryConfigLoader(InputStream a_inputStream) throws IOException {
        Properties properties = new Properties();
        properties.load(a_inputStream);

        // Keys are read in this order, so the first missing or malformed key decides which
        // exception message the caller sees.
        systemDictionary = getRequiredProperty(properties, "sysdictionary");
        auxDictionaries = readAuxDictionaries(properties);
        learningFile = getRequiredProperty(properties, "learning.file");
        learning1Size = readLearning1Size(properties);
        learning2Size = readLearning2Size(properties);
        aiLearningSize = readAiLearningSize(properties);
        apLearningSize = readApLearningSize(properties);
        epLearningSize = readEpLearningSize(properties);
        userWordFile = getRequiredProperty(properties, "userword.file");
        userWordSize = readUserWordSize(properties);
        syncDictionaryFile = getRequiredProperty(properties, "syncdictionary.file");
    }

    /**
     * A missing key gives -1, which is below every lower bound in the read*Size methods and so
     * always selects their default; a non-numeric value such as "abc" throws instead of falling
     * back.
     */
    private int getIntProperty(Properties properties, String name) {

        String value = properties.getProperty(name);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                    "A wrong value is set by \"" + name + "\" property.");
        }
    }

    private String getRequiredProperty(Properties properties, String name) {
        String value = properties.getProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("\"" + name + "\" property is not set.");
        }
        return value;
    }

    private int readAiLearningSize(Properties properties) {
        int size = getIntProperty(properties, "ailearning.size");
        // Keeps values from 4096 to 16384 inclusive and uses 8192 otherwise; for example 2048 or
        // 20000 become 8192, while 12000 stays.
        return 4096 > size || 16384 < size ? 8192 : size;
    }

    private int readApLearningSize(Properties properties) {
        int size = getIntProperty(properties, "aplearning.size");
        // Has only a lower bound: anything below 1024, including a missing key, becomes 16384,
        // while 100000 is kept as is.
        return 1024 > size ? 16384 : size;
    }

    private List readAuxDictionaries(Properties properties) {
        int auxiliaryCount = 0;
        try {
            // A missing count passes null to parseInt, which throws NumberFormatException, as a
            // non-number does, so both cases give an empty list rather than an error.
            auxiliaryCount = Integer.parseInt(properties.getProperty("auxdictionary.count"));
        } catch (NumberFormatException ex) {
            return Collections.emptyList();
        }

        // A negative count makes the ArrayList constructor throw IllegalArgumentException; a count
        // of zero gives an empty unmodifiable list.
        List auxDictionaries = new ArrayList(auxiliaryCount);
        // Entries are numbered from 1, so a count of 2 requires auxdictionary1 and auxdictionary2,
        // and a gap throws.
        for (int i = 1; i <= auxiliaryCount; ++i) {
            String property = "auxdictionary" + i;
            // For example "main.dic,3" gives path main.dic and priority 3, and fields after the
            // second are ignored; "main.dic," splits into one field and throws, because split
            // drops trailing empty strings.
            String[] params = getRequiredProperty(properties, property).split(",");
            if (params.length < 2) {
                throw new IllegalArgumentException(
                        "A wrong value is set by \"" + property + "\" property."
                );
            }
            int priority;
            try {
                // Whitespace is not trimmed, so "main.dic, 3" fails here.
                priority = Integer.parseInt(params[1]);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(
                        "A wrong value is set by \"" + property + "\" property."
                );
            }
            auxDictionaries.add(new AuxiliaryDictionary(params[0], priority));
        }
        // Wrapped so that callers cannot add or remove entries.
        return Collections.unmodifiableList(auxDictionaries);
    }

    private int readEpLearningSize(Properties properties) {
        int size = getIntProperty(properties, "eplearning.size");
        // Same rule as aplearning.size: anything below 1024 becomes 16384, and any larger value is
        // kept.
        return 1024 > size ? 16384 : size;
    }

    private int readLearning1Size(Properties properties) {
        int size = getIntProperty(properties, "learning1.size");
        // Keeps values from 1024 to 32768 inclusive and uses 8192 otherwise.
        return 1024 > size || 32768 < size ? 8192 : size;
    }

    private int readLearning2Size(Properties properties) {
        int size = getIntProperty(properties, "learning2.size");
        // Same range, but the fallback is 1024, so both 500 and 40000 become 1024.
        return 1024 > size || 32768 < size ? 1024 : size;
    }

    private int readUserWordSize(Properties properties) {
        int size = getIntProperty(properties, "userword.size");
        // Same range, with 16384 as the fallback.
        return 1024 > size || 32768 < size ? 16384 : size;
    }

    @Override
    public int getUserWordSize() {
        return userWordSize;
    }

    @Override
    public String getLearningFile() {
        return learningFile;
    }

    @Override
    public int getAiLearningSize() {
        return aiLearningSize;
    }

    @Override
    public int getEpLearningSize() {
        return epLearningSize;
    }

    @Override
    public String getUserWordFile() {
        return userWordFile;
    }

    @Override
    public int getLearning1Size() {
        return learning1Size;
    }

    @Override
    public String getSyncDictionaryFile() {
        return syncDictionaryFile;
    }

    @Override
    public String getSystemDictionary() {
        return systemDictionary;
    }

    @Override
    public int getLearning2Size() {
        return learning2Size;
    }

    @Override
    public int getApLearningSize() {
        return apLearningSize;
    }

}
