package com.taltero.mobile.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text to and from the engine's Shift_JIS. The engine hands text back as a string holding one
 * char per Shift_JIS byte; decode turns such a string into the text it stands for.
 */
public final class SjisConverter {

    private static final Charset SJIS = Charset.forName("windows-31j");

    private SjisConverter() {
    }

    public static byte[] encode(String text) {
        return text == null ? null : text.getBytes(SJIS);
    }

    public static String decode(String bytes) {
        return bytes == null ? null : new String(bytes.getBytes(StandardCharsets.ISO_8859_1), SJIS);
    }

    public static String[] decodeArray(String[] array) {
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = decode(array[i]);
        }
        return result;
    }

    public static boolean isSjisChar(char c) {
        return SJIS.newEncoder().canEncode(c);
    }

    public static boolean isSjisString(String text) {
        return SJIS.newEncoder().canEncode(text);
    }

    /**
     * The engine's word carries its notation as Shift_JIS bytes; the reading is already text.
     */
    public static Word toWord(Word word) {
        return word == null ? null : new Word(word.getReading(), decode(word.getNotation()), word.getPartOfSpeech());
    }
}
