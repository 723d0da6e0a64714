/*
 * Loads images from content URIs and recolors bitmaps into grayscale or a sepia-like tint. The
 * color work runs per pixel: luminance turns RGB into a gray level, scaleChannel picks a tint
 * strength that peaks at mid gray, and hueToColor shifts that gray toward a hue. applyColorMode
 * chooses which path runs. Both color paths and the scaled loader return new RGB_565 bitmaps,
 * which carry no alpha, while the unscaled loader returns the decoded bitmap unchanged. Load
 * failures are logged and produce null or false instead of throwing.
 */
package com.taltero.mobile.core.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public abstract class ImageUtils {

	/************************
	 * color conversion utils
	 ************************/

	/**
	 * Tint amount for a gray level, largest at mid gray
	 *
	 * @param de    grayscale color 0-255
	 * @param scale tint strength
	 * @return tint amount
	 */
	private static int scaleChannel(int de, int scale) {
		// Folds the gray level around 128, so 64 and 192 both give base 64. With scale 84 that
		// yields a tint of 64*84/255 = 21, while 128 gives 42 and 0 gives 0.
		int base = de;
		int mid = 128;
		int distance = Math.abs(mid - de);
		base = mid - distance;
		int tint = (base * scale) / 255;
		return tint;
	}

	/**
	 * Luminance conversion
	 */
	private static int luminance(int r, int g, int b) {
		// The weights sum to 256, so the shift below divides by 256. White gives 255*256 >> 8 =
		// 255, and the min keeps the result at most 255.
		int wr = 77;
		int wg = 150;
		int wb = 29;
		int nc = r;
		nc *= wr;
		int mc = g;
		mc *= wg;
		nc += mc;
		mc = b;
		mc *= wb;
		nc += mc;
		nc = nc >> 8;
		nc = Math.round(nc);
		nc = Math.min(255, nc);
		return nc;
	}

	/**
	 * Remap value to color
	 *
	 * @param dc     grayscale color from luminance
	 * @param value  the tint amount
	 * @param inName the hue in degrees
	 * @return the tinted color
	 */
	private static int hueToColor(int dc, int value, int inName) {
		int dr, dg, db;
		int scale = value;
		// Hue is split into 60-degree sectors, and hues from 60 up to 120 fall to the final else
		// branch. In each sector one channel gets +scale, one gets -scale, and the third is
		// interpolated linearly across the sector. For the sepia hue 33 with gray 128 and scale
		// 42, this gives red 170, green 128 + (3*42)/30 = 132 and blue 86.
		if (inName < 60) {
			dr = dc + scale;
			dg = ((inName - 30) * scale) / 30 + dc;
			db = dc - scale;

		} else if (inName >= 120) {
			if (inName < 180) {
				dr = dc - scale;
				dg = dc + scale;
				db = ((inName - 150) * scale) / 30 + dc;
			} else if (inName < 240) {
				dr = dc - scale;
				dg = ((210 - inName) * scale) / 30 + dc;
				db = dc + scale;
			} else if (inName < 300) {
				dr = ((inName - 270) * scale) / 30 + dc;
				dg = dc - scale;
				db = dc + scale;
			} else {
				dr = dc + scale;
				dg = dc - scale;
				db = ((330 - inName) * scale) / 30 + dc;
			}
		} else {
			dr = ((90 - inName) * scale) / 30 + dc;
			dg = dc + scale;
			db = dc - scale;
		}
		// Clamping keeps each channel within 0-255 for any scale passed in.
		dr = (dr > 255) ? 255 : ((dr < 0) ? 0 : dr);
		dg = (dg > 255) ? 255 : ((dg < 0) ? 0 : dg);
		db = (db > 255) ? 255 : ((db < 0) ? 0 : db);
		return Color.rgb(dr, dg, db);
	}

	private static Bitmap toSepia(Bitmap inBitmap, int sat, int color) {
		int width = inBitmap.getWidth();
		int height = inBitmap.getHeight();
		int[] inPixels = new int[width * height];
		inBitmap.getPixels(inPixels, 0, width, 0, 0, width, height);

		int index = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int de = inPixels[index];
				// The alpha bits are masked off, so transparency is not kept in the result.
				int r = (de & 0xFF0000) >> 16;
				int g = (de & 0x00FF00) >> 8;
				int b = (de & 0x0000FF) >> 0;
				de = luminance(r, g, b);
				de = hueToColor(de, scaleChannel(de, sat), color);
				inPixels[index] = de;
				++index;
			}
		}
		Bitmap rgb = Bitmap.createBitmap(inPixels, 0, width, width, height, Bitmap.Config.RGB_565);
		return rgb;
	}

	private static Bitmap toGrayscale(Bitmap src) {
		final int width = src.getWidth();
		final int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);

		int index = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				final int onedee = pixels[index];
				final int r = (onedee & 0xFF0000) >> 16;
				final int g = (onedee & 0x00FF00) >> 8;
				final int b = (onedee & 0x0000FF) >> 0;
				final int de = luminance(r, g, b);
				pixels[index] = Color.rgb(de, de, de);
				++index;
			}
		}
		Bitmap rgb = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
		return rgb;
	}

	public static Bitmap applyColorMode(int colorMode, Bitmap srcBitmap) {
		if (srcBitmap == null) {
		    return null;
        }
		// Mode 2 gives grayscale and mode 1 gives sepia with tint strength 84 and hue 33. Any
		// other value returns the source bitmap itself rather than a copy.
		if (colorMode == 2) {
			return toGrayscale(srcBitmap);
		} else if (colorMode == 1) {
			return toSepia(srcBitmap, 84, 33);
		}
		return srcBitmap;
	}

	/**
	 * Load and scale a bitmap, subsampling it to roughly the given size
	 * to reduce memory use, and convert it to RGB_565.
	 */
	public static Bitmap loadScaledBitmap(Context context, Uri photoUri, int destWidth, int destHeight) {
		if (context == null || photoUri == null || destWidth == 0 || destHeight == 0) {
			return null;
		}
		Bitmap bmp = null;
        InputStream inputStream = null;
		ContentResolver cr = context.getContentResolver();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			final boolean onlyGetDimensions = true;
			options.inJustDecodeBounds = onlyGetDimensions;
			inputStream = cr.openInputStream(photoUri);
			// This pass only fills outWidth and outHeight. The stream is then closed and reopened
			// because decoding has consumed it.
			BitmapFactory.decodeStream(inputStream, null, options);
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			float scaleW = (float) options.outWidth / destWidth;
			float scaleH = (float) options.outHeight / destHeight;
			// Taking the larger ratio and rounding up follows the side that needs the most
			// shrinking. For example, a 4000x3000 image with target 800x500 gives ratios 5 and 6,
			// so the sample size is 6.
			int scale = (int) Math.ceil(Math.max(scaleH, scaleW));

			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;

            inputStream = cr.openInputStream(photoUri);
			bmp = BitmapFactory.decodeStream(inputStream, null, options);
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e) {
			LogHelper.logError(e);
		} finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logError(e);
                }
            }
		}
        if (bmp == null) {
            return null;
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        int index = 0;
        int basecolor = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++, index++) {
                basecolor = pixels[index];
                red = (basecolor & 0xff0000) >> 16;
                green = (basecolor & 0x00ff00) >> 8;
                blue = (basecolor & 0x0000ff) >> 0;
                // Color.rgb sets alpha to 255, so every pixel becomes opaque before the RGB_565
                // copy.
                basecolor = Color.rgb(red, green, blue);
                pixels[index] = basecolor;
            }
        }
        Bitmap rgb = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
        // The decoded bitmap is recycled, so the caller owns only the returned copy.
        bmp.recycle();
        return rgb;
	}

    /**
     * Decodes the image at full size with no subsampling or format change, and returns null for
     * null arguments or any failure.
     */
    public static Bitmap loadBitmap(Context context, Uri photoUri) {
        if (context == null || photoUri == null) {
            return null;
        }
        Bitmap bmp = null;
        InputStream inputStream = null;
        ContentResolver cr = context.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            inputStream = cr.openInputStream(photoUri);
            bmp = BitmapFactory.decodeStream(inputStream, null, options);
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception e) {
            LogHelper.logError(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logException(e);
                }
            }
        }
        return bmp;
    }

	/**
	 * Set the background of a view.
	 */
	public static void setViewBackground(View view, Drawable draw) {
		view.setBackground(draw);
	}

    /**
     * Reports whether the opened stream has any bytes available, not whether those bytes decode as
     * an image. A null URI or a failed open gives false, while a null context throws.
     */
    public static boolean hasImageData(Context context, Uri photoUri) {
		if (photoUri == null) {
		    return false;
        }
        InputStream inputStream = null;
        ContentResolver cr = context.getContentResolver();
		int imgsize = 0;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
			final boolean onlyGetDimensions = true;
			options.inJustDecodeBounds = onlyGetDimensions;
            inputStream = cr.openInputStream(photoUri);
			if (inputStream != null) {
				imgsize = inputStream.available();
				inputStream.close();
				inputStream = null;
			}
        } catch (Exception e) {
            LogHelper.logError(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logError(e);
                }
            }
        }
		return imgsize > 0;
    }
}
