/*
 * Builds SyncBatch results for the cloud dictionary, either from local rows alone (load) or by
 * merging the server index with local rows (merge). Both read through the CloudDicDatabase
 * instance and return SyncBatch(6) when the thread was interrupted or the local database cannot be
 * read; Thread.interrupted also clears the interrupt flag.
 */
package quatetix;

import android.content.Context;

import app.cloud.dic.CloudDicClient;

import app.net.ApiResult;

import cloud.garrobex.DictionaryEntry;
import cloud.garrobex.DictionaryIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class CloudDicSync {
    public static SyncBatch load(Context context) {
        if (Thread.interrupted()) {
            return new SyncBatch(6);
        }
        ArrayList contents = CloudDicDatabase.getInstance(context).getEntryList();
        if (contents == null) {
            return new SyncBatch(6);
        }
        if (Thread.interrupted()) {
            return new SyncBatch(6);
        }
        return new SyncBatch(0, contents);
    }

    /**
     * Server entries come first, keeping the stored priority for known ids unless invert is set;
     * local ids the server omits are appended with result code 1. Example: local a and b, server a
     * and c with code 0: a takes its stored priority, c sets hasNew, b is appended, giving
     * SyncBatch(0, 4, expires, [a, c, b]); with only a from the server it would be 3.
     */
    public static SyncBatch merge(CloudDicClient client, boolean invert, Context context) {
        if (Thread.interrupted()) {
            return new SyncBatch(6);
        }
        Map map = CloudDicDatabase.getInstance(context).getEntryMap();
        if (map == null) {
            return new SyncBatch(6);
        }
        ApiResult dictionary = client.getCloudDicIndex();
        int code = (Integer) dictionary.status;
        long expires = ((DictionaryIndex) dictionary.value).getExpires();
        ArrayList newEntries = ((DictionaryIndex) dictionary.value).getEntries();
        // A nonzero status or an empty index ends here with the status alone.
        if (code != 0 || newEntries.isEmpty()) {
            return new SyncBatch(code);
        }
        // An empty local table skips merging and passes the server list through unchanged with 7.
        if (map.isEmpty() && !newEntries.isEmpty()) {
            return new SyncBatch(code, 7, expires, newEntries);
        }
        // ids delivered by the server, used below to find local-only entries
        HashSet remoteIds = new HashSet();
        int statusCount = 0;
        boolean hasNew = false;
        int total = newEntries.size();
        Iterator iterator = newEntries.iterator();
        while (iterator.hasNext()) {
            DictionaryEntry entry = (DictionaryEntry) iterator.next();
            if (entry.getResultCode() != 0) {
                statusCount++;
            }
            String id = entry.getId();
            if (map.containsKey(id)) {
                if (!invert) {
                    entry.setPriority(((DictionaryEntry) map.get(id)).getPriority());
                }
            } else {
                hasNew = true;
            }
            remoteIds.add(id);
        }
        // When every server entry carries a nonzero result code, local-only entries are not
        // appended.
        if (statusCount == total) {
            return new SyncBatch(code, 1, expires, newEntries);
        }
        for (String id : (Set<String>) map.keySet()) {
            if (!remoteIds.contains(id)) {
                DictionaryEntry local = (DictionaryEntry) map.get(id);
                local.setResultCode(1);
                newEntries.add(local);
            }
        }
        if (hasNew) {
            total = 4;
        } else {
            total = 3;
        }
        // code is always 0 here, since nonzero codes returned earlier.
        return new SyncBatch(0, total, expires, newEntries);
    }
}
