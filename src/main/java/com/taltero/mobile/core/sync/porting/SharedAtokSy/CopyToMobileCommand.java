package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import atok.sync.SyncTaskProvider;
import dictionary.update.SyncClient;

/**
 * Publishes the node in the store from the tango folder to the mobile folder under its own name.
 */
class CopyToMobileCommand implements HandlerCallback.SyncCommand {
    private final SyncClient client;
    private final HandlerCallback.NodeStore nodeStore;

    CopyToMobileCommand(SyncClient client, HandlerCallback.NodeStore nodeStore) {
        this.client = client;
        this.nodeStore = nodeStore;
    }

    @Override
    public String getName() {
        return "mobile領域へのコピー";
    }

    @Override
    public SyncError execute(SyncTaskProvider provider) {
        String node = (String) nodeStore.getValue();
        return SyncError.fromClient(client.publishTango(node, node));
    }
}
