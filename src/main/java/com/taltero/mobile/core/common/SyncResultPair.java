/*
 * An immutable pair: both fields are final and set once in the constructor.
 */
package com.taltero.mobile.core.common;

/**
 * Two ints, first and second.
 */
public final class SyncResultPair {
    public final int first;
    public final int second;

    public SyncResultPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
