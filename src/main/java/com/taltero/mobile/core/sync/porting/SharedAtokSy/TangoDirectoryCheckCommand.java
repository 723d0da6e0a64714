/*
 * Checks the tango area through the sync client and, when the check fails with one of two
 * retryable errors, tries to restore it. The restore finds the latest "mobile" file on the server,
 * downloads it, and then checks the data root. Each path ends in a SyncError built from a client
 * code or taken from the file lookup.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.text.TextUtils;

import atok.sync.SyncTaskProvider;
import com.taltero.mobile.core.common.LogHelper;
import dictionary.update.SyncClient;

/**
 * tango領域を確認し、ディレクトリがなければ領域の復元を試みる
 */
class TangoDirectoryCheckCommand implements HandlerCallback.SyncCommand {
    private final SyncClient client;
    private final int commandId;

    TangoDirectoryCheckCommand(final SyncClient client, final int commandId) {
        this.client = client;
        this.commandId = commandId;
    }

    @Override
    public String getName() {
        return "tango領域の確認と作成";
    }

    /**
     * Only these two code pairs lead to a restore attempt; any other failed check ends execute
     * with client code 7.
     */
    private boolean isRetryableError(SyncError error) {
        return error.matches(1, 10) == true
               ||
               error.matches(1, 18) == true;
    }

    @Override
    public SyncError execute(SyncTaskProvider tokenProvider) {

        LogHelper.logWarningTagged("ATOK Sync AP", "TangoDirectoryCheckCommand start: " + System.currentTimeMillis());
        
        // Set before the folder check so that every later client call in execute comes after the
        // data type is applied.
        client.setDataType(commandId);

        // 領域のチェック。
        SyncError error = SyncError.fromClient(client.checkTangoFolder(1));
        // On success a new result is built from code 1 instead of returning the check's own error.
        if (error.isSuccess() == true) {
            return SyncError.fromClient(1);
        }

        if (isRetryableError(error) == false) {
            return SyncError.fromClient(7);
        }

        // 領域が無い場合は復元を試みる。
        // サーバーからmobileファイルを取得する。
        CommandResult result = SyncServerErrors.findLatestFileNamed(client, "mobile");
        String filename = (String) result.value;
        // A null or empty name means no usable file was found, so the lookup's own error is
        // returned.
        if (TextUtils.isEmpty(filename) == true) {
            return result.error;
        }

        int rc = client.downloadFile("mobile", filename);
        // Any download code other than 1 is returned as is, so the data root is checked only after
        // a successful download.
        if (rc != 1) {
            return SyncError.fromClient(rc);
        }

        rc = client.checkDataRoot();
        return SyncError.fromClient(rc);
    }
}
