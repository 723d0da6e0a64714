/*
 * Lists the files of the node held in the store. The step succeeds when a listing line contains
 * "/", option.name and a closing quote, which means the entry still has its own name.
 * NodeLockCommand renames that entry to option.name plus ".locked", so a match shows the rename
 * has not happened.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import app.net.ApiResult;
import atok.sync.SyncTaskProvider;
import dictionary.update.SyncClient;

/**
 * Confirms the head node still holds its lock file, i.e. no other device has taken it.
 */
class NodeLockStateConfirmCommand implements HandlerCallback.SyncCommand {
    private final SyncClient client;
    private final HandlerCallback.NodeStore nodeStore;
    private final HandlerCallback.DownloadOption option;

    NodeLockStateConfirmCommand(SyncClient client, HandlerCallback.NodeStore nodeStore, HandlerCallback.DownloadOption option) {
        this.client = client;
        this.nodeStore = nodeStore;
        this.option = option;
    }

    @Override
    public String getName() {
        return "ロック状態の確認";
    }

    @Override
    public SyncError execute(SyncTaskProvider provider) {
        ApiResult listing = client.listFiles((String) nodeStore.getValue());
        SyncError error = SyncError.fromClient((Integer) listing.status);
        if (error.isError()) {
            return error;
        }
        for (String line : (String[]) listing.value) {
            // The closing quote in the pattern stops a renamed "name.locked" entry from matching.
            if (line.contains("/" + option.name + "\"")) {
                return SyncError.NO_ERROR;
            }
        }
        // When no line matches, the error code depends on option.needsUpdate: 22 when it is set,
        // 16 otherwise.
        return SyncError.fromClient(option.needsUpdate ? 22 : 16);
    }
}
