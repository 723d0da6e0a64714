/*
 * Pairs a list of DictionaryEntry objects with an expiry time in epoch milliseconds. The empty
 * form, returned when a fetch fails, has no entries and expiry 0.
 */
package cloud.garrobex;

import java.util.ArrayList;

public final class DictionaryIndex {
    private ArrayList entries;
    private long expires;

    public DictionaryIndex() {
        this.entries = new ArrayList();
        this.expires = 0;
    }

    /**
     * Keeps the given list itself, so later changes to that list show through getEntries.
     */
    public DictionaryIndex(ArrayList entries, long expires) {
        this.entries = entries;
        this.expires = expires;
    }

    public ArrayList getEntries() {
        return this.entries;
    }

    public long getExpires() {
        return this.expires;
    }
}
