package fileutils;

import android.net.Uri;

import java.io.File;
import java.io.Reader;

/**
 * Small file helpers shared by the file choosers, importers and downloaders.
 */
public class FileUtils {

    public static BufferedTextReader createReader(Reader reader) {
        return new BufferedTextReader(reader);
    }

    /**
     * The file a file: Uri names, or null for a missing Uri or one without a path.
     */
    public static File getFileFromUri(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return null;
        }
        return new File(uri.getPath());
    }

    /**
     * The text after the last dot of the file name, as written; null when the name has none.
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }
}
