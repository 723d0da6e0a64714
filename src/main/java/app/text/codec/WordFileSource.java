/*
 * Reads the word file at the output path as groups of consecutive words that share one reading;
 * MergeHandler uses it as the present side to check whether a reading and word already appear
 * there. next() replaces the group, keeps one word of lookahead in pending and rejects converted
 * readings that go down. Unlike RegisterFileSource, current() returns that lookahead word, which
 * is the first word of the next group.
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

class WordFileSource implements DictionaryMerger.WordSource {
    private Set words;
    /**
     * Package-visible because MergeHandler.mergeWords reads it directly; it always equals
     * currentReading().
     */
    String reading;
    private BufferedReader reader;
    private Word current;
    private Word pending;

    /**
     * Loads the first group at once and closes the file if that throws. An empty file yields a
     * null word and so an exhausted source.
     */
    WordFileSource(File file) throws DictionaryFormatException, DictionaryDataException, IOException {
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
        return current;
    }

    @Override
    public String currentReading() {
        return reading;
    }

    /**
     * Matches only within the current group: read must equal the converted reading and word must
     * be in the set.
     */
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

    @Override
    public void next() throws DictionaryFormatException, DictionaryDataException, IOException {
        // Falls back to reading a new line when no lookahead is pending. A null word clears the
        // group and reading.
        Word word = pending == null ? readWord():pending;
        current = word;
        if(current == null){
            // 終了時
            words.clear();
            reading = null;
            return;
        }

        String converted = word.getReading();
        words.clear();
        while(current != null && current.getReading().equals(converted)){
            converted = current.getReading();
            words.add(current);

            pending = current = readWord();
        }

        // Grouping compares raw readings, but reading stores the converted form, which is what
        // MergeHandler compares against.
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
