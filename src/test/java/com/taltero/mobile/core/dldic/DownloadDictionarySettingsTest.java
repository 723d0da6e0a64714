/*
 * Tests the download dictionary screens. install registers a labelled service that answers the
 * IDicProvider action. The first test picks two such services on the list screen and checks the
 * stored order, then moves one up through the settings screen's context menu. The second test zips
 * an index.html, has the stub provider serve it, and checks that the details screen unpacks it
 * under files/.dldic_details and loads it into its WebView.
 */
package com.taltero.mobile.core.dldic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.dicprovider.DicProviderService;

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
        // The action is the IDicProvider class name, the same one installProvider uses.
        pm.addIntentFilterForService(new ComponentName(pkg, service), new IntentFilter(IDicProvider.class.getName()));
    }

    @Test
    public void pickedDictionariesAreKeptInOrderAndMoveUp() {
        install("com.example.a", "com.example.a.Places", "Places");
        install("com.example.b", "com.example.b.Food", "Food");
        DownloadDictionaryList list = Robolectric.buildActivity(DownloadDictionaryList.class).setup().get();
        ListView installed = list.findViewById(android.R.id.list);
        // Row 1 is clicked before row 0, and the stored order comes out Food then Places. So picks
        // are kept in click order, and row 1 is Food.
        installed.performItemClick(null, 1, 1);
        // A pick also opens the settings screen, and that intent is checked once here.
        assertEquals(DownloadDictionarySettings.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        installed.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("com.example.b.Food", "com.example.a.Places"), DownloadDictionaryService.loadSelectedDictionaries(app));

        DownloadDictionarySettings settings = Robolectric.buildActivity(DownloadDictionarySettings.class).setup().get();
        ListView selected = settings.findViewById(android.R.id.list);
        assertEquals("Food", selected.getAdapter().getItem(0));
        // A long click on row 1 (Places), then the context item with id 2, swaps the two entries,
        // as the order asserted next shows.
        selected.getOnItemLongClickListener().onItemLongClick(selected, null, 1, 1);
        settings.onContextItemSelected(new RoboMenuItem(2));
        assertEquals(Arrays.asList("com.example.a.Places", "com.example.b.Food"), DownloadDictionaryService.loadSelectedDictionaries(app));
        // The settings screen that is already open shows the new order in its adapter.
        assertEquals("Places", selected.getAdapter().getItem(0));
    }

    @Test
    public void detailsShowTheProvidersPage() throws Exception {
        File zip = new File(app.getCacheDir(), "details.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>Sample</html>".getBytes(StandardCharsets.UTF_8));
        }
        // The same zip is passed for both arguments of serve.
        DicProviderService.serve(zip, zip);
        ComponentName provider = DownloadDictionaryServiceTest.installProvider(app);

        // name_key carries the provider's class name.
        Intent intent = new Intent(app, DownloadDictionaryDetails.class).putExtra("name_key", provider.getClassName());
        DownloadDictionaryDetails details = Robolectric.buildActivity(DownloadDictionaryDetails.class, intent).setup().get();
        WebView page = details.findViewById(R.id.webview);
        File index = new File(app.getFilesDir(), ".dldic_details/index.html");
        // Up to 100 rounds of idle plus 50 ms, until the WebView has loaded a URL.
        for (int i = 0; i < 100 && shadowOf(page).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
        assertEquals("<html>Sample</html>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
    }
}
