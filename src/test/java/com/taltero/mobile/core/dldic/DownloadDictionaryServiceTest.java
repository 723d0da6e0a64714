/*
 * Tests the download dictionary service against a stub provider app. installProvider registers a
 * fake package, version 7, with a service whose intent filter matches the IDicProvider name, and
 * routes binding to the stub's binder in this process. provide writes the dictionary text, has the
 * stub serve it, selects the provider in the first download slot, creates
 * DownloadDictionaryService and waits for files/.dldic/index.xml. The tests check the copied file
 * and the index, and that a package-replaced broadcast selects nothing.
 */
package com.taltero.mobile.core.dldic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import stubs.dicprovider.DicProviderService;

@RunWith(RobolectricTestRunner.class)
public class DownloadDictionaryServiceTest {

    /** Installs an app whose DicProviderService answers the provider action (version 7), bound in-process. */
    static ComponentName installProvider(Application app) {
        String pkg = "com.example.addondic";
        ComponentName provider = new ComponentName(pkg, DicProviderService.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // versionCode 7 is the number later looked for, quoted, in index.xml.
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ServiceInfo service = new ServiceInfo();
        service.packageName = pkg;
        service.name = provider.getClassName();
        service.nonLocalizedLabel = "Sample dictionary";
        // The service shares the package's ApplicationInfo.
        service.applicationInfo = info.applicationInfo;
        pm.installPackage(info);
        pm.addOrUpdateService(service);
        // The filter's action is the IDicProvider class name, so a query for that action finds
        // this service.
        pm.addIntentFilterForService(provider, new IntentFilter(IDicProvider.class.getName()));
        // The stub service is created here and its onBind binder handed to the shadow, so binding
        // to the provider needs no other process.
        IBinder binder = Robolectric.buildService(DicProviderService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(provider, binder);
        return provider;
    }

    /** An installed add-on app serves a dictionary of this text; it is picked, and the service copies it to files/.dldic. */
    public static ComponentName provide(Application app, String text) throws Exception {
        File dic = new File(app.getCacheDir(), "provided.dic");
        Files.write(dic.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The second argument is null here. DownloadDictionarySettingsTest passes a zip in that
        // place for the details page.
        DicProviderService.serve(dic, null);

        ComponentName provider = installProvider(app);

        // The provider is stored in the first slot before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_dic_download_1), provider.getClassName()).commit();

        Robolectric.buildService(DownloadDictionaryService.class).create();
        File index = new File(app.getFilesDir(), ".dldic/index.xml");
        // Up to 100 rounds of idle plus 50 ms. The method returns even if the index never appears,
        // leaving the asserts to fail.
        for (int i = 0; i < 100 && !index.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return provider;
    }

    @Test
    public void providerDictionaryIsCopiedAndIndexed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName provider = provide(app, "dictionary body");
        // The copy is named after the provider's class name plus .aad.
        File copy = new File(app.getFilesDir(), ".dldic/" + provider.getClassName() + ".aad");
        File index = new File(app.getFilesDir(), ".dldic/index.xml");
        assertArrayEquals("dictionary body".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(copy.toPath()));
        String xml = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
        // xml doubles as the failure message. The quoted "7" is the versionCode set in
        // installProvider.
        assertTrue(xml, xml.contains(provider.getClassName() + ".aad") && xml.contains("\"7\""));
    }

    @Test
    public void updatingAnInstalledDictionaryAppKeepsItUnselected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName provider = installProvider(app);
        // The service is created before the broadcast is sent, so it exists to receive it.
        Robolectric.buildService(DownloadDictionaryService.class).create();
        Intent update = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + provider.getPackageName()));
        // EXTRA_REPLACING set to true marks an update of an app that is already installed.
        update.putExtra(Intent.EXTRA_REPLACING, true);
        app.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was selected before the update, and the update must not add anything.
        assertEquals(Collections.emptyList(), DownloadDictionaryService.loadSelectedDictionaries(app));
    }
}
