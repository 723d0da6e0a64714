package fileutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.Reader;
import java.util.Map;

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

    /**
     * The extensions named in a filter label such as "Settings (*.atpcf)", or null (no filter)
     * when the label names none or "*.*".
     */
    public static String[] getExtensionFilter(String label) {
        if (label == null) {
            return null;
        }
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\*\\.([^\\s;,)]+)").matcher(label);
        while (m.find()) {
            if (m.group(1).equals("*")) {
                return null;
            }
            list.add(m.group(1));
        }
        return list.isEmpty() ? null : list.toArray(new String[0]);
    }

    /** The folder itself, or the folder a file lies in; null when neither exists. */
    public static File resolveDirectory(File file) {
        if (file == null) {
            return null;
        }
        if (file.isDirectory()) {
            return file;
        }
        File parent = file.getParentFile();
        return parent != null && parent.isDirectory() ? parent : null;
    }

    public static String getMimeType(File file) {
        String ext = getExtension(file);
        return ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    }

    /** The key a file's icon is cached under: its MIME type, else its extension. */
    public static String getIconKey(File file) {
        String mime = getMimeType(file);
        return mime != null ? mime : String.valueOf(getExtension(file));
    }

    /**
     * The icon of the app that opens this kind of file, cached under getIconKey; null when no app
     * opens it. mimeType may be null to take it from the name.
     */
    public static Drawable getFileIcon(Context context, File file, String mimeType, Map<String, Drawable> cache) {
        String key = getIconKey(file);
        Drawable icon = cache.get(key);
        if (icon == null) {
            String type = mimeType != null ? mimeType : getMimeType(file);
            if (type == null) {
                return null;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), type);
            PackageManager pm = context.getPackageManager();
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info == null) {
                return null;
            }
            icon = info.loadIcon(pm);
            cache.put(key, icon);
        }
        return icon;
    }
}
