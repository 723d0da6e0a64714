/*
 * Three-state enum whose constants are also cached in a static entries list built from values().
 */
package app.coroutine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;
    
    private static final EnumEntries stateLookup;

    static {
        stateLookup = EnumEntriesKt.enumEntries(values());
    }
}
