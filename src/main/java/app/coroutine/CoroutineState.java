package app.coroutine;

import app.enums.EnumEntries;
import app.enums.EnumEntriesSupport;

public enum CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;
    
    private static final EnumEntries stateLookup;

    static {
        // Built once at class load from values(), in declaration order.
        stateLookup = EnumEntriesSupport.enumEntries(values());
    }
}
