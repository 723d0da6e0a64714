package com.taltero.mobile.core;

/**
 * The reading being converted, its candidates and where each candidate's suffix begins.
 */
public class OpenStateData {

    public final String reading;
    public final String[] candidates;
    public final int[] offsets;

    public OpenStateData(String reading, String[] candidates, int[] offsets) {
        this.reading = reading;
        this.candidates = candidates;
        this.offsets = offsets;
    }
}
