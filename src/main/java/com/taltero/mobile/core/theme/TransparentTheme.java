/*
 * Provides a SkinTheme named "transparent" with a mid-gray (128,128,128) foreground. Its
 * default-bitmap decode hook returns null instead of decoding the resource.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public final class TransparentTheme extends SkinTheme {

    TransparentTheme() {
        super("transparent", Color.rgb(128, 128, 128));
    }

    @Override
    protected Bitmap decodeDefaultBitmap(Resources res, int resId, BitmapFactory.Options options) {
        return null;
    }
	
}
