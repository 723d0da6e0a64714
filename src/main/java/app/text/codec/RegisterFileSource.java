/*
 * Reads a word file as groups of consecutive words that share one reading; DictionaryMerger uses
 * it as the local side of the merge. The constructor loads the first group, and each next()
 * replaces the group, keeping one word of lookahead in pending and checking that converted
 * readings never decrease. current() returns the group's first word, and the source counts as
 * exhausted once a read gives no word and the group is empty.
 */
package app.text.codec;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.sync.DictionaryTextParser;
import com.taltero.mobile.core.sync.DictionaryTextParser.DictionaryDataException;
import com.taltero.mobile.core.sync.DictionaryTextParser.DictionaryFormatException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

class RegisterFileSource implements DictionaryMerger.WordSource {
    private Set words;
    private String reading;
    private BufferedReader reader;
    private Word current;
    private Word pending;

    /**
     * The first group is loaded here, so read, format or order errors come from the constructor,
     * and the file is closed before the exception leaves.
     */
    RegisterFileSource(File file) throws DictionaryFormatException, DictionaryDataException, IOException {
        words = new LinkedHashSet();
        reader = new BufferedReader(new FileReader(file));
        boolean loaded = false;
        try {
            next();
            loaded = true;
        } finally {
            if (!loaded) {
                close();
            }
        }
    }

    private Word readWord() throws IOException {
        return DictionaryTextParser.parseWord(reader.readLine());
    }

    @Override
    public Word current() {
        Word word = null;
        if(words.size() > 0){
            word = (Word)words.iterator().next();
        }
        return word;
    }

    @Override
    public String currentReading() {
        return reading;
    }

    @Override
    public boolean contains(String read, Word word) {
        if(reading == null){
            return false;
        }

        return read.compareTo(reading) == 0 && words.contains(word);
    }

    @Override
    public void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                LogHelper.logWarningMessage(e.getMessage());
            }
        }
    }

    @Override
    public boolean isExhausted() {
        return current == null && this.words.size() == 0 ;
    }

    @Override
    public Collection currentWords() {
        return words;
    }

    /**
     * Uses the lookahead word if one is pending, otherwise reads a line. A null word clears the
     * group and reading, which makes isExhausted() true.
     */
    @Override
    public void next() throws DictionaryFormatException, DictionaryDataException, IOException {
        Word word = pending == null ? readWord():pending;
        current = word;
        if(current == null){
            // EOF
            words.clear();
            reading = null;
            return;
        }

        String converted = word.getReading();
        words.clear();
        // Example: lines with raw readings r, r, s put both r words in the set and leave the s
        // word in pending and current for the next call. The first pass always adds word itself.
        while(current != null && current.getReading().equals(converted)){
            converted = current.getReading();
            words.add(current);

            pending = current = readWord();
        }

        // The group is gathered on the raw reading, but the stored reading and the order check use
        // the converted one; a reading that cannot be converted aborts the merge.
        converted = KanaCharConverter.convert(converted);
        if (converted == null) {
            throw new DictionaryFormatException("cannot convert to ATOK reading");
        }

        if (reading != null && converted.compareTo(reading) < 0) {
            throw new DictionaryDataException("tango order is illegal");
        }

        reading = converted;
    }
}
