/*
 * Represents a user skin theme, a ThemeColors whose colours and background settings come from disk
 * through its SkinStorage helper. Its keyboard background Bitmap is decoded on demand and cached.
 * applySettings must run before getSettings can return anything but null, since only
 * SkinStorage.load fills settings.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.taltero.mobile.core.common.ScreenSize;
import com.welralin.atokmobile2.pv.service.R;

public class SkinTheme extends ThemeColors {
  private final String name;
  private final SkinStorage storage;
  /**
   * Stays -1 when the theme is built with the name-only constructor.
   */
  private int index;

  BackgroundSettings settings;
  /**
   * Decoded at full size on the first getBitmap and then reused; releaseBitmap recycles it and
   * clears the field, so the next getBitmap decodes again.
   */
  private Bitmap cachedBitmap;

  SkinTheme(String name) {
    this.index = -1;
    this.settings = null;
    this.name = name;
    this.storage = new SkinStorage(this);
  }

  SkinTheme(String name, int index) {
    this.settings = null;
    this.name = name;
    this.index = index;
    this.storage = new SkinStorage(this);
  }

  @Override
  void releaseBitmap() {
    if (cachedBitmap != null) {
      cachedBitmap.recycle();
      cachedBitmap = null;
    }
  }

  @Override
  public Bitmap getBitmap(Context con) {
    if (cachedBitmap == null) {
      cachedBitmap = storage.decodeSkin(con, null);
    }
    return cachedBitmap;
  }

  @Override
  public BackgroundSettings getSettings() {
    return settings;
  }

  @Override
  protected final void finalize() throws Throwable {
    releaseBitmap();

    super.finalize();
  }

  @Override
  public final boolean isSkinnable() {
    return true;
  }

  @Override
  public final boolean isBuiltIn() {
    return false;
  }

  @Override
  void applySettings(Context con) {
    storage.load(con);
  }

  public int getIndex() {
    return index;
  }

  final String getName() {
    return name;
  }

  /**
   * SkinStorage.decodeSkin falls back to this only when no saved JPEG decodes; subclasses may
   * return another resource.
   */
  protected Bitmap decodeDefaultBitmap(Resources res, int orientation,
      BitmapFactory.Options decodeOptions) {
    return BitmapFactory.decodeResource(res, R.drawable.custom1_kbd_bg, decodeOptions);
  }

  protected final Bitmap decodeScaled(Context con, ScreenSize size) {
    return storage.decodeScaled(con, size);
  }

  /**
   * Gives iconTint, surfaceColor, textColor, popupBorder and borderDark the same colour. overlayColor is a grey at alpha 200 built from the red channel
   * alone, so code 0xff3366 gives argb(200, 255, 255, 255).
   */
  void setAccentColor(int code) {
    iconTint = code;
    surfaceColor = code;
    textColor = code;
    popupBorder = code;
    borderDark = code;

    int red = Color.red(code);
    overlayColor = Color.argb(200, red, red, red);
  }
}
