/*
 * Runs a dictionary merge synchronously as a network-style command and reports an int status. It
 * combines the downloaded file with the merging and reflecting temp paths, and writes the result
 * to the app cache file. It returns 0 on success, 311 on an I/O error and 201 on a dictionary
 * format or data error. getPercent always reports 0.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.sync.DictionaryTextParser;

import cache.AppCacheDir;
import app.text.codec.DictionaryMerger;
import app.net.NetworkCommand;

import java.io.File;
import java.io.IOException;

class TransferCommand
        extends NetworkCommand {
    private File file;
    private StringPair paths;

    TransferCommand(File file, StringPair keyValuePair) {
        this.file = file;
        this.paths = keyValuePair;
    }

    @Override
    public int getPercent() {
        return 0;
    }

    @Override
    public int execute() {
        String absolutePath = AppCacheDir.getFile(BaseAtok.getInstance().getApplicationContext()).getAbsolutePath();
        // Stays 401 when runSync returns false without throwing.
        int i = 401;
        // The upload path is the merging file and the reflect path the reflecting file; output
        // goes to the last sync words file in the app cache directory.
        DictionaryMerger build = new DictionaryMerger.MergerBuilder().setDownloadedFile(this.file).setReflectingFilePath(this.paths.secondary).setMergingFilePath(this.paths.primary).setOutputFilePath(absolutePath).build();
        try {
            if (build.runSync()) {
                i = 0;
            }
        } catch (IOException e) {
            LogHelper.logWarningMessage("" + e.getMessage());
            i = 311;
        } catch (DictionaryTextParser.DictionaryFormatException e) {
            LogHelper.logWarningMessage("" + e.getMessage());
            i = 201;
        } catch (DictionaryTextParser.DictionaryDataException e) {
            LogHelper.logWarningMessage("" + e.getMessage());
            i = 201;
        }
        return i;
    }
}
