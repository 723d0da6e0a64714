package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.welralin.atokmobile2.pv.service.AtokInputMethodService;
import com.welralin.atokmobile2.pv.service.TypingTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * With the input method running, the data extraction screen builds the emoji glyph cache once;
 * the next start finds it and neither asks for nor writes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiCacheTest {
    private AtokInputMethodService service;

    @After
    public void stop() {
        if (service != null) {
            service.onDestroy();
        }
    }

    @Test
    public void glyphCacheIsWrittenOnceAndReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = TypingTest.createService();
        // The device has room for the extracted data.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        File data = new File(app.getFilesDir(), "EmojiCacheData27.bin");

        assertTrue(extract(app).getBooleanExtra(AtokDataExtractActivity.EXTRA_NEED_CREATE_EMOJI_CACHE, false));
        assertTrue(data.exists());
        long written = data.lastModified();
        data.setLastModified(written - 60000);

        Intent second = extract(app);
        assertFalse(second.getBooleanExtra(AtokDataExtractActivity.EXTRA_NEED_CREATE_EMOJI_CACHE, true));
        assertEquals(written - 60000, data.lastModified());
    }

    /** The input method's launch task starts the extraction screen, which runs to its end. */
    private static Intent extract(Application app) throws InterruptedException {
        com.taltero.mobile.core.service.NotificationHelper.ActivityLauncher.launchIfNotNull(
                AtokDataExtractActivity.createLaunchTask(app, true, true));
        Intent intent = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        AtokDataExtractActivity activity = Robolectric.buildActivity(AtokDataExtractActivity.class, intent).setup().get();
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(activity.isFinishing());
        return intent;
    }
}
