/*
 * Decides whether the server's dictionary data must be fetched and, if so, downloads it into a
 * fresh temp file. execute reads the node name from the shared NodeStore and asks needsUpdate;
 * when nothing changed it returns module code 2, which ModuleMessages lists as already updated.
 * Otherwise it runs an UpdateChecker through HandlerCallback.waitForTask and, on success, puts the
 * temp file into the SyncCommandHolder so a later command can read it. needsUpdate compares
 * against the preferences that ApplyDataCommand writes after an export and against the cache file
 * it imports.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.dictionary.UserDictionaryStore;
import com.taltero.mobile.core.sync.DictionaryTextParser;

import atok.sync.SyncTaskProvider;
import cache.AppCacheDir;
import dictionary.update.SyncClient;
import dictionary.update.UpdateChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class DownloadCommand implements HandlerCallback.SyncCommand {

    private static final String TAG = "t";

    private final SyncClient session;
    private final HandlerCallback.NodeStore nameSource;
    private final HandlerCallback.SyncCommandHolder fileSource;

    DownloadCommand(SyncClient sess, HandlerCallback.NodeStore nodeNameStore, HandlerCallback.SyncCommandHolder cmdHolder) {
        session = sess;
        nameSource = nodeNameStore;
        fileSource = cmdHolder;
    }

    @Override
    public String getName() {
        return "ダウンロード";
    }

    // True only if every line of the file parses to the same word, in order, as the dictionary holds,
    // and the file ends exactly at the dictionary's word count.
    private boolean wordsMatch(Context context, File weightDatFile) {
        UserDictionaryStore mc = null;
        BufferedReader reader = null;
        boolean isMatch = false;
        try {
            reader = new BufferedReader(new FileReader(weightDatFile));
            // The store opens only after the reader does, so a missing file throws first, leaves
            // mc null, and the finally block skips closing it.
            mc = UserDictionaryStore.open(context);

            String line;
            int count = 0;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    // Example: a three-line file whose lines match words 0 to 2 counts as a match
                    // only if the store holds exactly three words; a fourth stored word makes it a
                    // mismatch.
                    isMatch = count == mc.getCount();
                    break;
                }

                final Word word = DictionaryTextParser.parseWord(line);
                // A line that fails to parse, or differs from the stored word at the same index,
                // stops the loop with isMatch still false.
                if (word == null || !word.equals(mc.getWord(count))) {
                    break;
                }

                count++;
            }
        } catch (IOException e) {
            LogHelper.logWarningMessage("" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogHelper.logWarningMessage("" + e.getMessage());
                }
            }
            if (mc != null) {
                mc.close();
            }
        }
        return isMatch;
    }

    /**
     * Checks run from cheapest to costliest: data version, then last node name, then whether the
     * cache file exists, and only then the line-by-line word comparison; the first failing check
     * forces a download.
     */
    private boolean needsUpdate(String nodeName) {
        int dataVersion = SyncPreferences.getDataVersion();
        if (dataVersion <= 1) {
            LogHelper.logInfoTagged(TAG, "old data scheme. force update.");
            return true;
        }

        final String lastMobileNodeName = SyncPreferences.getLastMobileNodeName();
        if (!nodeName.equals(lastMobileNodeName)) {
            LogHelper.logInfoTagged(TAG, "needs updating.\n Specified Name: " + nodeName + "\n Last Name: " + lastMobileNodeName);
            return true;
        }

        Context cagtx = BaseAtok.getInstance().getApplicationContext();
        final File weightDatFile = AppCacheDir.getFile(cagtx);
        if (!weightDatFile.exists()) {
            return true;
        }

        if (!wordsMatch(cagtx, weightDatFile)) {
            return true;
        }

        LogHelper.logInfoTagged(TAG, "words are identical when previously synced");
        return false;
    }

    @Override
    public SyncError execute(SyncTaskProvider pr) {
        LogHelper.logWarningTagged(
                "ATOK Sync AP",
                "SyncAdvancedPlusDownloadCommand start: " + System.currentTimeMillis());

        final String nodeName = (String) nameSource.getValue();
        if (!needsUpdate(nodeName)) {
            return SyncError.fromModule(2);
        }

        SyncError aim = null;
        {
            final File tempFile = HandlerCallback.createTempFile("synctargetsvr");
            // Timeout 0 makes waitForTask poll with no time limit, and result type 3 turns the
            // task's result code into an HTTP-kind error.
            final UpdateChecker updater = new UpdateChecker(session, tempFile.getAbsolutePath(), nodeName);
            aim = HandlerCallback.waitForTask(updater, 0, 3);
            if (aim.isSuccess()) {
                fileSource.setValue(tempFile);
            } else {
                // A failed download removes its temp file, so only a successful download is handed
                // on through the holder.
                tempFile.delete();
            }
        }
        return aim;
    }
}
