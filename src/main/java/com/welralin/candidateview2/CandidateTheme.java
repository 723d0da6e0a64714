/*
 * Holds five color ints for the candidate list as immutable public fields, with value-based
 * equality. The second constructor follows Kotlin's default-argument pattern: each set bit in the
 * mask swaps one argument for a fixed default before delegating to the first constructor.
 */
package com.welralin.candidateview2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CandidateTheme {

    // 候補リストの背景色
    public final int backColor;

    // 候補リストの枠線
    public final int lineColor;

    // 候補リストの通常時文字色
    public final int normalTextColor;

    // 選択された候補の背景色
    public final int selectedBgColor;

    // 選択された候補の文字色
    public final int selectedTextColor;


    public CandidateTheme(final int backColor,
                          final int lineColor,
                          final int normalTextColor,
                          final int selectedBgColor,
                          final int selectedTextColor) {
        this.backColor = backColor;
        this.lineColor = lineColor;
        this.normalTextColor = normalTextColor;
        this.selectedBgColor = selectedBgColor;
        this.selectedTextColor = selectedTextColor;
    }

    // ビットが立っている引数は既定値に置き換える
    public CandidateTheme(final int backColor, final int lineColor, final int normalTextColor, final int selectedBgColor, final int selectedTextColor, final int i, final DefaultConstructorMarker marker) {
        // Bits 1, 2, 4, 8 and 16 select backColor, lineColor, normalTextColor, selectedBgColor and
        // selectedTextColor, in that order. Mask 0b00101, for example, replaces backColor and
        // normalTextColor and keeps the other three. The marker argument is not read.
        this((i & 1) != 0 ? -1 : backColor, (i & 2) != 0 ? -16777216 : lineColor, (i & 4) != 0 ? -16777216 : normalTextColor, (i & 8) != 0 ? -7829368 : selectedBgColor, (i & 16) == 0 ? selectedTextColor : -16777216);
    }

    @Override
    public boolean equals(final Object other) {
        // Two themes are equal only when all five colors match.
        if (this == other) {
            return true;
        }
        if (!(other instanceof CandidateTheme)) {
            return false;
        }
        final CandidateTheme otherTheme = (CandidateTheme) other;
        if (this.backColor != otherTheme.backColor) {
            return false;
        }
        if (this.lineColor != otherTheme.lineColor) {
            return false;
        }
        if (this.normalTextColor != otherTheme.normalTextColor) {
            return false;
        }
        if (this.selectedBgColor != otherTheme.selectedBgColor) {
            return false;
        }
        return this.selectedTextColor == otherTheme.selectedTextColor;
    }

    @Override
    public int hashCode() {
        // Folds the five colors in field order with the factor 31, so themes that are equal under
        // equals hash alike.
        return (((((((Integer.hashCode(this.backColor) * 31) + Integer.hashCode(this.lineColor)) * 31) + Integer.hashCode(this.normalTextColor)) * 31) + Integer.hashCode(this.selectedBgColor)) * 31) + Integer.hashCode(this.selectedTextColor);
    }

    @Override
    public String toString() {
        return "CandidateTheme(backColor=" + this.backColor + ", lineColor=" + this.lineColor + ", normalTextColor=" + this.normalTextColor + ", selectedBgColor=" + this.selectedBgColor + ", selectedTextColor=" + this.selectedTextColor + ")";
    }
}
