/*
 * Names a skin theme "Custom" with index -1, whose fallback keyboard image is one bundled drawable
 * for every orientation.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welralin.atokmobile2.pv.service.R;

final class CustomTheme extends SkinTheme {
  CustomTheme() {
    super("Custom");
  }

  @Override
  protected Bitmap decodeDefaultBitmap(Resources res, int orientation,
      BitmapFactory.Options opts) {
    return BitmapFactory.decodeResource(res, R.drawable.custom1_kbd_bg, opts);
  }
}
