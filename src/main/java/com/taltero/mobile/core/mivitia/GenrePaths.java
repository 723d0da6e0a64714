/*
 * Resolves the hidden .mivitia folder inside the app's private files directory and its contents
 * subfolder, creating each on demand.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;

import java.io.File;

/**
 * All paths sit under <filesDir>/.mivitia. Contents live one level deeper, in
 * .mivitia/contents.
 */
public abstract class GenrePaths {
    private static final String appDirName = File.separator + ".mivitia";
    private static final String contentsDirName = appDirName + File.separator + "contents";

    /**
     * mkdirs also creates the parent folder, so this works even before getAppDir has run.
     */
    static File getContentsDir(Context context) {
        File dir = new File(context.getFilesDir() + "", contentsDirName + File.separator);
        dir.mkdirs();
        return dir;
    }

    static File getAppDir(Context context) {
        File appDir = new File(context.getFilesDir() + "", appDirName + File.separator);
        if (!appDir.exists())
            appDir.mkdir();
        return appDir;
    }
}
