/*
 * Sync command that merges the downloaded file from the shared holder with the two temp paths. It
 * runs a TransferCommand through HandlerCallback.waitForTask and returns the resulting SyncError.
 * The holder is read when execute runs, so the download steps must have filled it first.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.common.LogHelper;

import atok.sync.SyncTaskProvider;

import java.io.File;

class TangoMergeCommand
        implements HandlerCallback.SyncCommand {
    private HandlerCallback.SyncCommandHolder holder;
    private StringPair paths;

    TangoMergeCommand(HandlerCallback.SyncCommandHolder fileTarget, StringPair keyValuePair) {
        this.holder = fileTarget;
        this.paths = keyValuePair;
    }

    @Override
    public String getName() {
        return "tango領域からダウンロードしたデータのマージ";
    }

    @Override
    public SyncError execute(SyncTaskProvider syncTaskProvider) {
        LogHelper.logWarningTagged("ATOK Sync AP", "TangoMergeCommand start: " + System.currentTimeMillis());
        return HandlerCallback.waitForTask(new TransferCommand((File) this.holder.value, this.paths), 0, 2);
    }
}
