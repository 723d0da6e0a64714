/*
 * Checks the image editor's filter choice end to end. A 40 x 20 mid-grey PNG is picked in the skin
 * editor and opened in the image editor, whose filter spinner must list 3 entries. Selecting the
 * second entry must tint the preview. After OK the result is handed back, and the skin editor's
 * preview must show the same pixel value. previewPixel reads one pixel from the preview of either
 * activity, since both use the same view id.
 */
package com.taltero.mobile.core.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Spinner;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The image editor's filters: the chosen one is shown and handed back to the skin editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorActivityTest {

    private static int previewPixel(Activity activity) {
        // Both activities show their preview in a view with this id; a drawable that is not a
        // BitmapDrawable makes the cast fail.
        ImageView preview = activity.findViewById(R.id.theme_image_preview);
        // Pixel (5, 5) lies inside the 40 x 20 image; the whole image is one colour, so any inside
        // point gives the same value.
        return ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(5, 5);
    }

    @Test
    public void theChosenFilterIsShownAndHandedBackToTheSkinEditor() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Red, green and blue are all 128, so a difference between red and blue can only come from
        // the filter.
        photo.eraseColor(Color.rgb(128, 128, 128));
        File photoFile = new File(app.getCacheDir(), "grey.png");
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CustomThemeEditorActivity editor = Robolectric.buildActivity(CustomThemeEditorActivity.class,
                new Intent(app, CustomThemeEditorActivity.class).putExtra("themeName", "カスタム2")).setup().get();
        editor.findViewById(R.id.theme_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile)));
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult toImageEditor = shadowOf(editor).getNextStartedActivityForResult();
        ImageEditorActivity imageEditor = Robolectric.buildActivity(ImageEditorActivity.class, toImageEditor.intent).setup().get();
        ShadowLooper.idleMainLooper();
        Spinner filters = imageEditor.findViewById(R.id.image_filter);
        // The filter list must offer 3 choices; index 1 is used below.
        assertEquals(3, filters.getCount());

        // Sepia tints mid grey.
        filters.setSelection(1);
        // The preview is redrawn by posted work, so the looper is drained before the pixel is
        // read.
        ShadowLooper.idleMainLooper();
        int sepia = previewPixel(imageEditor);
        assertNotEquals(Color.red(sepia), Color.blue(sepia));
        imageEditor.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(editor).receiveResult(toImageEditor.intent, Activity.RESULT_OK, shadowOf(imageEditor).getResultIntent());
        ShadowLooper.idleMainLooper();
        // An equal pixel shows that the skin editor took the filtered image, not the original grey
        // one.
        assertEquals(sepia, previewPixel(editor));
    }
}
