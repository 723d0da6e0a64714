/*
 * Runs one full two-way dictionary sync as an ordered chain of commands, all made by one factory
 * around the session inherited from HandlerCallback. The commands share mutable objects.
 * remoteIdHolder carries a node id from step to step, fileHolder passes a file from the download
 * steps to the merge and to cleanup, and keyValuePair links the merge to the upload and apply
 * steps. Each holder must be filled before a later command reads it, so the order of addCommand
 * calls matters. The result of runAll is returned, with start and end times logged around it.
 */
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
    // Every command is bound to the inherited session; the numeric arguments are passed to the
    // factory unchanged.
    HandlerCallback.CommandFactory factory = new HandlerCallback.CommandFactory(session, 5, 1, 3, 0);
    // The holders start as a null file and an empty id. Each command that receives one keeps the
    // same object, so a value set by one step is seen by the steps after it.
    HandlerCallback.SyncCommandHolder fileHolder = new HandlerCallback.SyncCommandHolder((File) null);
    HandlerCallback.NodeStore remoteIdHolder = new HandlerCallback.NodeStore("");
    HandlerCallback.DownloadOption downloadOption = new HandlerCallback.DownloadOption(false, "lockfile");
    // The timestamp in each name keeps the temp files of separate runs apart; both files sit in
    // the app cache directory.
    String uploadPath = (new File(BaseAtok.getInstance().getCacheDir(), "upload" + System.currentTimeMillis() + ".tmp")).getAbsolutePath();
    String reflectPath = (new File(BaseAtok.getInstance().getCacheDir(), "reflect" + System.currentTimeMillis() + ".tmp")).getAbsolutePath();
    // primary is the upload path and secondary the reflect path. The merge step gets both, the
    // upload step sends primary, and the apply step reads secondary.
    StringPair keyValuePair = new StringPair(uploadPath, reflectPath);
    commandRunner.addCommand(factory.createPreProcess());
    commandRunner.addCommand(factory.createTangoDirectoryCheck());
    commandRunner.addCommand(factory.createGetHeadNode(remoteIdHolder));
    commandRunner.addCommand(factory.createDownload(remoteIdHolder, downloadOption));
    commandRunner.addCommand(factory.createDownloadCommand(remoteIdHolder, fileHolder));
    commandRunner.addCommand(factory.createTangoMerge(fileHolder, keyValuePair));
    commandRunner.addCommand(factory.createNodeLock(remoteIdHolder, downloadOption));
    commandRunner.addCommand(factory.createUpload(remoteIdHolder, keyValuePair.primary));
    commandRunner.addCommand(factory.createMerge("tango"));
    commandRunner.addCommand(factory.createCopyToMobile(remoteIdHolder));
    commandRunner.addCommand(factory.createMerge("mobile"));
    commandRunner.addCommand(factory.createApply(remoteIdHolder, new File(keyValuePair.secondary)));
    // Cleanup commands are registered apart from the main chain, and both get the shared holders.
    commandRunner.addCleanup(factory.createFinalize());
    commandRunner.addCleanup(factory.createDeleteConnectedFile(fileHolder));
    SyncError syncError = commandRunner.runAll("Atok Sync Advance Plus");
    LogHelper.logWarningTagged("ATOK Sync AP", "complete: " + System.currentTimeMillis());
    return syncError;
  }
}
