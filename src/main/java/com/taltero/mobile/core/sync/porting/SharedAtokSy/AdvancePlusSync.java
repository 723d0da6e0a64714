package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.LogHelper;

import dictionary.update.SyncClient;
import atok.sync.DefaultSyncTaskProvider;

import java.io.File;

class AdvancePlusSync extends HandlerCallback {
  AdvancePlusSync(SyncClient syncClient) {
    super(syncClient);
  }
  
  SyncError run() {
    LogHelper.logWarningTagged("ATOK Sync AP", "start: " + System.currentTimeMillis());
    DefaultSyncTaskProvider syncTaskProvider = new DefaultSyncTaskProvider();
    HandlerCallback.CommandRunner commandRunner = new HandlerCallback.CommandRunner(syncTaskProvider);
    HandlerCallback.CommandFactory factory = new HandlerCallback.CommandFactory(session, 5, 1, 3, 0);
    // Commands share these holders. The remote id starts empty and the file null until earlier
    // commands fill them, so the order of addCommand calls matters.
    HandlerCallback.FileTarget fileHolder = new HandlerCallback.FileTarget((File) null);
    HandlerCallback.StringTarget remoteIdHolder = new HandlerCallback.StringTarget("");
    HandlerCallback.DownloadOption downloadOption = new HandlerCallback.DownloadOption(false, "lockfile");
    // The file names carry the current time, so runs do not reuse each other's temporary files.
    String uploadPath = (new File(BaseAtok.getInstance().getCacheDir(), "upload" + System.currentTimeMillis() + ".tmp")).getAbsolutePath();
    String reflectPath = (new File(BaseAtok.getInstance().getCacheDir(), "reflect" + System.currentTimeMillis() + ".tmp")).getAbsolutePath();
    // key is the upload path and value is the reflect path.
    KeyValuePair keyValuePair = new KeyValuePair(uploadPath, reflectPath);
    commandRunner.addCommand(factory.createPreProcess());
    commandRunner.addCommand(factory.createSetup());
    commandRunner.addCommand(factory.createCheckRemote(remoteIdHolder));
    commandRunner.addCommand(factory.createDownload(remoteIdHolder, downloadOption));
    commandRunner.addCommand(factory.createFetchRemote(remoteIdHolder, fileHolder));
    commandRunner.addCommand(factory.createMergeWithPaths(fileHolder, keyValuePair));
    commandRunner.addCommand(factory.createAcquireLock(remoteIdHolder, downloadOption));
    commandRunner.addCommand(factory.createCopyDownload(remoteIdHolder, keyValuePair.key));
    commandRunner.addCommand(factory.createMerge("tango"));
    commandRunner.addCommand(factory.createCheckFolder(remoteIdHolder));
    commandRunner.addCommand(factory.createMerge("mobile"));
    commandRunner.addCommand(factory.createApply(remoteIdHolder, new File(keyValuePair.value)));
    commandRunner.addCleanup(factory.createFinalize());
    commandRunner.addCleanup(factory.createCleanup(fileHolder));
    SyncError syncError = commandRunner.runAll("Atok Sync Advance Plus");
    LogHelper.logWarningTagged("ATOK Sync AP", "complete: " + System.currentTimeMillis());
    return syncError;
  }
}
