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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
     * The extensions a filter label lists as "*.ext" patterns, e.g. "Text (*.txt;*.csv)" gives
     * {"txt", "csv"}; null, meaning every file, for a label without one or with "*.*".
     */
    public static String[] getExtensionFilter(String label) {
        if (label == null) {
            return null;
        }
        List<String> extensions = new ArrayList<>();
        Matcher m = Pattern.compile("\\*\\.([^;,)\\s]+)").matcher(label);
        while (m.find()) {
            if (m.group(1).equals("*")) {
                return null;
            }
            extensions.add(m.group(1));
        }
        return extensions.isEmpty() ? null : extensions.toArray(new String[0]);
    }

    /**
     * The directory itself, or the directory a file lies in; null when there is none.
     */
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

    /**
     * The MIME type known for the file's extension, or null.
     */
    public static String getMimeType(File file) {
        String extension = getExtension(file);
        if (extension == null) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Files of one type share an icon: the key is the lower-case extension.
     */
    public static String getIconKey(File file) {
        String extension = getExtension(file);
        return extension == null ? "" : extension.toLowerCase(Locale.ROOT);
    }

    /**
     * The icon of the app that opens files of this type, kept in the cache under getIconKey;
     * defaultIcon when no app opens it.
     */
    public static Drawable getFileIcon(Context context, File file, Drawable defaultIcon, Map<String, Drawable> cache) {
        String key = getIconKey(file);
        Drawable icon = cache.get(key);
        if (icon != null) {
            return icon;
        }
        String mimeType = getMimeType(file);
        if (mimeType != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), mimeType);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            if (!apps.isEmpty()) {
                icon = apps.get(0).loadIcon(pm);
            }
        }
        if (icon == null) {
            return defaultIcon;
        }
        cache.put(key, icon);
        return icon;
    }
}
