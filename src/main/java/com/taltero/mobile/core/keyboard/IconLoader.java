/*
 * Static wrapper that loads a drawable resource through ContextCompat, so callers need no
 * API-level branching of their own.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/** Loads key icons. */
final class IconLoader {
    private IconLoader() {
    }

    static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
