/*
 * Stores suggestion entries in parallel arrays indexed by position, where only positions below
 * count are live. Entries are appended either by addParsed, which splits a tab-separated record
 * into text, styled display text and a highlight flag, or by addWithReading, which stores plain
 * text with a reading. The current mode decides which side arrays are copied when the arrays grow.
 * clear only resets count, so later adds overwrite the old slots.
 */
package com.taltero.mobile.core.service;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

/**
 * List of candidate strings with their display text, readings and flags.
 */
final class SuggestionList {

    public enum SuggestionType {
        PREDICTION,
        CANDIDATE,
        EISUKANA
    }

    /**
     * Starts as PREDICTION, in which growth copies neither readings nor scores. setMode can change
     * the mode at any time without touching stored entries.
     */
    private SuggestionType mode = SuggestionType.PREDICTION;
    /** candidate text */
    private String[] texts;
    /** kept on growth for candidate and eisukana modes only */
    private int[] scores;
    /** kept on growth for eisukana mode only */
    private String[] readings;
    /** display text (may carry spans) */
    private CharSequence[] displayTexts;
    /** whether this entry is highlighted */
    private boolean[] highlighted;
    private String selectedCandidate;
    /**
     * Default capacity of 10; the arrays grow on demand.
     */
    SuggestionList() {
        this(10);
    }

    /**
     * Unlike the other getters, this one checks the index against count. addParsed always stores a
     * null reading, so only entries added by addWithReading can return non-null.
     */
    public String getReading(int i) {
        if (i < 0 || i >= count)
            return null;
        return readings[i];
    }

