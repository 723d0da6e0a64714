package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import atok.sync.SyncTaskProvider;
import dictionary.update.SyncClient;

/**
 * Locks the head node by moving its lock file aside; a device that comes second finds it gone.
 */
class NodeLockCommand implements HandlerCallback.SyncCommand {
    private final SyncClient client;
    private final HandlerCallback.NodeStore nodeStore;
    private final HandlerCallback.DownloadOption option;

    NodeLockCommand(SyncClient client, HandlerCallback.NodeStore nodeStore, HandlerCallback.DownloadOption option) {
        this.client = client;
        this.nodeStore = nodeStore;
        this.option = option;
    }

    @Override
    public String getName() {
        return "ノードのロック";
    }

    @Override
    public SyncError execute(SyncTaskProvider provider) {
        return SyncError.fromClient(client.moveTangoEntry((String) nodeStore.getValue(), option.name, option.name + ".locked", option.needsUpdate));
    }
}
