/*
 * Supplies a full-screen, custom-background theme that takes the gray palette and pairs it with a
 * keyboard background image decoded from a drawable resource on first request, then reused.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welralin.atokmobile2.pv.service.R;

// Theme with gray colors and a keyboard background bitmap loaded from resources.
class CustomBitmapTheme extends ThemeColors {
	
	private Bitmap bitmap;
	/**
	 * Starts at -1 so that the first getBitmap call finds a mismatch and decodes; after that, the
	 * cached bitmap is returned.
	 */
	private int resourceId = -1;
	
	CustomBitmapTheme() {
		ThemeColors2.GrayTheme.applyGrayColors(this);
	}
	
	@Override
	public Bitmap getBitmap(Context context) {
		int id = R.drawable.custom1_kbd_bg;
		if(id != resourceId) {
			// clear the previously used bitmap
			if(bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			resourceId = id;
			Resources resources = context.getResources();
			bitmap = BitmapFactory.decodeResource(resources, R.drawable.custom1_kbd_bg, null);
		}
		return bitmap;
	}

	@Override
	public boolean isCustomBackground() {
		return true;
	}
	
	@Override
	public boolean isFullScreen() {
		return true;
	}	
	
}
