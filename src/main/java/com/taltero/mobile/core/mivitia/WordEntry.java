/*
 * One word with its reading; the constructor takes the text before the reading.
 */
package com.taltero.mobile.core.mivitia;

class WordEntry {
    String reading;
    String text;

    public WordEntry(String text, String reading) {
        this.text = text;
        this.reading = reading;
    }
}
