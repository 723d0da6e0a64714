package com.welralin.atokmobile2.pv;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.lma.ShowImePickerActivity;
import com.welralin.atokmobile2.pv.service.TypingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric, as the Android host, creates the Application that the manifest names,
 * opens the first screen and draws it to target/screens/start.png; then the input method shows its
 * keyboard in an editor, drawn to target/screens/keyboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** Draws a view tree to target/screens/NAME.png. */
    public static File draw(View view, String name) throws Exception {
        int width = 1080, height = 1920;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, Math.max(1, view.getMeasuredHeight()));
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startsAndDrawsTheFirstScreen() throws Exception {
        // The manifest's Application was created and keeps itself as the app-wide context.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseAtok);
        assertSame(RuntimeEnvironment.getApplication(), BaseAtok.getInstance());
        Activity activity = Robolectric.buildActivity(ShowImePickerActivity.class).setup().get();
        assertTrue(draw(activity.getWindow().getDecorView(), "start").length() > 0);
    }

    @Test
    @Config(qualifiers = "ja-rJP-w360dp-h640dp-port-xxhdpi")
    public void showsTheKeyboardInAnEditorAndDrawsIt() throws Exception {
        TypingTest typing = new TypingTest();
        typing.start(TypingTest.OWN_PACKAGE);
        assertTrue(draw(typing.inputView, "keyboard").length() > 0);
        typing.stop();
    }
}
