/*
 * Maps the candidate codes from CandidateList to kinds, each with a label and a marker colour, and
 * derives the row text, reading and bracketed mark from the list for a given kind. Kinds with a
 * transparent colour and an empty label draw no filled marker, since drawFilled skips colour 0.
 */
package com.welralin.candidateview2;

import android.graphics.Color;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum CandidateKind {
    NORMAL("0", "", Color.argb(0, 0, 0, 0)),
    SUBST("1", "", Color.argb(0, 0, 0, 0)),
    CORRECT("2", "訂正", Color.argb(255, 50, 141, 210)),
    ANALOGY("3", "類推", Color.argb(255, 166, 166, 166)),
    GODOKU("4", "校正", Color.argb(255, 235, 155, 57)),
    MIVITIA("7", "", Color.argb(0, 0, 0, 0));

    public static final Companion Companion = new Companion(null);
    private final String code;
    private final int color;
    private final String label;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Linear search over all kinds; a code with no match, such as "5", gives NORMAL rather
         * than null.
         */
        public final CandidateKind fromCode(String string) {
            Intrinsics.checkNotNullParameter(string, "string");
            CandidateKind candidateKind = null;
            for (CandidateKind candidate : CandidateKind.values()) {
                if (Intrinsics.areEqual(candidate.getCode(), string)) {
                    candidateKind = candidate;
                    break;
                }
            }
            return candidateKind == null ? CandidateKind.NORMAL : candidateKind;
        }
    }

    CandidateKind(String code, String label, int color) {
        this.code = code;
        this.label = label;
        this.color = color;
    }

    /**
     * CORRECT and ANALOGY always give an empty mark; other kinds wrap a non-empty reading in
     * brackets, so "abc" becomes "[abc]", and a null reading throws.
     */
    public final String formatMark(CandidateList candidateList, int position) {
        Intrinsics.checkNotNullParameter(candidateList, "candidateList");
        String reading = candidateList.getReading(position);
        if (this == CORRECT || this == ANALOGY) {
            return "";
        }
        Intrinsics.checkNotNull(reading);
        return reading.length() != 0 ? "[" + reading + "]" : "";
    }

    public final int getColor() {
        return this.color;
    }

    public final CharSequence getFullText(CandidateList candidateList, int position) {
        Intrinsics.checkNotNullParameter(candidateList, "candidateList");
        CharSequence display = candidateList.getFullWithPangeaSubstAndComment(position);
        Intrinsics.checkNotNullExpressionValue(display, "getFullWithPangeaSubstAndComment(...)");
        return display;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Returns the list's extra text only for highlighted positions and an empty string otherwise;
     * the kind itself plays no part.
     */
    public final String getReading(CandidateList candidateList, int position) {
        Intrinsics.checkNotNullParameter(candidateList, "candidateList");
        String reading = candidateList.isHighlighted(position) ? candidateList.getExtra(position) : "";

        Intrinsics.checkNotNull(reading);
        return reading;
    }

    /**
     * True for exactly the three kinds that have a label and an opaque colour.
     */
    public final boolean isMarked() {
        return (this == CORRECT || this == ANALOGY || this == GODOKU);
    }
}
