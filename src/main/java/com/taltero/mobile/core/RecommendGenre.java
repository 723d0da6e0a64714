package com.taltero.mobile.core;

/**
 * A genre the engine recommends for what was typed (built by the native side).
 */
public class RecommendGenre {

    public final long genreNo;
    public final String path;

    public RecommendGenre(long genreNo, String path) {
        this.genreNo = genreNo;
        this.path = path;
    }
}
