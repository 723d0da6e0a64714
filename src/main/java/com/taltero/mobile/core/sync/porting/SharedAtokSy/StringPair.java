/*
 * Immutable pair of strings, used here for temp paths and stored account credentials.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

class StringPair {
    final String primary;
    final String secondary;

    StringPair(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