    /**
     * A capacity of 0 is accepted: the first add asks for 1, and Math.max(1, 0 << 1) gives 1.
     */
    SuggestionList(int capacity) {
        texts = new String[capacity];
        scores = new int[capacity];
        readings = new String[capacity];
        displayTexts = new CharSequence[capacity];
        highlighted = new boolean[capacity];
        count = 0;
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity <= texts.length)
            return;
        // Grows to the larger of double the current length or the requested size. For example,
        // length 10 with count 10 asks for 11, which gives 20.
        int newCapacity = Math.max(minCapacity, texts.length << 1);
        // candidate text
        String[] of = new String[newCapacity];
        System.arraycopy(texts, 0, of, 0, count);
        texts = of;
        // display text
        CharSequence[] od = new CharSequence[newCapacity];
        System.arraycopy(displayTexts, 0, od, 0, count);
        displayTexts = od;
        // highlight flags
        boolean[] oh = new boolean[newCapacity];
        System.arraycopy(highlighted, 0, oh, 0, count);
        highlighted = oh;
        // readings survive only in eisukana mode
        String[] or = new String[newCapacity];
        if (mode == SuggestionType.EISUKANA) {
            System.arraycopy(readings, 0, or, 0, count);
        }
        readings = or;
        // scores survive only in candidate and eisukana modes
        int[] os = new int[newCapacity];
        if (mode == SuggestionType.CANDIDATE || mode == SuggestionType.EISUKANA) {
            System.arraycopy(scores, 0, os, 0, count);
        }
        scores = os;
    }

    private final RelativeSizeSpan smallSpan = new RelativeSizeSpan(0.6f);

    /**
     * Build the display CharSequence for a candidate.
     * Reading and subtext are drawn smaller (60%).
     * Format: [→]text[ [reading]《subtext》]
     */
    private CharSequence buildCandidateText(String candidate, boolean hasArrow,
                                            String reading, String subtext) {
        boolean hasReading = !TextUtils.isEmpty(reading);
        boolean hasSubtext = !TextUtils.isEmpty(subtext);
        if (!hasArrow && !hasReading && !hasSubtext) {
            return candidate;
        }
        if (!hasArrow && !hasReading && !hasSubtext) {
            return "\u2192" + candidate;
        }
        // For example, candidate "x" with the arrow flag, reading "r" and subtext "s" yields an
        // arrow, then "x", then " [r]" and the subtext in double angle brackets, with only that
        // trailing part scaled to 0.6.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (hasArrow) ssb.append("\u2192");
        ssb.append(candidate);
        if (hasReading && hasSubtext) {
            String small = " [" + reading + "]\u300A" + subtext + "\u300B";
            SpannableString ss = new SpannableString(small);
            ss.setSpan(smallSpan, 0, ss.length(), 0);
            ssb.append(ss);
        } else if (hasReading) {
            String small = " [" + reading + "]";
            SpannableString ss = new SpannableString(small);
            ss.setSpan(smallSpan, 0, ss.length(), 0);
            ssb.append(ss);
        } else if (hasSubtext) {
            String small = " \u300A" + subtext + "\u300B";
            SpannableString ss = new SpannableString(small);
            ss.setSpan(smallSpan, 0, ss.length(), 0);
            ssb.append(ss);
        }
        return ssb;
    }

    /**
     * Add a parsed candidate entry.
     * Tab-separated fields: candidate, subtext, reading, highlight, (unused), hasArrow.
     * Any other field count keeps the first field as plain candidate text.
     */
    void addParsed(String value) {
        final int position = this.count;
        ensureCapacity(position + 1);
        if (value != null) {
            // String.split drops trailing empty fields, so a record whose last field is empty
            // splits into 5 parts and falls back to plain text. An empty string yields one empty
            // part.
            String[] parts = value.split("\t");
            if (parts.length == 6) {
                // Flags count as set only for the exact string "1". The reading in parts[2] goes
                // into the display text only and is never stored in readings.
                boolean hasArrow = parts[5].equals("1");
                texts[position] = parts[0];
                displayTexts[position] = buildCandidateText(parts[0], hasArrow, parts[2], parts[1]);
                highlighted[position] = parts[3].equals("1");
            } else {
                texts[position] = parts[0];
                displayTexts[position] = parts[0];
                highlighted[position] = false;
            }
        } else {
            // A null value still takes a slot and raises size(); isEmptyAt and countNonNull treat
            // that slot as empty.
            texts[position] = null;
            displayTexts[position] = null;
            highlighted[position] = false;
        }
        // parsed entries carry no reading or score
        readings[position] = null;
        if (scores.length > position) {
            scores[position] = 0;
        }
        this.count++;
    }

    /**
     * Stores text and reading but leaves the score slot unwritten; no spans are added to the
     * display text.
     */
    void addWithReading(String candidate, String reading) {
        final int position = this.count;
        ensureCapacity(position + 1);
        texts[position] = candidate;
        displayTexts[position] = candidate;
        highlighted[position] = false;
        readings[position] = reading;
        this.count++;
    }

    /**
     * Only resets count; the arrays keep their capacity.
     */
    void clear() {
        count = 0;
    }

    /**
     * These getters do not check the index against count, so callers must keep it below size(); an
     * index past the array length throws ArrayIndexOutOfBoundsException.
     */
    CharSequence getDisplayText(int index) {
        return displayTexts[index];
    }
    private int count;

    String getText(int index) {
        return texts[index];
    }

    /**
     * Get the candidate at the given position.
     */
    String getCandidate(int position) {
        return texts[position];
    }

    SuggestionType getMode() {
        return mode;
    }

    boolean isEmpty() {
        return count == 0;
    }

    boolean isEmptyAt(int position) {
        // True for an index outside 0 to count-1, or for a live slot whose text is null, as stored
        // by addParsed(null).
        return position < 0 || position >= count
                || texts[position] == null;
    }

    int countNonNull() {
        int result = 0;
        final int end = size();
        for (int i = 0; i < end; i++) {
            if (texts[i] != null) {
                result++;
            }
        }

        return result;
    }

    void setMode(SuggestionType mode) {
        this.mode = mode;
        // Leaving CANDIDATE mode drops any selected candidate; the new mode also decides what the
        // next growth copies.
        if (mode != SuggestionType.CANDIDATE) {
            selectedCandidate = null;
        }
    }

    /**
     * Return the count of suggestions in the list.
     */
    int size() {
        return count;
    }
}
