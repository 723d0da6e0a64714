package com.taltero.mobile.core.mivitia;

import android.preference.PreferenceManager;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GenreManagerTest {
    private GenreFixture fixture;

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    @Test
    public void updateCheckOnInputStartStopsAtTheLicence() throws Exception {
        fixture = new GenreFixture(1);
        PreferenceManager.getDefaultSharedPreferences(fixture.context).edit()
                .putBoolean(fixture.context.getString(R.string.pref_mivitia_enable), true).commit();
        GenreManager manager = GenreManager.getInstance(fixture.context);
        assertFalse(manager.shouldCheckUpdate(false));
        manager.checkForUpdate();
        Thread.sleep(200);
        assertFalse(manager.isRunning());
        assertTrue(fixture.server.getRequests().isEmpty());
    }
}
