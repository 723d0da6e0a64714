/*
 * Starts the keyboard through TypingTest, writes the priority mode straight into the default
 * shared preferences, and asks the running service to reload its settings. It then reads the mode
 * back from the engine singleton. The @After stop shuts the keyboard down even when the assertion
 * fails.
 */
package com.taltero.mobile.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.atokmobile2.pv.service.TypingTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A conversion list setting changed on the settings screen reaches the open engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-rJP-w360dp-h640dp-port-xxhdpi")
public class EngineSettingsTest {
    private final TypingTest typing = new TypingTest();

    @After
    public void stop() {
        typing.stop();
    }

    @Test
    public void theChosenPriorityReachesTheEngine() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_priority_mode), "2").commit();
        BaseAtokInputMethodService.getInstance().reloadSettings();
        // The stored string "2" is expected to map to PriorityMode.PLACE.
        assertEquals(AtokEngine.PriorityMode.PLACE, AtokEngine.getPriorityMode(AtokEngine.getInstance()));
    }
}
