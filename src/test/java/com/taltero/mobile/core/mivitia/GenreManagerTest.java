/*
 * Checks that starting an input view does not trigger a genre update check, even with MiviTia
 * enabled and Wi-Fi-only updates off. It drives AtokInputMethodService through startInput and
 * onStartInputView on a real EditText connection. After a short wait, the server has received no
 * request, the manager is not running, and shouldCheckUpdate(false) is false. LicenseManager's
 * singleton is captured by reflection when the test object is built and put back in teardown.
 */
package com.taltero.mobile.core.mivitia;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.taltero.mobile.core.lma.LicenseManager;
import com.welralin.atokmobile2.pv.service.AtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GenreManagerTest {
    private GenreFixture fixture;
    /**
     * JUnit builds a new test object for each test method, so this holds whatever licence manager
     * was current just before that test ran.
     */
    private final Field licence;
    private final Object earlierLicence;

    public GenreManagerTest() throws Exception {
        licence = LicenseManager.class.getDeclaredField("instance");
        licence.setAccessible(true);
        earlierLicence = licence.get(null);
    }

    @After
    public void tearDown() throws Exception {
        // The test must have built fixture, since teardown stops its server without a null check.
        fixture.server.stop();
        // The licence manager, a singleton, keeps the context it was made with (the input method
        // service's, here); later tests get the one they would have had.
        licence.set(null, earlierLicence);
    }

    @Test
    public void updateCheckOnInputStartStopsAtTheLicence() throws Exception {
        fixture = new GenreFixture(1);
        // Both preferences are set so that neither the enable switch nor the Wi-Fi-only option is
        // what keeps the check from running.
        PreferenceManager.getDefaultSharedPreferences(fixture.context).edit()
                .putBoolean(fixture.context.getString(R.string.pref_mivitia_enable), true)
                .putBoolean(fixture.context.getString(R.string.pref_mivitia_auto_wifionly), false).commit();
        // An activity holding an EditText gives startInput a real input connection to work on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(activity);
        activity.setContentView(edit);
        EditorInfo info = new EditorInfo();
        info.packageName = "com.example.editor";
        // create() runs the service's onCreate, which is where it obtains the licence manager that
        // teardown replaces.
        InputMethodService service = Robolectric.buildService(AtokInputMethodService.class).create().get();
        com.welralin.atokmobile2.pv.service.TypingTest.extractData();
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(edit.onCreateInputConnection(info), info);
        // startInput and then onStartInputView follow the order the framework uses when a field
        // gains focus.
        service.onStartInputView(info, false);
        // An absent request can only be shown by waiting; 200 ms gives any background check time
        // to reach the server first.
        Thread.sleep(200);
        assertTrue(fixture.server.getRequests().isEmpty());
        GenreManager manager = GenreManager.getInstance(fixture.context);
        assertFalse(manager.isRunning());
        // false here shows the check is refused, not merely not yet run.
        assertFalse(manager.shouldCheckUpdate(false));
    }
}
