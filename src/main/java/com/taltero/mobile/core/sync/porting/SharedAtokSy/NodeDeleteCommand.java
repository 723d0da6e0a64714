/*
 * Lists the folder's member names and deletes each name except the greatest in string order, which
 * is taken as the newest. The deletes stop at the first one that fails, and that error is
 * returned.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import java.util.Collections;
import java.util.List;

import app.net.ApiResult;
import atok.sync.SyncTaskProvider;
import dictionary.update.SyncClient;

/**
 * Deletes every node of the folder but the newest.
 */
class NodeDeleteCommand implements HandlerCallback.SyncCommand {
    private final SyncClient client;
    private final String folder;

    NodeDeleteCommand(SyncClient client, String folder) {
        this.client = client;
        this.folder = folder;
    }

    @Override
    public String getName() {
        return folder + "領域の古いノードの削除";
    }

    @Override
    @SuppressWarnings("unchecked")
    public SyncError execute(SyncTaskProvider provider) {
        ApiResult names = client.listMemberNames(false, folder);
        SyncError error = SyncError.fromClient((Integer) names.status);
        // A listing error, or a success with no list, ends the step with that result before
        // anything is deleted.
        if (error.isError() || names.value == null) {
            return error;
        }
        List<String> list = (List<String>) names.value;
        // Every name equal to the greatest is kept. With a single name, nothing is deleted and the
        // listing's own result is returned.
        String newest = Collections.max(list);
        for (String name : list) {
            if (!name.equals(newest)) {
                error = SyncError.fromClient(client.deleteEntry(folder, name));
                if (error.isError()) {
                    return error;
                }
            }
        }
        return error;
    }
}
