/*
 * Checks the round trip between the dictionary settings screen and the lookup service. A service
 * seeded with one disabled dictionary is bound for the activity, and the test ticks that
 * dictionary's row. The activity is then paused, and the test finds the dictionary among the
 * service's enabled ids and stored state. After the test, the shared singletons and the dictionary
 * storage are dropped, so the next test starts fresh.
 */
package com.taltero.mobile.core.torvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import sync.DicRecord;
import sync.DicStateItem;
import sync.DicStorage;
import torvilix.TorviLixPreferences;

@RunWith(RobolectricTestRunner.class)
public class TorviLixSettingsActivityTest {

    @After
    public void dropSingletons() throws Exception {
        // The instance method drops the cloud settings test's own singleton set, and DicStorage is
        // then dropped by class.
        new AtokCloudSettingActivityTest().dropSingletons();
        AtokCloudSettingActivityTest.dropSingletons(DicStorage.class);
    }

    @Test
    public void checkingADictionaryIsStoredAndReadBackByTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtokTorviLixService service = Robolectric.setupService(AtokTorviLixService.class);
        service.updateContentInfos(Collections.singletonList(
                new DicStateItem(new DicRecord(false, "kokugo", "国語辞典", "https://example.com/kokugo", "国語", 0))));
        TorviLixPreferences.getInstance(app).edit().setEnabled().commit();
        // Binds by component name, so a bind from the settings screen to this service class gets
        // the seeded instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AtokTorviLixService.class), service.onBind(null));

        ActivityController<TorviLixSettingsActivity> controller =
                Robolectric.buildActivity(TorviLixSettingsActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.dicsList);
        // Polls up to 100 times at 20 ms each, about two seconds, until the adapter holds two
        // rows. The row clicked below is at position 1, after the list's first row.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lays out the list's rows so that getChildAt can reach them.
        shadowOf(list).populateItems();
        TextView title = list.getChildAt(1).findViewById(R.id.genreTitle);
        assertEquals("国語辞典", title.getText().toString());

        shadowOf(list).performItemClick(1);
        // The activity leaves the resumed state before the fetch is awaited. The assertions then
        // read only the service's state.
        controller.pause();
        service.submitFetch(null).get();

        assertEquals(Collections.singletonList("kokugo"), service.getEnabledIds());
        assertTrue(((DicStateItem) service.getContentInfos().get("kokugo")).isEnabled());
    }
}
