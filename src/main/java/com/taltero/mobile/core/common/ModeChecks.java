/*
 * Sorts an int mode into two groups, 1–2 and 3–5. Any other value is in neither.
 */
package com.taltero.mobile.core.common;

public abstract class ModeChecks {
    public static boolean isGroupThree(int mode) {
        return mode == 3 || mode == 4 || mode == 5;
    }

    public static boolean isGroupOne(int mode) {
        return mode == 1 || mode == 2;
    }
}
