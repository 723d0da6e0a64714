/*
 * Stores and loads user skin data under a skins folder in the app's private files directory; each
 * theme's background images sit in a subfolder named after the theme. load pulls a skin's settings
 * and foreground colour into the owning theme. decodeSkin and decodeScaled turn the saved
 * background JPEG, or the theme's bundled default, into a Bitmap. Static helpers delete folders,
 * compress bitmaps to files, read EXIF rotation and keep a timestamp preference written when a
 * save starts.
 */
package com.taltero.mobile.core.theme;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.ScreenSize;
import com.welralin.atokmobile2.pv.service.R;

import app.prefs.PrefReader;
import app.prefs.PrefWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SkinStorage {
  /**
   * Resolved once by getSkinDir and shared by every instance; later calls ignore the Context they
   * are given.
   */
  private static File cacheDir = null;
  private final SkinTheme owner;

  SkinStorage(SkinTheme owner) {
    this.owner = owner;
  }

  static File resolveFile(Context context, String name) {
    File d = getSkinDir(context);
    return resolveChild(d, name);
  }

  static File resolveChild(File d, String name) {
    return new File(d, name);
  }

  /**
   * Depth-first, so a directory's children are removed before the directory itself. The first
   * failure returns false at once and leaves later siblings in place; null or nonexistent input
   * also returns false.
   */
  public static boolean deleteRecursively(File f) {
    if (f != null && f.exists()) {
      if (f.isDirectory()) {
        for (File child : f.listFiles()) {
          if (!deleteRecursively(child)) {
            return false;
          }
        }
      }
      return f.delete();
    }

    return false;
  }

  /**
   * Compresses at quality 100. Any exception while opening or writing returns false, while a
   * failure closing the stream is only logged and keeps the result.
   */
  static boolean saveBitmap(File cacheFile, Bitmap bitmap, Bitmap.CompressFormat format) {
    OutputStream os = null;
    boolean ret = true;

    try {
      os = new BufferedOutputStream(new FileOutputStream(cacheFile));
      bitmap.compress(format, 100, os);
      os.flush();
    } catch (Exception e) {
      LogHelper.logError(e);
      ret = false;

    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          LogHelper.logError(e);
        }
      }
    }
    return ret;
  }

  /**
   * Returns 0, 90, 180 or 270 degrees from the image's EXIF orientation. A null or unreadable
   * stream, a missing tag and the mirrored orientations all give 0.
   */
  static int readRotation(ContentResolver cr, Uri uri) {
    int rotation = 0;
    InputStream istrm = null;
    try {
      istrm = cr.openInputStream(uri);

      if (istrm != null) {
        ExifInterface exifInterface = new ExifInterface(istrm);
        switch (exifInterface
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
          case ExifInterface.ORIENTATION_ROTATE_90:
            rotation = 90;
            break;
          case ExifInterface.ORIENTATION_ROTATE_180:
            rotation = 180;
            break;
          case ExifInterface.ORIENTATION_ROTATE_270:
            rotation = 270;
            break;
          case ExifInterface.ORIENTATION_NORMAL:
          default:
            break;
        }
      }
    } catch (IOException e) {
      LogHelper.logError(e);
    } finally {
      if (istrm != null) {
        try {
          istrm.close();
        } catch (IOException e) {
          LogHelper.logError(e);
        }
      }
    }
    return rotation;
  }

  /**
   * Synchronized, so concurrent first calls set up a single shared directory.
   */
  public static synchronized File getSkinDir(Context context) {
    if (cacheDir == null) {
      File f = new File(context.getFilesDir() + File.separator + "skins");
      if (!f.exists()) {
        f.mkdir();
      }
      cacheDir = f;
    }
    return cacheDir;
  }

  static void markSaveStart(Context context) {
    PrefWriter.saveLong(context, R.string.custom_theme_save_start, System.currentTimeMillis());
  }

  static void clearSaveTimestamp(Context context) {
    PrefWriter.saveLong(context, R.string.custom_theme_save_start, 0L);
  }

  /**
   * True when the stored start time is within 60,000 ms of now in either direction. For example,
   * stored 1,000 and now 50,000 differ by 49,000, which gives true; a cleared value of 0 is far
   * from any current clock and reads false.
   */
  static boolean isRecentlySaved(Context context) {
    PrefReader prefs = new PrefReader(context);
    long saveStartTime = prefs.getLong(R.string.custom_theme_save_start, 0L);

    long current = System.currentTimeMillis();
    long beforeTime = Math.abs(current - saveStartTime);

    // 存在の限界は1分
    return 60 * 1000 >= beforeTime;
  }

  /**
   * Reads the skin stored for this theme's name and index and applies its colours to the owner. It
   * then exposes its background settings as owner.settings, which is what getSettings returns.
   */
  void load(Context con) {
    Skin skin = buildSkinLoader(con);
    applySkinConfig(skin);
    owner.settings = skin.background;
  }

  /**
   * In landscape this tries kbd_bg_land.jpg, then kbd_bg.jpg, then the owner's bundled default;
   * portrait starts at kbd_bg.jpg. Every attempt shares the same options object.
   */
  Bitmap decodeSkin(Context con, BitmapFactory.Options options) {
    File dir = resolveFile(con, owner.getName());
    final Resources res = con.getResources();
    int orientation = res.getConfiguration().orientation;

    Bitmap bitmap =
        (orientation == Configuration.ORIENTATION_LANDSCAPE) ? decodeSkinBackground(
            dir, orientation, options) : null;
    if (bitmap == null) {
      bitmap = decodeSkinBackground(dir, Configuration.ORIENTATION_PORTRAIT, options);
    }

    if (bitmap == null) {
      // デフォルトの画像を読み込む
      bitmap = owner.decodeDefaultBitmap(res, orientation, options);
    }

    return bitmap;
  }

  /**
   * Returns null when the directory is null, the file is missing or decoding fails.
   */
  static Bitmap decodeSkinBackground(File cacheDir, int orientation,
      BitmapFactory.Options options) {
    Bitmap bitmap = null;
    if (cacheDir == null) {
      return bitmap;
    }

    String name;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      name = "kbd_bg_land.jpg";
    } else {
      name = "kbd_bg.jpg";
    }

    File f = resolveChild(cacheDir, name);
    boolean exists = f.exists();

    if (exists) {
      bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }

    return bitmap;
  }

  /**
   * Runs the gray base first and setAccentColor second, so the skin's foreground colour wins for
   * every field setAccentColor assigns.
   */
  private void applySkinConfig(Skin skin) {
    ThemeColors2.GrayTheme.applyGrayColors(owner);

    // 前景色を適用
    owner.setAccentColor(skin.foregroundColor);
  }

  private Skin buildSkinLoader(Context con) {
    File dir = getSkinDir(con);
    Skin skin = new Skin(dir, owner.getIndex());
    skin.load(owner.getName());
    return skin;
  }

  /**
   * size.width and size.height must be nonzero, or the integer division throws. Bounds of
   * 2160x3840 on a 1080x1920 screen give 2 and 2, so scale 2. Bounds of 1200x800 give 1 and 0,
   * below 2, and with a width of at least 1000 the scale becomes 4.
   */
  final Bitmap decodeScaled(Context con, ScreenSize size) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    decodeSkin(con, options);

    int widthScale = options.outWidth / size.width;
    int heightScale = options.outHeight / size.height;
    int scale = Math.max(widthScale, heightScale);

    // 縮小率は最低でも2にする
    if (scale < 2) {
      if (options.outWidth >= 1000 || options.outHeight >= 1000) {
        scale = 4;
      } else {
        scale = 2;
      }
    }

    // The decoder rounds inSampleSize down to a power of two, so a computed 3 samples as 2.
    options.inJustDecodeBounds = false;
    options.inSampleSize = scale;
    return decodeSkin(con, options);

  }
}
