/*
 * Crop screen built on the cropper library's CropImageActivity. It adds the requested aspect ratio
 * to the crop result, hides the action bar's up button and turns on edge-to-edge insets.
 */
package com.taltero.mobile.core.theme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.ActionBar;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;

public class ImageCropperActivity extends CropImageActivity {
    /**
     * Installed in onCreate only after super.onCreate and the action bar change have run.
     */
    private EdgeToEdgeActivity.InsetsHelper edgeToEdgeHelper = new EdgeToEdgeActivity.InsetsHelper();

    /**
     * Copies the aspect ratio X and Y of the launch options into the result as KEY_CROP_WIDTH and
     * KEY_CROP_HEIGHT.
     */
    @Override
    protected Intent getResultIntent(Uri uri, Exception error, int sampleSize)
    {
        // If the launching intent has no such extra, or it is not a CropImageOptions, the result
        // holds only what the superclass puts in. For example, an aspect ratio of 16 by 9 yields
        // KEY_CROP_WIDTH 16 and KEY_CROP_HEIGHT 9.
        Parcelable options = getIntent().getParcelableExtra("CROP_IMAGE_EXTRA_OPTIONS");

        Intent result = super.getResultIntent(uri, error, sampleSize);
        if ( options != null && options instanceof CropImageOptions )
        {
            CropImageOptions o = (CropImageOptions) options;
            result.putExtra("KEY_CROP_WIDTH", o.aspectRatioX);
            result.putExtra("KEY_CROP_HEIGHT", o.aspectRatioY);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Only touched when the activity has an action bar.
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // enable edge to edge
        edgeToEdgeHelper.install(this, null);
    }
}
