package com.taltero.mobile.core.dldic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadDictionarySettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** An installed app whose service answers the provider action. */
    private void install(String pkg, String service, String label) {
        ServiceInfo info = new ServiceInfo();
        info.packageName = pkg;
        info.name = service;
        info.nonLocalizedLabel = label;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addOrUpdateService(info);
        pm.addIntentFilterForService(new ComponentName(pkg, service), new IntentFilter(IDicProvider.class.getName()));
    }

    @Test
    public void pickedDictionariesAreKeptInOrderAndMoveUp() {
        install("com.example.a", "com.example.a.Places", "Places");
        install("com.example.b", "com.example.b.Food", "Food");
        DownloadDictionaryList list = Robolectric.buildActivity(DownloadDictionaryList.class).setup().get();
        ListView installed = list.findViewById(android.R.id.list);
        installed.performItemClick(null, 1, 1);
        assertEquals(DownloadDictionarySettings.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        installed.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("com.example.b.Food", "com.example.a.Places"), DownloadDictionaryService.loadSelectedDictionaries(app));

        DownloadDictionarySettings settings = Robolectric.buildActivity(DownloadDictionarySettings.class).setup().get();
        ListView selected = settings.findViewById(android.R.id.list);
        assertEquals("Food", selected.getAdapter().getItem(0));
        selected.getOnItemLongClickListener().onItemLongClick(selected, null, 1, 1);
        settings.onContextItemSelected(new RoboMenuItem(2));
        assertEquals(Arrays.asList("com.example.a.Places", "com.example.b.Food"), DownloadDictionaryService.loadSelectedDictionaries(app));
        assertEquals("Places", selected.getAdapter().getItem(0));
    }
}
