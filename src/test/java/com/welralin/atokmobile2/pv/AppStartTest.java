/*
 * Starts the app under Robolectric and checks its first behaviour: the Application and its
 * singleton, and the launcher handing on to the tutorial or to the contract tutorial. It also
 * checks one-time setup, the analytics switch set from the feedback dialog, and the drawing of the
 * keyboard, settings and theme screens. draw is public, so other tests use it too to render a view
 * tree to a PNG file under target/screens.
 */
package com.welralin.atokmobile2.pv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import android.content.Intent;
import android.widget.RadioGroup;

import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.setting.UsageFeedBackDialog;
import com.taltero.mobile.core.startpage.StartPageActivity;
import com.taltero.mobile.core.theme.ThemeSelectionActivity;
import com.taltero.mobile.core.tutorial.TutorialNewContractActivity;
import com.taltero.mobile.core.tutorial.TutorialTopActivity;
import com.welralin.atokmobile2.pv.service.AtokControlPanel;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.atokmobile2.pv.service.TypingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import setup.AppSetup;

/**
 * The start: Robolectric, as the Android host, creates the Application that the manifest names,
 * opens the launcher, which sends a new user to the tutorial, and draws it to target/screens/start.png;
 * then the input method shows its keyboard in an editor, drawn to target/screens/keyboard.png;
 * the settings screen and the theme picker are drawn to target/screens/settings.png and theme_picker.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** Draws a view tree to target/screens/NAME.png. */
    public static File draw(View view, String name) throws Exception {
        // The width is fixed at exactly 1080 pixels. The height is measured up to 1920, so short
        // screens give short images.
        int width = 1080, height = 1920;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        // The height is at least 1, because createBitmap rejects a zero height.
        view.layout(0, 0, width, Math.max(1, view.getMeasuredHeight()));
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        // Draws straight into the bitmap's canvas, so no attached window or frame callback is
        // needed.
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result is ignored, since mkdirs returns false when the folder already exists. If the
        // folder still cannot be made, the FileOutputStream below throws.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startsAndDrawsTheFirstScreen() throws Exception {
        // The manifest's Application was created and keeps itself as the app-wide context.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Atok);
        assertSame(RuntimeEnvironment.getApplication(), BaseAtok.getInstance());
        Activity activity = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        // A file longer than zero bytes shows that the PNG was written.
        assertTrue(draw(activity.getWindow().getDecorView(), "start").length() > 0);
        // A new user is not premium, so the launcher hands on to the tutorial.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialTopActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void thePurchaseLinkOpensTheContractTutorial() {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), StartPageActivity.class)
                .setData(android.net.Uri.parse("app://purchase"));
        // Finishing in onCreate, the activity is not resumed (as on Android).
        Activity activity = Robolectric.buildActivity(StartPageActivity.class, link).create().get();
        // Only create() has run, so the started activity must be the contract tutorial, queued
        // before the launcher finished.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialNewContractActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFirstStartSetsUpOnce() {
        Atok app = (Atok) RuntimeEnvironment.getApplication();
        // The UUID is already stored by the Application's own creation. Calling onCreate again
        // must keep that same value rather than make a new one.
        UUID uuid = AppSetup.loadUuid(app);
        assertNotNull(uuid);
        app.onCreate();
        assertEquals(uuid, AppSetup.loadUuid(app));
    }

    @Test
    public void analyticsCollectionFollowsTheUsageFeedbackSetting() {
        // Agreeing to the licence allows the usage counts.
        Robolectric.buildActivity(LicenseActivity.class).setup().get().findViewById(R.id.Agree).performClick();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(activity);
        // Only the view the dialog builds and its save are used, so the second argument is passed
        // as null.
        UsageFeedBackDialog dialog = new UsageFeedBackDialog(activity, null);
        // createFeedbackView builds the content the dialog would show, so the radio group can be
        // set without the dialog ever being shown.
        RadioGroup group = (RadioGroup) dialog.createFeedbackView(activity).findViewById(R.id.radio_group);
        group.check(R.id.not_send_button);
        // Each save must apply the choice to FirebaseAnalytics at once: not sending turns
        // collection off, and sending turns it back on.
        dialog.saveFeedbackChoice();
        assertFalse(firebase.isAnalyticsCollectionEnabled());
        group.check(R.id.send_button);
        dialog.saveFeedbackChoice();
        assertTrue(firebase.isAnalyticsCollectionEnabled());
    }

    @Test
    @Config(qualifiers = "ja-rJP-w360dp-h640dp-port-xxhdpi")
    public void showsTheKeyboardInAnEditorAndDrawsIt() throws Exception {
        TypingTest typing = new TypingTest();
        // Starts the input method for an editor in this app's own package. inputView is the
        // keyboard view that is then drawn.
        typing.start(TypingTest.OWN_PACKAGE);
        assertTrue(draw(typing.inputView, "keyboard").length() > 0);
        typing.stop();
    }

    @Test
    @Config(qualifiers = "ja-rJP-w360dp-h640dp-port-xxhdpi")
    public void drawsTheHandwritingAndSymbolKeyboards() throws Exception {
        TypingTest typing = new TypingTest();
        typing.start(TypingTest.OWN_PACKAGE);
        // The running input method is reached through its static instance while TypingTest keeps
        // it started.
        com.taltero.mobile.core.service.BaseAtokInputMethodService service =
                com.taltero.mobile.core.service.BaseAtokInputMethodService.getInstance();
        service.processKeyCode(0xF0005500, null); // the symbol keyboard
        assertEquals(KeyboardType.SYMBOL_GENERAL, service.getKeyboardView().getCurrentType());
        assertTrue(draw(typing.inputView, "symbols").length() > 0);
        service.processKeyCode(-79, null); // back to the keyboard the symbols were opened from
        service.processKeyCode(0xF0002200, null); // the handwriting keyboard
        assertEquals(KeyboardType.TEGAKI_HIRAGANA, service.getKeyboardView().getCurrentType());
        assertTrue(draw(typing.inputView, "handwriting").length() > 0);
        typing.stop();
    }

    @Test
    public void drawsTheSettingsScreenAndTheThemePicker() throws Exception {
        // Setup plus an idle lets the settings fragment attach to content_frame and build its
        // preference screen before it is read.
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat settings =
                (PreferenceFragmentCompat) panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(settings.getPreferenceScreen().getPreferenceCount() > 0);
        assertTrue(draw(panel.getWindow().getDecorView(), "settings").length() > 0);
        // The theme picker is drawn after the settings, with the same more-than-17 gallery check
        // as the picker's own test.
        ThemeSelectionActivity themes = Robolectric.buildActivity(ThemeSelectionActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((ViewGroup) themes.findViewById(R.id.gallery_frame)).getChildCount() > 17);
        assertTrue(draw(themes.getWindow().getDecorView(), "theme_picker").length() > 0);
    }
}
