/*
 * Builds styled preedit strings for display. A factory reads the preedit text, focus length, focus
 * top and conversion state from AtokEngine, and stores them as a highlight flag, a span type and a
 * start/end range on one of two subclasses. toSpannable then turns those fields into color,
 * foreground and underline spans. ConvertingPreedit is used normally and CursorPreedit only while
 * the factory's mail mode is on, which updateMailMode sets for the current editor. equals and
 * hashCode cover the same five fields.
 */
package com.taltero.mobile.core.service;

import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.AtokEngine.ConversionState;
import com.taltero.mobile.core.common.CyclicCandidateList;

import java.io.IOException;

/**
 * A string object to be shown to users on the compositing view and on the
 * text field, together with its highlight spans.
 */
abstract class PreeditText {
    /** An empty string. */
    static final PreeditText EMPTY = new ConvertingPreedit("");

    /** Black foreground span */
    private static final ForegroundColorSpan blackForeground = new ForegroundColorSpan(Color.BLACK);

    /** Underline span */
    private static final UnderlineSpan underlineSpan = new UnderlineSpan();

    /** getter of blackForeground */
    static ForegroundColorSpan getForegroundSpan() {
        return blackForeground;
    }

    /** getter of underlineSpan */
    static UnderlineSpan getUnderlineSpan() {
        return underlineSpan;
    }

    /**
     * Only the text is set; the highlight stays false, the span type TYPE_NONE, and the range 0 to
     * 0.
     */
    protected PreeditText(String text) {
        this.text = text;
    }

    /** Highlight this preedit */
    protected boolean highlighted;
    /** Preedit text */
    protected String text;
    /**
     * Span type of this text (if the text should be highlighted). See
     * {@code spanType} related constants below.
     */
    protected int spanType = TYPE_NONE;
    /** Span start */
    protected int start;
    /** Span end */
    protected int end;

    /** No span. */
    private static final int TYPE_NONE = 0;
    /** Preedit before conversion. */
    private static final int TYPE_CONVERT_ONLY = 1;
    /** Converted clause. */
    private static final int TYPE_PREEDIT_CONVERT = 2;
    /** Clause gap moved or no candidates. */
    private static final int TYPE_TABLET_CANDIDATE = 3;
    /** Last character while a candidate list is given. */
    private static final int TYPE_TABLET_FOCUS = 4;

    /**
     * Counts raw characters only; spans do not affect it.
     */
    public final int length() {
        return text.length();
    }

    /**
     * Each call builds a new SpannableString from the current fields.
     */
    public abstract SpannableString toSpannable();

    /***************************************************************************
     * preedit subclasses
     **************************************************************************/

    /** Preedit used when the mail mode is off. */
    private static class ConvertingPreedit extends PreeditText {
        /** Background of a highlighted preedit. */
        private static final BackgroundColorSpan selectionBackground = new BackgroundColorSpan(0xfff0f0ff);
        /** Background of the converted clause. */
        private static final BackgroundColorSpan clauseBackground = new BackgroundColorSpan(0xff88e0f0);

        /** Foreground of the candidate span. */
        private static final ForegroundColorSpan whiteText = new ForegroundColorSpan(0xffffffff);
        /** Background of the candidate span. */
        private static final BackgroundColorSpan blueBackground = new BackgroundColorSpan(0xff0000ff);
        /** Foreground of the focus span. */
        private static final ForegroundColorSpan blackText = new ForegroundColorSpan(0xff000000);
        /** Background of the focus span. */
        private static final BackgroundColorSpan activeBackground = clauseBackground;

        ConvertingPreedit(String text) {
            super(text);
        }

