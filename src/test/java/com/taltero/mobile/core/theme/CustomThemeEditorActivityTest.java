/*
 * Drives the skin editor through its whole flow by passing each started intent to the next
 * activity and feeding results back. Each hop reads the next intent-for-result from the shadow
 * activity, builds that activity with it, and returns its result with receiveResult. The main
 * looper is idled after each hop so that posted handlers run. The first test prepares the app
 * first: it opens the control panel, resets the skin folder cache, starts the keyboard, agrees to
 * the license and extracts data. It then picks a two-colour photo, crops it, brightens the
 * foreground and saves, and reads back the JPEG and skin.xml. The second test loads an older
 * skin.xml and checks the edge checkbox.
 */
package com.taltero.mobile.core.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.taltero.mobile.core.common.AtokDataExtractActivity;
import com.taltero.mobile.core.common.LicenseActivity;
import com.welralin.atokmobile2.pv.service.AtokControlPanel;
import com.welralin.atokmobile2.pv.service.AtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A custom skin: an image is picked, cropped in the image editor and the skin saved with it under
 * files/skins, after the settings screen was opened (its change listener watches the keys the crop writes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomThemeEditorActivityTest {

    @Test
    public void aCustomSkinIsSavedWithItsCroppedImage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AtokControlPanel.class).setup();
        // The skin folder is kept for the process; each test has its own files folder.
        Field skinDir = SkinStorage.class.getDeclaredField("cacheDir");
        skinDir.setAccessible(true);
        skinDir.set(null, null);
        // The keyboard is this app's and running (the system keeps the default one bound), its use
        // agreed, and its data extracted by the extraction screen it opens.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/.AtokInputMethodService");
        // The service controller is kept so the keyboard can be destroyed at the end of the test.
        ServiceController<AtokInputMethodService> ime = Robolectric.buildService(AtokInputMethodService.class).create();
        Robolectric.buildActivity(LicenseActivity.class).setup().get().findViewById(R.id.Agree).performClick();
        // Registers 100000 total, free and available blocks for the files folder, so any storage
        // check made during extraction sees room.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        AtokDataExtractActivity extract = Robolectric.buildActivity(AtokDataExtractActivity.class,
                new Intent(app, AtokDataExtractActivity.class).putExtra(AtokDataExtractActivity.EXTRA_NEED_EXTRACT_DATA, true)
                        .putExtra(AtokDataExtractActivity.EXTRA_NEED_CREATE_EMOJI_CACHE, true)).setup().get();
        // Extraction runs in the background: 100 rounds of 100 ms cap the wait near 10 s. One
        // extracted file is checked as proof the data is in place.
        for (int i = 0; i < 100 && !extract.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(new File(app.getFilesDir(), "share/atok27/ATOK.DAR").exists());
        // A 400 x 200 photo, left half red and right half blue.
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Columns 200 to 399 are painted blue over the red fill, so each half of the photo is one
        // solid colour.
        for (int x = 200; x < 400; x++) for (int y = 0; y < 200; y++) photo.setPixel(x, y, Color.BLUE);
        File photoFile = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CustomThemeEditorActivity editor = Robolectric.buildActivity(CustomThemeEditorActivity.class,
                new Intent(app, CustomThemeEditorActivity.class).putExtra("themeName", "カスタム1")).setup().get();
        // Tapping the image area starts a GET_CONTENT pick for a result, checked on the next
        // lines.
        editor.findViewById(R.id.theme_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The pick's result carries the photo's file Uri, which leads the editor to start the
        // image editor for a result.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile)));
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult toImageEditor = shadowOf(editor).getNextStartedActivityForResult();
        ImageEditorActivity imageEditor = Robolectric.buildActivity(ImageEditorActivity.class, toImageEditor.intent).setup().get();
        ShadowLooper.idleMainLooper();
        imageEditor.findViewById(R.id.crop_image).performClick();
        // Idling with a 2 second window also runs messages posted with delays up to that long,
        // before the cropper intent is looked for.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

        ShadowActivity.IntentForResult toCropper = shadowOf(imageEditor).getNextStartedActivityForResult();
        assertNotNull(toCropper);
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, toCropper.intent).setup().get();
        // Choosing the crop menu item makes the cropper set a result; RESULT_OK is required before
        // that result is forwarded.
        shadowOf(cropper).clickMenuItem(com.theartofdev.edmodo.cropper.CropImageActivity.MENU_CROP);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(imageEditor).receiveResult(toCropper.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        ShadowLooper.idleMainLooper();

        // OK sets the image editor's result, which is handed back to the skin editor as the pick
        // of an edited image.
        imageEditor.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(imageEditor).getResultCode());
        shadowOf(editor).receiveResult(toImageEditor.intent, Activity.RESULT_OK, shadowOf(imageEditor).getResultIntent());
        ShadowLooper.idleMainLooper();

        // The grey slider reaches white; the alpha one is left at its end, opaque.
        SeekBar grey = editor.findViewById(R.id.theme_fore_seek);
        // At its maximum the grey slider gives white, written as foreground #ffffffff;
        // transparency 255 is the untouched alpha slider.
        grey.setProgress(grey.getMax());
        editor.findViewById(R.id.save).performClick();
        // The editor closes once the skin is saved.
        for (int i = 0; i < 300 && !editor.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        File dir = new File(app.getFilesDir(), "skins/カスタム1");
        byte[] jpeg = Files.readAllBytes(new File(dir, "kbd_bg.jpg").toPath());
        // decodeByteArray returns null for bytes it cannot decode, so a non-null bitmap shows the
        // saved background is a readable image.
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(saved);
        String xml = new String(Files.readAllBytes(new File(dir, "skin.xml").toPath()), StandardCharsets.UTF_8);
        // is_crop true records that the saved background came through the cropper.
        assertTrue(xml, xml.contains("is_crop=\"true\""));
        assertTrue(xml, xml.contains("foreground=\"#ffffffff\"") && xml.contains("transparency=\"255\""));
        ime.destroy();
        // The engine's static dictionary paths would outlive this test's files folder.
        com.taltero.mobile.core.AtokEngineTest.forgetEngineState();
    }

    @Test
    public void aSkinWithoutLandscapeCropKeepsItsKeyEdges() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The second test resets the same static skin folder cache, so it reads this test's files
        // folder.
        Field skinDir = SkinStorage.class.getDeclaredField("cacheDir");
        skinDir.setAccessible(true);
        skinDir.set(null, null);
        // A skin.xml as an older version wrote it: no landscape crop values.
        File dir = new File(app.getFilesDir(), "skins/カスタム3");
        assertTrue(dir.mkdirs());
        // Only portrait crop sizes are given, both 0, with is_edge_visible true and transparency
        // 200.
        Files.write(new File(dir, "skin.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
                + "<skin xmlns=\"http://www.welralin.com/atokmobile/skins\" foreground=\"#ff000000\">"
                + "<background transparency=\"200\" repositioning=\"1\" is_crop=\"false\" crop_height=\"0\""
                + " crop_width=\"0\" is_edge_visible=\"true\" /></skin>").getBytes(StandardCharsets.UTF_8));

        CustomThemeEditorActivity editor = Robolectric.buildActivity(CustomThemeEditorActivity.class,
                new Intent(app, CustomThemeEditorActivity.class).putExtra("themeName", "カスタム3")).setup().get();

        // The edge checkbox follows is_edge_visible even though the landscape crop values are
        // absent.
        assertTrue(((CheckBox) editor.findViewById(R.id.edge_visible_checkbox)).isChecked());
    }
}
