/*
 * Holds one candidate row and defines CandidateInfo, the immutable value the adapter builds for
 * each position. setInfo passes that value straight to the CandidateItemView the holder was made
 * with, and the holder keeps no copy. CandidateInfo compares and hashes all seven fields, so two
 * infos built from the same list data are equal only when they also carry an equal icon drawable.
 */
package com.welralin.candidateview2;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public class CandidateViewHolder extends RecyclerView.ViewHolder {

    public CandidateViewHolder(CandidateItemView view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "mView");
    }

    /**
     * Views of any other type are skipped without error.
     */
    private final void applyInfo(CandidateInfo candidateInfo){
        // Use the info to configure the view
        View view = itemView;
        CandidateItemView candidateItemView = view instanceof CandidateItemView ? (CandidateItemView) view : null;
        if(candidateItemView != null) {
            candidateItemView.setInfo(candidateInfo);
        }
    }

    public final void setInfo(CandidateInfo candidateInfo) {
        Intrinsics.checkNotNullParameter(candidateInfo, "info");
        applyInfo(candidateInfo);
    }

    /**
     * text is the displayed candidate, ruby the reading, charType the bracketed mark, hasInform
     * the list's own flag and hasMark the kind's flag, matching the argument order used by the
     * adapter.
     */
    public static final class CandidateInfo {
        private final CharSequence text;
        private final CharSequence ruby;
        private final CandidateKind kind;
        private final String charType;
        private final Drawable genreIcon;
        private final boolean hasInform;
        private final boolean hasMark;

        /**
         * Only genreIcon may be null; the other reference arguments throw on null.
         */
        public CandidateInfo(CharSequence text, CharSequence ruby, CandidateKind kind, String charType, Drawable genreIcon, boolean hasInform, boolean hasMark) {
            Intrinsics.checkNotNullParameter(text, "hyoki");
            Intrinsics.checkNotNullParameter(ruby, "ruby");
            Intrinsics.checkNotNullParameter(kind, "kind");
            Intrinsics.checkNotNullParameter(charType, "charType");
            this.text = text;
            this.ruby = ruby;
            this.kind = kind;
            this.charType = charType;
            this.genreIcon = genreIcon;
            this.hasInform = hasInform;
            this.hasMark = hasMark;
        }



        public final String getCharType() {
            return this.charType;
        }

        public final Drawable getGenreIcon() {
            return this.genreIcon;
        }

        public final boolean getHasInform() {
            return this.hasInform;
        }

        public final CandidateKind getKind() {
            return this.kind;
        }

        public final CharSequence getText() {
            return this.text;
        }

        /**
         * Compares field by field in declaration order; genreIcon goes through Drawable's equals,
         * and kinds are compared by identity.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CandidateInfo)) {
                return false;
            }
            CandidateInfo candidateInfo = (CandidateInfo) obj;
            if (!Intrinsics.areEqual(this.text, candidateInfo.text)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.ruby, candidateInfo.ruby)) {
                return false;
            }
            if (this.kind != candidateInfo.kind) {
                return false;
            }
            if (!Intrinsics.areEqual(this.charType, candidateInfo.charType)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.genreIcon, candidateInfo.genreIcon)) {
                return false;
            }
            if (this.hasInform != candidateInfo.hasInform) {
                return false;
            }
            return this.hasMark == candidateInfo.hasMark;
        }

        public final CharSequence getRuby() {
            return this.ruby;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash over the same fields as equals; a null icon adds 0 and
            // each boolean adds 1 or 0, so equal infos always hash alike.
            int hashCode = ((((((this.text.hashCode() * 31) + this.ruby.hashCode()) * 31) + this.kind.hashCode()) * 31) + this.charType.hashCode()) * 31;
            Drawable drawable = this.genreIcon;
            return ((((hashCode + (drawable == null ? 0 : drawable.hashCode())) * 31) + (this.hasInform ? 1 : 0)) * 31) + (this.hasMark ? 1 : 0);
        }

        @Override
        public String toString() {
            CharSequence text = this.text;
            CharSequence ruby = this.ruby;
            CandidateKind kind = this.kind;
            String charType = this.charType;
            Drawable genreIcon = this.genreIcon;
            boolean hasInform = this.hasInform;
            boolean hasMark = this.hasMark;
            // The text field is printed under the label hyoki.
            return "CandidateInfo(hyoki=" + ((Object) text) + ", ruby=" + ((Object) ruby) + ", kind=" + kind + ", charType=" + charType + ", genreIcon=" + genreIcon + ", hasInform=" + hasInform + ", hasMark=" + hasMark + ")";
        }
    }
}
