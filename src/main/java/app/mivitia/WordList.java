package app.mivitia;

import java.util.List;

/**
 * The main.json of a genre's zip: the names of its dic and dar files, its words and its date.
 */
public class WordList {
    public final String dicFileName;
    public final String darFileName;
    public final List words;
    public final String dateModified;

    public WordList(String dicFileName, String darFileName, List words, String dateModified) {
        this.dicFileName = dicFileName;
        this.darFileName = darFileName;
        this.words = words;
        this.dateModified = dateModified;
    }
}
