/*
 * Looks up string resources by name at run time.
 */
package app.playservices;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.internal.Preconditions;

/**
 * リソースローダー。
 */
public class ResourceStringLoader {

    private final Resources resources;
    private final String packageName;

    public ResourceStringLoader(Context context) {
        Preconditions.checkNotNull(context);
        resources = context.getResources();
        // The package is the one that owns a known Play services string, so later lookups search
        // that package rather than the context's own.
        packageName = resources.getResourcePackageName(com.google.android.gms.common.R.string.common_google_play_services_unknown_issue);
    }

    public String getString(String name) {
        String pkg = packageName;
        int identifier = resources.getIdentifier(name, "string", pkg);
        // getIdentifier returns 0 for an unknown name, and that case becomes a null result instead
        // of an exception.
        if (identifier == 0) {
            return null;
        }
        return resources.getString(identifier);
    }

}
