/*
 * Keeps the user's four collections of general symbols, emoticons, pictographs and Unicode
 * characters in memory and saves them to the private file mycolle.dat. One shared instance loads
 * all four lists the first time getList is called. save writes them back only when at least one
 * list is marked dirty. Each list is stored as a size line followed by one line per entry, in the
 * order general, emoticon, pictograph, unicode. load, save and MycolleTransfer all rely on that
 * order. Edits go through MycolleList methods, which set the dirty flag that save checks.
 */
package com.taltero.mobile.core.mycolle;

import android.content.Context;

import com.taltero.mobile.core.common.HistoryManager;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.keyboard.KeyboardType;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public final class MyColleInitializer {

    private static MyColleInitializer instance;

    /**
     * These stay null until getList runs load, and getList and save both treat a null
     * generalSymbols as meaning nothing has been loaded yet.
     */
    private MycolleList generalSymbols;
    private MycolleList emoticons;
    private MycolleList pictographs;
    private MycolleList unicodes;

    /**
     * Ordered list backing one category, read through get and size by HistoryManager.HistoryAccess
     * users. Every mutator sets dirty so save knows to rewrite the file, and parse clears it
     * because freshly loaded data already matches the file.
     */
    public static final class MycolleList implements HistoryManager.HistoryAccess {

        /**
         * Holds CharSequence entries; parse keeps at most 500 and tryAdd refuses to grow past 500.
         */
        private final ArrayList items;

        private boolean dirty;

        public MycolleList() {
            items = new ArrayList();
        }

        /**
         * Rebuilds the list from newline-separated text, dropping empty lines and stopping once
         * 500 entries are kept; text with a, a blank line, then b gives [a, b].
         */
        private void parse(String lines) {
            dirty = false;
            items.clear();
            String split[] = lines.split("\n");
            for (int i = 0; i < split.length; i++) {
                if (items.size() >= 500) {
                    break;
                }
                if (split[i].length() > 0) {
                    items.add(split[i]);
                }
            }
        }

        /**
         * Same effect as clearAll: empties the list and marks it for saving.
         */
        public void clear() {
            dirty = true;
            items.clear();
        }

        /**
         * Matching uses key's equals, so a String key matches a stored String with the same text.
         */
        public boolean contains(CharSequence key) {
            return items.contains(key);
        }

        // Replaces the entry at the given index with key.
        public void moveDownAt(CharSequence key, int i) {
            // Adding at i + 1 first and then removing i leaves key at i; removing first would
            // place it one slot later.
            items.add(i + 1, key);
            items.remove(i);
            dirty = true;
        }

        @Override
        public CharSequence get(int index) {
            return (CharSequence) items.get(index);
        }

        public int indexOf(Object object) {
            return items.indexOf(object);
        }

        /**
         * Swaps key with the entry after it and returns early if key is already last. With [a, b,
         * c] and key a, adding at 2 gives [a, b, a, c], and removing index 0 leaves [b, a, c].
         */
        public void moveDown(CharSequence key) {
            int i = indexOf(key);
            if (i == size() - 1) {
                return;
            }
            items.add(i + 2, key);
            items.remove(i);
            dirty = true;
        }

        /**
         * Swaps key with the entry before it; with [a, b, c] and key c, removing index 2 and
         * inserting at 1 gives [a, c, b].
         */
        public void moveUp(CharSequence key) {
            int i = indexOf(key);
            if (i == 0) {
                return;
            }
            items.remove(i);
            items.add(i - 1, key);
            dirty = true;
        }

        /**
         * Removing before inserting at 0 keeps i pointing at key; inserting first would shift key
         * to i + 1.
         */
        public void moveToTop(CharSequence key) {
            int i = indexOf(key);
            if (i == 0) {
                return;
            }
            items.remove(i);
            items.add(0, key);
            dirty = true;
        }

        /**
         * An entry that is already last is left alone, so the list is not marked dirty.
         */
        public void moveToBottom(CharSequence key) {
            int i = indexOf(key);
            if (i == size() - 1) {
                return;
            }
            items.remove(i);
            items.add(key);
            dirty = true;
        }

        /**
         * Does not check for duplicates, so callers such as MycolleTransfer.readSection test
         * contains first.
         */
        public boolean tryAdd(CharSequence key) {
            if (size() >= 500) {
                return false;
            }
            items.add(key);
            dirty = true;
            return true;
        }

        /**
         * Removes only the first entry whose equals matches key; a missing key changes nothing and
         * leaves dirty untouched.
         */
        public void remove(CharSequence key) {
            int size = size();
            for (int i = 0; i < size; i++) {
                if (get(i).equals(key)) {
                    items.remove(i);
                    dirty = true;
                    return;
                }
            }
        }

        public void clearAll() {
            items.clear();
            dirty = true;
        }

        /**
         * Puts a newline after each entry, so an empty list gives an empty string and only the
         * preceding size line marks where the next list starts.
         */
        String toText() {
            StringBuilder sb = new StringBuilder();
            for (CharSequence item : (ArrayList<CharSequence>) items) {
                sb.append(item);
                sb.append("\n");
            }
            return sb.toString();
        }

        @Override
        public int size() {
            return items.size();
        }
    }

    private MyColleInitializer() {
    }

    /**
     * getList loads the file if needed before clearing, so the cleared list is the one save writes
     * out.
     */
    public static void clearPictographs(Context context) {
        MyColleInitializer instance = getInstance();
        MyColleInitializer.MycolleList list = instance.getList(KeyboardType.SYMBOL_PICTOGRAPH, context);
        list.clear();
        instance.save(context);
    }

    public static MyColleInitializer getInstance() {
        if (instance == null) {
            instance = new MyColleInitializer();
        }
        return instance;
    }

    /**
     * All four lists are replaced with empty ones before reading. A missing or unreadable file
     * therefore leaves empty lists, and a failure partway keeps the lists read before it. Any
     * exception is logged and swallowed.
     */
    private void load(Context context) {
        LineNumberReader lineNumberReader = null;
        FileInputStream fileInputStream = null;
        generalSymbols = new MycolleList();
        emoticons = new MycolleList();
        pictographs = new MycolleList();
        unicodes = new MycolleList();
        try {
            fileInputStream = context.openFileInput("mycolle.dat");
            lineNumberReader = new LineNumberReader(new InputStreamReader(fileInputStream));
            readList(lineNumberReader, generalSymbols);
            readList(lineNumberReader, emoticons);
            readList(lineNumberReader, pictographs);
            readList(lineNumberReader, unicodes);
        } catch (Exception exception) {
            LogHelper.logWarningWithCause(this, "read", exception);
        } finally {
            // Closing the reader also closes the wrapped stream; the stream is closed directly
            // only when the reader was never created.
            if (lineNumberReader != null) {
                try {
                    lineNumberReader.close();
                } catch (IOException ignored) {
                }
            } else if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    // Each list is stored as a line count followed by that many lines.
    private void readList(LineNumberReader r, MycolleList list) throws IOException {
        // At end of file readLine gives null and parseInt throws, which load catches.
        int size = Integer.parseInt(r.readLine());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(r.readLine());
            sb.append('\n');
        }
        // parse drops empty lines and caps the list at 500, so the list can hold fewer entries
        // than the count line said.
        list.parse(sb.toString());
    }

    private static void writeList(Writer w, String sectionName, MycolleList list) throws IOException {
        // The size line must equal the number of lines toText writes so readList can tell where
        // this list ends.
        w.write(list.size() + "\n");
        w.write(list.toText());
        list.dirty = false;
    }

    /**
     * The first call loads the file. Types other than the four symbol categories get a new empty
     * list that is not kept, so edits to it are never saved.
     */
    public MycolleList getList(KeyboardType type, Context context) {
        if (generalSymbols == null) {
            load(context);
        }
        switch (type) {
            default:
                return new MycolleList();
            case SYMBOL_GENERAL:
                return generalSymbols;
            case SYMBOL_EMOTICON:
                return emoticons;
            case SYMBOL_PICTOGRAPH:
                return pictographs;
            case SYMBOL_UNICODE:
                return unicodes;
        }
    }

    public void save(Context context) {
        if (generalSymbols == null) {
            return;
        }
        // All four lists are rewritten together because the file holds them in sequence, but only
        // if one changed since the last load or save.
        if (!generalSymbols.dirty && !emoticons.dirty && !pictographs.dirty && !unicodes.dirty) {
            return;
        }
        BufferedWriter bufferedWriter = null;
        try {
            // Mode 0 is Context.MODE_PRIVATE, which replaces the file instead of appending to it.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("mycolle.dat", 0)));
            writeList(bufferedWriter, "symbol", generalSymbols);
            writeList(bufferedWriter, "emoticon", emoticons);
            writeList(bufferedWriter, "pictgraph", pictographs);
            writeList(bufferedWriter, "unicode", unicodes);
        } catch (IOException e) {
            LogHelper.logWarningWithCause(this, "save", e);
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    // A failed close may mean buffered data never reached the file, so every list
                    // is marked dirty again and the next save writes it again.
                    LogHelper.logWarningWithCause(this, "save", e);
                    generalSymbols.dirty = true;
                    emoticons.dirty = true;
                    pictographs.dirty = true;
                    unicodes.dirty = true;
                }
            }
        }
    }
}
