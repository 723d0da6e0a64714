/*
 * Drives the theme picker under Robolectric with native graphics. The first test taps a gallery
 * entry and checks that its value is in the default shared preferences at once. It then draws the
 * window, presses Cancel, and checks that the earlier value is written back and the activity
 * finishes. The second test stores "-1" before the picker opens and checks that the picker's
 * startup leaves that value in place.
 */
package com.taltero.mobile.core.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.welralin.atokmobile2.pv.AppStartTest;
import com.welralin.atokmobile2.pv.service.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The theme picker stores the tapped theme at once; Cancel puts the old one back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeSelectionActivityTest {

    @Test
    public void choosingAThemeStoresItAndCancelRestoresTheOldOne() throws Exception {
        // setup() runs create, start and resume, so the picker's layout is inflated before the
        // gallery is looked up.
        ThemeSelectionActivity activity = Robolectric.buildActivity(ThemeSelectionActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = activity.getString(R.string.pref_theme);
        // Runs the work posted to the main looper, so the gallery's children exist before they are
        // counted.
        ShadowLooper.idleMainLooper();
        ViewGroup gallery = activity.findViewById(R.id.gallery_frame);
        // More than 17 children must exist, so the index 2 tapped below is a real entry.
        assertTrue(gallery.getChildCount() > 17);

        // Tapping the third entry must store "3" with no confirm step. "1", the value held before
        // the tap, is what Cancel must put back.
        gallery.getChildAt(2).performClick();
        assertEquals("3", prefs.getString(key, null));
        // Renders the whole decor view to target/screens/theme_chosen.png through the shared draw
        // helper.
        AppStartTest.draw(activity.getWindow().getDecorView(), "theme_chosen");

        activity.findViewById(R.id.theme_selection_cancel).performClick();
        assertEquals("1", prefs.getString(key, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingThePickerKeepsTheCustomBitmapThemeChoice() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String key = RuntimeEnvironment.getApplication().getString(R.string.pref_theme);
        prefs.edit().putString(key, "-1").commit();

        Robolectric.buildActivity(ThemeSelectionActivity.class).setup();
        // Idles the main looper through one second of clock time, so delayed startup work also
        // runs before the value is read back.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("-1", prefs.getString(key, null));
    }
}
