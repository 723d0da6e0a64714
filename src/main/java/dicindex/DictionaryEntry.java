package dicindex;

/**
 * One downloaded dictionary listed in the download index: its file name and version.
 */
public class DictionaryEntry {

    public final String fileName;
    public final int versionCode;

    public DictionaryEntry(String fileName, int versionCode) {
        this.fileName = fileName;
        this.versionCode = versionCode;
    }
}
