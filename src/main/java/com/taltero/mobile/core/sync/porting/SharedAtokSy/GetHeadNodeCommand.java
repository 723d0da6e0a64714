/*
 * Asks SyncServerErrors.findLatestFile for the client's newest file name and puts it in the
 * NodeStore. The copy, lock and lock-check commands read the node from that store when they share
 * it. A failed lookup passes its own error through.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.text.TextUtils;

import atok.sync.SyncTaskProvider;
import dictionary.update.SyncClient;

/**
 * Finds the newest node of the client's data folder and puts its name in the store.
 */
class GetHeadNodeCommand implements HandlerCallback.SyncCommand {
    private final SyncClient client;
    private final HandlerCallback.NodeStore nodeStore;

    GetHeadNodeCommand(SyncClient client, HandlerCallback.NodeStore nodeStore) {
        this.client = client;
        this.nodeStore = nodeStore;
    }

    @Override
    public String getName() {
        return "最新ノードの取得";
    }

    @Override
    public SyncError execute(SyncTaskProvider provider) {
        CommandResult latest = SyncServerErrors.findLatestFile(client);
        if (latest.error.isError()) {
            return latest.error;
        }
        // An empty or null name becomes client error 18, and the store keeps its old value.
        if (TextUtils.isEmpty((String) latest.value)) {
            return SyncError.fromClient(18);
        }
        nodeStore.setValue(latest.value);
        return SyncError.NO_ERROR;
    }
}
