// Stand-in for the image-cropper library's CropImageActivity (the library is not served): shows
// the source image in a CropImageView; the Crop menu item writes the window to a JPEG in the
// cache folder and returns its Uri as a CropImage.ActivityResult; Cancel returns nothing.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends AppCompatActivity {
    public static final int MENU_CROP = 1;

    private CropImageView cropImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cropImageView = new CropImageView(this);
        setContentView(cropImageView);
        CropImageOptions options = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        if (options == null) {
            options = new CropImageOptions();
        }
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new java.io.IOException("cannot decode " + source);
            }
            // Only the aspect ratio reaches the view; guidelines and other options are ignored
            // here, unlike the library's activity.
            cropImageView.setImageBitmap(bitmap, options.fixAspectRatio ? options.aspectRatioX : 0,
                    options.fixAspectRatio ? options.aspectRatioY : 0);
        } catch (Exception e) {
            setResult(RESULT_CANCELED, getResultIntent(null, e, 1));
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CROP, Menu.NONE, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CROP) {
            cropImage();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Writes the crop window to cache/cropped.jpg and finishes with its Uri. */
    protected void cropImage() {
        // Each crop overwrites the same cache file, where the library's activity creates a new
        // temporary file when no output Uri is given.
        File out = new File(getCacheDir(), "cropped.jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, os);
            setResult(RESULT_OK, getResultIntent(Uri.fromFile(out), null, 1));
        } catch (Exception e) {
            // A failure finishes with RESULT_CANCELED plus the error, while the library answers
            // with its own error result code.
            setResult(RESULT_CANCELED, getResultIntent(null, e, 1));
        }
        finish();
    }

    protected Intent getResultIntent(Uri uri, Exception error, int sampleSize) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        intent.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(uri, error, sampleSize));
        return intent;
    }
}
