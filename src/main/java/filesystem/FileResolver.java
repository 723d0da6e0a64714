package filesystem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

/**
 * What a file picked through the storage access framework is called: its display name and a
 * path to show to the user.
 */
public class FileResolver {

    private final String displayName;
    private final String path;

    private FileResolver(String displayName, String path) {
        this.displayName = displayName;
        this.path = path;
    }

    /**
     * The display name comes from the content provider (the last path segment when it has none);
     * the path is the document id's path part ("primary:Download/a.txt" gives "Download/a.txt"),
     * or the Uri's path for other Uris.
     */
    public static FileResolver resolve(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // An unknown provider leaves the name to the Uri.
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        String path = uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            path = id.substring(id.indexOf(':') + 1);
        }
        return new FileResolver(name, path);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }
}
