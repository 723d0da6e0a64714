/*
 * Fetches the dictionary index through the search client and loads the stored states into a map by
 * id. It then walks the index, taking each entry's stored item out of the map and choosing that
 * entry's state. Stored items still left in the map after the walk get state 6. The result lists
 * the index entries in index order, then the leftovers. A nonzero fetch status, or storage that
 * cannot be read, returns at once with no items.
 */
package sync;

import android.content.Context;

import app.net.ApiResult;
import app.torvilix.ListResult;
import app.torvilix.SearchClient;

import cloud.garrobex.DictionaryEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Receives the TorviLix dictionary index and compares it with the stored states (see
 * DicStateItem for the states). Stored dictionaries keep their check and place; new ones come
 * checked.
 */
public final class SyncReceiver {
    public SyncResult receive(SearchClient agent, Context context) {
        final ApiResult res = agent.fetchTorvilixList();
        // Passed on unchanged as the result's statusCode when nonzero.
        final int status = (Integer) res.status;
        if (status != 0) {
            return new SyncResult(status);
        }
        final List stored = DicStorage.getInstance(context).load();
        if (stored == null) {
            return new SyncResult(6);
        }
        // Keyed by content id; the table's primary key keeps the ids unique.
        final HashMap local = new HashMap();
        for (final Iterator it = stored.iterator(); it.hasNext();) {
            final DicStateItem item = (DicStateItem) it.next();
            local.put(item.getContentId(), item);
        }

        final ArrayList items = new ArrayList();
        int errorCode = 0;
        for (final Iterator it = ((ListResult) res.value).getList().iterator(); it.hasNext();) {
            final DictionaryEntry entry = (DictionaryEntry) it.next();
            // Removing the entry here means that only stored dictionaries the index no longer
            // lists remain after the loop.
            final DicStateItem old = (DicStateItem) local.remove(entry.getId());
            final int code = entry.getResultCode();
            // A not-found entry is reported only if it was stored, so it can be deleted; one that
            // was never stored is dropped.
            if (code == 1) {
                if (old != null) {
                    items.add(new DicStateItem(old, 1));
                }
                continue;
            }
            final DicRecord remote = new DicRecord(true, entry.getId(), entry.getTitle(), entry.getUrl(),
                    entry.getDescription(), entry.getPriority());
            // Only the first refusal code is kept. For example, entries refused with codes a and
            // then b give errorCode a. Each refused entry is listed in state 5, whether or not it
            // was stored.
            if (code != 0) {
                if (errorCode == 0) {
                    errorCode = code;
                }
                // The entry's count serves as the revision for every state below.
                items.add(new DicStateItem(remote, 5, entry.getCount()));
            } else if (old == null) {
                items.add(new DicStateItem(remote, 4, entry.getCount()));
            } else {
                final DicStateItem now = new DicStateItem(toRecord(remote, old), 2, entry.getCount());
                // The digest covers only the name, URL and label. Because toRecord reuses the
                // stored check and place, a change on the server counts as state 3 only when those
                // texts or the count differ.
                final boolean same = now.getDigest().equals(old.getDigest()) && now.getRevision() == old.getRevision();
                items.add(same ? now : new DicStateItem(now, 3));
            }
        }
        for (final Iterator it = local.values().iterator(); it.hasNext();) {
            final DicStateItem old = (DicStateItem) it.next();
            // These come out in HashMap order, so their order is not fixed.
            items.add(new DicStateItem(old, 6));
        }
        return new SyncResult(0, errorCode, items);
    }

    /** The server's texts with the stored check and place. */
    private static DicRecord toRecord(DicRecord remote, DicStateItem old) {
        return new DicRecord(old.isEnabled(), remote.id, remote.name, remote.url, remote.label, old.getPriority());
    }
}
