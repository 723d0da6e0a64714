package com.taltero.mobile.core.common;

import java.util.Arrays;

/**
 * CandidateList has the ability to be 'rotated'
 */
public final class CyclicCandidateList {
    private final int[] codes;
    private final int[] weights;
    private int cursor;

    /**
     * One zero code with cursor 0, so current() returns 0 and hasSelection() is true.
     */
    public static final CyclicCandidateList EMPTY = new CyclicCandidateList(new int[]{0}, null, 0);

    public CyclicCandidateList(CharSequence charseq) {
        this(charseq, null);
    }

    /**
     * The weights array is kept as given and must have at least as many entries as charseq has
     * chars.
     */
    public CyclicCandidateList(CharSequence charseq, int[] weights) {
        codes = new int[charseq.length()];
        if(null != weights) {
            this.weights = weights;
            for(int i=0;i<codes.length;i++) {
                codes[i] = charseq.charAt(i);
            }
        }
        else {
            // If the weight array is not specified,
            // create a new one as 0 array.
            this.weights = new int[charseq.length()];
            for(int i=0;i<codes.length;i++) {
                codes[i] = charseq.charAt(i);
                this.weights[i] = 0;
            }
        }
        // do not select default by initialization
        cursor = -1;
    }

    /**
     * Both arrays are stored by reference, and codes must be non-empty for current() and the move
     * methods.
     */
    public CyclicCandidateList(int[] codes, int[] weights, int cursor) {
        this.codes = codes;
        if(null != weights) {
            this.weights = weights;
        }
        else {
            this.weights = new int[codes.length];
            for(int i=0;i<this.codes.length;i++) {
                this.weights[i] = 0;
            }
        }
        this.cursor = cursor;
    }

    private int[] sortedCodes() {
        int[] sorted = Arrays.copyOf(codes, codes.length);
        Arrays.sort(sorted);
        return sorted;
    }

    /**
     * get current character
     * 
     * @return
     */
    public int current() {
        // Without a selection (cursor -1) this reads the first code.
        return codes[cursor < 0 ? 0: cursor];
    }

    public boolean hasSelection() {
        return cursor >= 0;
    }

    /**
     * Moves the cursor forward to the next non-zero code with the same weight.
     */
    public void moveNext() {
        if(0 > cursor) { cursor = 0; }
        int preWeight = weights[cursor];
        int i = 0;
        int weight;
        // At most one full cycle: with codes [a,0,b] and weights [1,1,2], moving on from 0 skips
        // the zero code and weight 2, then stops back at 0.
        for(i = 0; i < codes.length; i++) {
            cursor = (cursor + 1) % codes.length;
            weight = weights[cursor];
            if(0 != current() && preWeight == weight) { break; }
        }
    }
    
    /**
     * Moves the cursor backward to the previous non-zero code with the same weight.
     */
    public void movePrevious() {
        if(0 > cursor) { cursor = 0; }
        int preWeight = weights[cursor];
        int i = 0;
        int weight;
        for(i = 0;i < codes.length;i++) {
            // Adding codes.length first keeps the index non-negative, so 0 wraps to the last
            // index.
            cursor = (cursor - 1 + codes.length) % codes.length;
            weight = weights[cursor];
            if(0 != current() && preWeight == weight) { break; }
        }
    }

    /**
     * Equal when both lists hold the same codes, in any order.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof CyclicCandidateList) {
            // Only the codes are compared; weights and cursor are ignored.
            return codes == ((CyclicCandidateList) o).codes ? true:
                codes.length != ((CyclicCandidateList) o).codes.length ? false:
                    Arrays.equals(sortedCodes(), ((CyclicCandidateList) o).sortedCodes());
        }
        return false;
    }

    /**
     * Select the character of the place arbitrary
     * 
     * @param place
     */
    public void select(int place){
        // For example, place 5 with 3 codes selects 2; a negative place leaves no selection.
        cursor = place % codes.length;
    }

    @Override
    public int hashCode() {
        // Sort a copy so the list's own order, which the cursor indexes, stays unchanged.
        int[] codes = new int[this.codes.length];
        System.arraycopy(this.codes, 0, codes, 0, codes.length);
        Arrays.sort(codes);
        return Arrays.hashCode(codes);
    }

    @Override
    public String toString() {
        return Arrays.toString(codes);
    }
}
