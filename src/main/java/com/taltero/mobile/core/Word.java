package com.taltero.mobile.core;

/**
 * A dictionary word: its reading, its notation (the text written) and its part-of-speech code.
 * The engine hands words over in this form, and the dictionary screens, sync and the input
 * service build them the same way (reading first).
 */
public class Word {

    private static Word pool;

    private String reading;
    private String text;
    private int partOfSpeech;

    public Word(String reading, String text, int partOfSpeech) {
        this.reading = reading;
        this.text = text;
        this.partOfSpeech = partOfSpeech;
    }

    /**
     * Reuses the last recycled word, if any.
     */
    public static synchronized Word obtain(String reading, String text, int partOfSpeech) {
        Word word = pool;
        if (word == null) {
            return new Word(reading, text, partOfSpeech);
        }
        pool = null;
        word.reading = reading;
        word.text = text;
        word.partOfSpeech = partOfSpeech;
        return word;
    }

    public void recycle() {
        synchronized (Word.class) {
            pool = this;
        }
    }

    public String getReading() {
        return reading;
    }

    public String getText() {
        return text;
    }

    public int getPartOfSpeech() {
        return partOfSpeech;
    }

    public String getNotation() {
        return text;
    }

    public String getWord() {
        return text;
    }

    public String getSurface() {
        return text;
    }

    public String getDisplayText() {
        return text;
    }

    public String getCandidate() {
        return text;
    }

    public String getPreedit() {
        return reading;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Word)) {
            return false;
        }
        Word w = (Word) o;
        return partOfSpeech == w.partOfSpeech && String.valueOf(reading).equals(String.valueOf(w.reading))
                && String.valueOf(text).equals(String.valueOf(w.text));
    }

    @Override
    public int hashCode() {
        return String.valueOf(reading).hashCode() * 31 + String.valueOf(text).hashCode() + partOfSpeech;
    }
}