        @Override
        public SpannableString toSpannable() {
            // Empty text gets no spans. Otherwise the highlight covers the whole text, then a span
            // type range is added, then an underline covers the whole text.
            SpannableString textToShow = new SpannableString(text);
            final int len = text.length();
            if (len > 0) {
                if (highlighted) {
                    textToShow.setSpan(selectionBackground, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textToShow.setSpan(getForegroundSpan(), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                switch (spanType) {
                case TYPE_TABLET_CANDIDATE:
                    // Clamps ranges that exceed the text. With length 5, start 2 and end 8, the
                    // span covers 2 to 5; with start 6, it covers the whole text, 0 to 5.
                    if ((len <= start) || (len < end)) {
                        if (len > start) {
                            textToShow.setSpan(whiteText, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textToShow.setSpan(blueBackground, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            textToShow.setSpan(whiteText, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textToShow.setSpan(blueBackground, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        textToShow.setSpan(whiteText, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textToShow.setSpan(blueBackground, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case TYPE_TABLET_FOCUS:
                    // Unlike the candidate type, a start at or past the text end adds no focus
                    // span at all.
                    if ((len <= start) || (len < end)) {
                        if (len > start) {
                            textToShow.setSpan(activeBackground, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textToShow.setSpan(blackText, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        textToShow.setSpan(activeBackground, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textToShow.setSpan(blackText, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                // Only the highlight and underline apply.
                case TYPE_NONE:
                    break;
                case TYPE_CONVERT_ONLY:
                    // Fall through
                case TYPE_PREEDIT_CONVERT:
                    // Fall through
                default:
                    // TYPE_CONVERT_ONLY, TYPE_PREEDIT_CONVERT and unknown types all get the clause
                    // background, clamped the same way as the candidate type.
                    if ((len <= start) || (len < end)) {
                        if (len > start) {
                            textToShow.setSpan(clauseBackground, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            textToShow.setSpan(clauseBackground, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        textToShow.setSpan(clauseBackground, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                }
                // Added last, over the full text length.
                textToShow.setSpan(getUnderlineSpan(), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return textToShow;
        }
    }

    /** Preedit used when the mail mode is on. */
    private static class CursorPreedit extends PreeditText {
        /** Background of a highlighted preedit after the cursor. */
        private static final BackgroundColorSpan selectionBackground = new BackgroundColorSpan(0xfff0f0ff);
        private static final BackgroundColorSpan grayBackground = new BackgroundColorSpan(0xff8888ff);
        private static final BackgroundColorSpan highlightBackground = new BackgroundColorSpan(0xff66cdaa);

        CursorPreedit(String text) {
            super(text);
        }

        @Override
        public SpannableString toSpannable() {
            SpannableString textToShow = new SpannableString(text);
            final int len = text.length();
            if (len > 0) {
                // cur is end clamped to the text length, for example end 8 with length 5 gives 5.
                // It also bounds the highlight below.
                int cur = Math.min(end, len);
                switch (spanType) {
                case TYPE_TABLET_FOCUS:
                    // A focus span from 0 to end is added only when end is strictly inside the
                    // text.
                    if (end < len) {
                        textToShow.setSpan(highlightBackground, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case TYPE_CONVERT_ONLY:
                    // Spans from 0 to one before cur; for example, end 4 with length 6 spans 0 to
                    // 3.
                    textToShow.setSpan(highlightBackground, 0, --cur, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case TYPE_NONE:
                    break;
                case TYPE_PREEDIT_CONVERT:
                    // Fall through
                default:
                    // Clamped as in ConvertingPreedit: with length 5 and start 2, end 8 spans 2 to
                    // 5, while start 6 spans 0 to 5.
                    if ((len <= start) || (len < end)) {
                        if (len > start) {
                            textToShow.setSpan(highlightBackground, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            textToShow.setSpan(highlightBackground, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        textToShow.setSpan(highlightBackground, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                }
                if (highlighted) {
                    // The highlight background covers only cur to the end, while the black
                    // foreground covers the whole text.
                    textToShow.setSpan(selectionBackground, cur, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textToShow.setSpan(getForegroundSpan(), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                textToShow.setSpan(getUnderlineSpan(), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return textToShow;
        }

    }

    /***************************************************************************
     * preedit common
     **************************************************************************/

    @Override
    public boolean equals(Object o) {
        // The subclass is not compared, so ConvertingPreedit and CursorPreedit with equal fields
        // are equal.
        if (!(o instanceof PreeditText)) {
            return false;
        }
        PreeditText preedit = (PreeditText) o;
        return this.text.equals(preedit.text) && this.highlighted == preedit.highlighted
                && this.spanType == preedit.spanType && this.start == preedit.start && this.end == preedit.end;
    }

    @Override
    public int hashCode() {
        // Uses only the fields equals compares, so equal preedits hash alike; the highlight flag
        // flips the sign of the text's hash.
        return text.hashCode() * (highlighted ? 1 : -1) ^ (spanType << 1) ^ (start << 8) ^ (end << 16);
    }

    @Override
    public String toString() {
        return text.toString();
    }

    static class PreeditFactory {
        /**
         * True only when Build.PRODUCT equals one of three fixed values; it is computed once when
         * the class loads.
         */
        private static final boolean isSpecialDevice;
        static {
            final String deviceName = Build.PRODUCT;
            isSpecialDevice = (("SC-02B".equals(deviceName)) || (("SC-01C".equals(deviceName)) || ("SC-02C"
                    .equals(deviceName))));
        }

        PreeditText createPreedit(AtokEngine engine, CyclicCandidateList candidateList) {
            try {
                // keeps the IOException handler accepted by the compiler
                if (false) {
                    throw (IOException) null;
                }
                // The factory's mailMode chooses the subclass, so updateMailMode must run first
                // for the current editor.
                final String text = engine.getPreeditText();

                PreeditText preeditText;
                if (mailMode) {
                    preeditText = new CursorPreedit(text);
                } else {
                    preeditText = new ConvertingPreedit(text);
                }

                if (text.length() > 0) {
                    // The focus length becomes the highlighted span's length, and the focus top
                    // becomes its start.
                    int candidateIndex = engine.getFocusTextLength();
                    int preeditCount = engine.getFocusTextTop();

                    // Tablet candidate select mode.
                    boolean isTabletCandidateSelectionMode = (candidateList != null) && (preeditCount > 0);
                    preeditText.highlighted = (candidateIndex > 0);
                    // When a candidate list is given and the focus top is positive, a
                    // one-character focus span covers the character before the top; for example,
                    // top 3 gives the range 2 to 3.
                    if (isTabletCandidateSelectionMode) {
                        preeditText.spanType = PreeditText.TYPE_TABLET_FOCUS;
                        preeditText.start = preeditCount - 1;
                        preeditText.end = preeditCount;
                    } else if (candidateIndex > 0) {
                        ConversionState cvState = engine.getConversionState();
                        // For example, top 2 with focus length 3 gives the range 2 to 5; the
                        // conversion state picks the span type.
                        preeditText.start = preeditCount;
                        preeditText.end = candidateIndex + preeditCount;
                        switch (cvState) {
                        case MOVE_CLAUSE_GAP:
                            // Fall through
                        case CANDIDATE_EMPTY:
                            preeditText.spanType = PreeditText.TYPE_TABLET_CANDIDATE;
                            break;
                        case BEFORE_CONVERT:
                            preeditText.spanType = PreeditText.TYPE_CONVERT_ONLY;
                            break;
                        default:
                            preeditText.spanType = PreeditText.TYPE_PREEDIT_CONVERT;
                            break;
                        }
                    }
                }
                return preeditText;
            } catch (IOException e) {
                // A failed read yields the shared EMPTY instance.
                return EMPTY;
            }
        }

        /**
         * Like createPreedit, but the text is prefix followed by the prediction text from
         * candidateIndex on. Example: prediction "abcdef", index 2, prefix "XY" gives "XYcdef".
         */
        PreeditText createPreeditWithPrefix(AtokEngine engine, CyclicCandidateList candidateList, String prefix) {
            try {
                // keeps the IOException handler accepted by the compiler
                if (false) {
                    throw (IOException) null;
                }
                final String text = prefix + engine.getPreeditText().substring(engine.getFocusTextLength());
                PreeditText preeditText;
                // In mail mode the preedit holds prefix alone; the length test and spans below still
                // use the joined text.
                if (mailMode) {
                    preeditText = new CursorPreedit(prefix);
                } else {
                    preeditText = new ConvertingPreedit(text);
                }

                if (text.length() > 0) {
                    // The prefix length takes the place of the focus length, so a non-empty prefix
                    // turns on the highlight and sizes the span.
                    int prefixIndex = prefix.length();
                    int preeditCount = engine.getFocusTextTop();

                    // Tablet candidate select mode.
                    boolean isTabletCandidateSelectionMode = (candidateList != null) && (preeditCount > 0);

                    preeditText.highlighted = (prefixIndex > 0);
                    if (isTabletCandidateSelectionMode) {
                        preeditText.spanType = PreeditText.TYPE_TABLET_FOCUS;
                        preeditText.start = preeditCount - 1;
                        preeditText.end = preeditCount;
                    } else if (prefixIndex > 0) {
                        ConversionState cvState = engine.getConversionState();
                        preeditText.start = preeditCount;
                        preeditText.end = prefixIndex + preeditCount;
                        switch (cvState) {
                        case MOVE_CLAUSE_GAP:
                            // Fall through
                        case CANDIDATE_EMPTY:
                            preeditText.spanType = PreeditText.TYPE_TABLET_CANDIDATE;
                            break;
                        case BEFORE_CONVERT:
                            preeditText.spanType = PreeditText.TYPE_CONVERT_ONLY;
                            break;
                        default:
                            preeditText.spanType = PreeditText.TYPE_PREEDIT_CONVERT;
                            break;
                        }
                    }
                }
                return preeditText;
            } catch (IOException e) {
                // Unlike createPreedit, a failure here returns null, so callers must handle null.
                return null;
            }
        }

        private boolean mailMode;

        void updateMailMode(EditorInfo attribute) {
            // Mail mode needs both a matching device and an editor that
            // EditorTargetApp.AndroidMail matches; a mismatch resets it to false.
            this.mailMode = isSpecialDevice && EditorTargetApp.AndroidMail.matches(attribute);
        }
    }
}
