package com.taltero.mobile.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The user (sync) dictionary as the dictionary screens and sync see it: one auxiliary dictionary
 * of the engine, edited through its id. Edits go to the working file given at construction (the
 * ".tmp" file); the engine takes that file over when it next loads its auxiliary dictionaries
 * (AtokEngine.changeAuxDic). AtokEngine.getDictionary hands out the one instance.
 */
public class SharedDictionary implements AtokEngine.WordIdResolver {

    private final int id;
    private final String workPath;
    private String dictionaryFile;
    private boolean opened;

    public SharedDictionary(Context context, int id, String workPath) {
        this.id = id;
        this.workPath = workPath;
    }

    /**
     * The file that holds the dictionary now (the working file, the loaded one, or null for none).
     * The next access opens it again, since the engine may have been closed and reopened meanwhile.
     */
    public synchronized void setDictionaryFile(String path) {
        dictionaryFile = path;
        opened = false;
    }

    private boolean open() {
        if (!opened) {
            if (dictionaryFile == null) {
                opened = AtokEngine.initAuxDic(id, workPath);
            } else {
                if (!dictionaryFile.equals(workPath)) {
                    try {
                        Files.copy(new File(dictionaryFile).toPath(), new File(workPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        return false;
                    }
                }
                opened = AtokEngine.makeAuxDic(id, workPath);
            }
        }
        return opened;
    }

    /**
     * Clears the dictionary before a whole new word list is put in (sync).
     */
    public synchronized boolean prepare() {
        opened = AtokEngine.initAuxDic(id, workPath);
        return opened;
    }

    public synchronized boolean clearAll() {
        return prepare();
    }

    public synchronized boolean reload() {
        opened = false;
        return open();
    }

    /**
     * @return the new word's index, or a negative status (-1 no space, -2/-3 reading too long or
     * invalid, -4/-5 text too long or invalid, -6 already registered)
     */
    public synchronized int insertEntry(Word word) {
        return open() ? AtokEngine.registerWord(id, word) : -1;
    }

    @Override
    public int resolveId(Word word) {
        return insertEntry(word);
    }

    public synchronized boolean deleteEntry(Word word) {
        return open() && AtokEngine.removeWord(id, word);
    }

    public synchronized boolean removeAt(int index) {
        return open() && AtokEngine.removeRegistration(id, index);
    }

    public synchronized Word getWordAt(int index) {
        return open() ? AtokEngine.getWord(id, index) : null;
    }

    public Word getWord(int index) {
        return getWordAt(index);
    }

    public synchronized int readCount() {
        return open() ? AtokEngine.getRegistrationCount(id) : 0;
    }

    public int currentCount() {
        return readCount();
    }

    public int current() {
        return readCount();
    }

    public int getEntryCount() {
        return readCount();
    }

    public boolean isCountZero(int count) {
        return count == 0;
    }

    /**
     * Writes the dictionary out to its working file and checks that it holds the given count.
     */
    public synchronized boolean validateCount(int count) {
        return open() && AtokEngine.makeAuxDic(id, workPath) && AtokEngine.getRegistrationCount(id) == count;
    }

    public boolean commit(int count) {
        return validateCount(count);
    }

    public synchronized void close() {
        opened = false;
    }
}
