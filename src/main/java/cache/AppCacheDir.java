package cache;

import android.content.Context;

import java.io.File;

/**
 * The words file of the last sync, kept in the app's cache directory: the sync merge writes it,
 * the next download compares against it and imports it, and it is deleted when the account
 * changes or the user dictionary is cleared.
 */
public class AppCacheDir {

    public static File getFile(Context context) {
        return new File(context.getCacheDir(), "weight.dat");
    }
}
