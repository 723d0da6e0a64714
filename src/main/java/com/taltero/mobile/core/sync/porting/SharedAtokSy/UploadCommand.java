/*
 * Uploads the merged local file under a new node id. The id is built from the server clock, the
 * file and a part of the current node id, and on success it is stored back in the shared holder
 * for later steps. A missing file or an empty built id gives client code 7, and a clock failure
 * returns the clock's status. Otherwise the upload's status is returned.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.text.TextUtils;

import com.taltero.mobile.core.common.LogHelper;

import dictionary.update.SyncClient;
import app.net.ApiResult;
import atok.sync.SyncTaskProvider;

import java.io.File;

class UploadCommand implements HandlerCallback.SyncCommand {
  private String localPath;
  private SyncClient client;
  
  private HandlerCallback.NodeStore remoteIdHolder;
  
  UploadCommand(SyncClient client, HandlerCallback.NodeStore remoteIdHolder, String localPath) {
    this.client = client;
    this.remoteIdHolder = remoteIdHolder;
    this.localPath = localPath;
  }
  
  @Override
  public String getName() {
    return "upload local dictionary";
  }
  
  @Override
  public SyncError execute(SyncTaskProvider taskProvider) {
    LogHelper.logWarningTagged("ATOK Sync AP", "UploadCommand start: " + System.currentTimeMillis());
    File file = new File(localPath);
    if (!file.exists())
      return SyncError.fromClient(7); 
    String nodeIdPart = NodeIdUtil.extractNodeIdPart((String) remoteIdHolder.value);
    ApiResult serverClock = client.getServerClock();
    // The id is built only when the clock call reports client success (1) and returns a value.
    if (((Integer) serverClock.status).intValue() == 1 && serverClock.value != null) {
      String nodeId = NodeIdUtil.buildNodeIdFromFile((Long) serverClock.value, file, nodeIdPart);
      if (TextUtils.isEmpty(nodeId))
        return SyncError.fromClient(7); 
      int result = client.uploadTangoList(nodeId, file);
      // The holder is updated only on success, so after a failed upload the later steps keep the
      // old id.
      if (result == 1)
        remoteIdHolder.setValue(nodeId); 
      return SyncError.fromClient(result);
    } 
    return SyncError.fromClient((Integer) serverClock.status);
  }
}
