/*
 * Applies synced data to the user dictionary. It opens the dictionary store and calls exportFile
 * with the file it was given. On success it records the shared node name and bumps the data
 * version, then calls importFile with the app cache file and closes the store. A failed export
 * returns module code 503 at once; otherwise the result is module code 0 when the import worked
 * and 650 when it did not.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.dictionary.UserDictionaryStore;

import atok.sync.SyncTaskProvider;
import cache.AppCacheDir;

import java.io.File;
import java.io.IOException;

class ApplyDataCommand implements HandlerCallback.SyncCommand {

    private static final String TAG = "u";
    /**
     * Holds the node name as an Object; execute casts it to String, so it must hold a String by
     * the time this command runs.
     */
    private final HandlerCallback.NodeStore nameSource;
    private final File file;

    ApplyDataCommand(HandlerCallback.NodeStore nodeNameStore, File targetFile) {
        nameSource = nodeNameStore;
        file = targetFile;
    }

    @Override
    public String getName() {
        return "SyncAPのデータの反映";
    }

    @Override
    public SyncError execute(SyncTaskProvider pr) {
        LogHelper.logWarningTagged("ATOK Sync AP", TAG + " start: " + System.currentTimeMillis());
        // One store instance serves both the export and the import, and each return path below
        // closes it.
        final UserDictionaryStore mc = UserDictionaryStore.open(BaseAtok.getInstance().getApplicationContext());
        final boolean exported;
        {
            boolean exportResult;
            try {
                exportResult = mc.exportFile(file);
            } catch (IOException e) {
                LogHelper.logWarningMessage("" + e.getMessage());
                exportResult = false;
            }
            exported = exportResult;
        }
        if (!exported) {
            mc.close();
            return SyncError.fromModule(503);
        }
        // The node name and data version are recorded only once the export succeeded, so the next
        // sync downloads again after a failed one.
        SyncPreferences.setLastMobileNodeName((String) nameSource.getValue());
        SyncPreferences.upgradeDataVersion();

        final File weightDatFile = AppCacheDir.getFile(BaseAtok.getInstance().getApplicationContext());
        final boolean imported;
        {
            boolean importResult;
            try {
                // An IOException is logged and treated as a failed import, which becomes module
                // code 650 in the return below.
                importResult = mc.importFile(weightDatFile);
            } catch (IOException e) {
                LogHelper.logWarningMessage("" + e.getMessage());
                importResult = false;
            }
            imported = importResult;
        }
        mc.close();

        return SyncError.fromModule(imported ? 0 : 650);
    }
}
