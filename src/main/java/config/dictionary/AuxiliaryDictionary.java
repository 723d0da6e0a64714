/*
 * Holds a non-null dictionary path with an int priority, as parsed from one auxdictionaryN
 * property.
 */
package config.dictionary;

public class AuxiliaryDictionary {
    private final String path;

    private final int priority;

    public AuxiliaryDictionary(String a_path, int a_priority) {
        if (a_path == null) {
            throw new NullPointerException("a_path is null.");
        }
        path = a_path;
        priority = a_priority;
    }

}
