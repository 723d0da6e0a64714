/*
 * Read-only view of dictionary file names and size limits; DictionaryConfigLoader fills it from
 * properties.
 */
package config.dictionary;

public interface DictionaryConfig {

    int getUserWordSize();

    String getLearningFile();

    int getAiLearningSize();

    int getEpLearningSize();

    String getUserWordFile();

    int getLearning1Size();

    String getSyncDictionaryFile();

    String getSystemDictionary();

    int getLearning2Size();

    int getApLearningSize();

}
