/*
 * Background service that keeps private copies of the selected download dictionaries in line with
 * the installed dictionary packages. The selection lives in ten string preference slots, which the
 * static load and save helpers read and write for this service and for the list activity. Checks
 * start on creation, periodically, and on package or media broadcasts. checkDictionaries runs the
 * single DictionaryChecker on a worker thread and folds requests that arrive meanwhile into one
 * rerun through checkPending. A check scans the installed services for the selected names, then
 * writes or deletes .aad files under files/.dldic. It rewrites the index through DictionaryIndex
 * when entries change and sets an updated flag in the eternal preference file.
 */
package com.taltero.mobile.core.dldic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.AbstractKeyboardStub;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.welralin.atokmobile2.pv.service.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dicindex.DictionaryEntry;

public final class DownloadDictionaryService extends Service {

    /**
     * One preference key per selection slot; the array length, ten, is also the most dictionaries
     * that can be selected, as the list activity and handlePackageAdded enforce.
     */
    static final int[] dictionaryNameIds = new int[]{
        R.string.pref_dic_download_1, R.string.pref_dic_download_2, R.string.pref_dic_download_3, R.string.pref_dic_download_4, R.string.pref_dic_download_5,
        R.string.pref_dic_download_6, R.string.pref_dic_download_7, R.string.pref_dic_download_8, R.string.pref_dic_download_9, R.string.pref_dic_download_10
    };
    /**
     * Guards every access to the checker's DicInfoLoader, which the worker thread polls and
     * onDestroy cancels.
     */
    private static final Object catalogLock = new Object();
    /**
     * Held for a whole scan, so two scans never overlap.
     */
    static final Object scanLock = new Object();

    private final LocalBinder binder = new LocalBinder();
    private Handler handler;
    private Runnable periodicTask;
    /**
     * One checker instance is reused by every worker thread; each run reassigns its fields.
     */
    private DictionaryChecker checker;
    /**
     * Non-null while a check runs; it and checkPending are only read or written under the
     * service's monitor.
     */
    private Thread checkThread;
    /**
     * Set when a check is requested during a running one. The finishing thread clears it and
     * starts one more check, so any number of requests collapse into a single rerun.
     */
    private boolean checkPending = false;
    public class LocalBinder extends Binder {
        public DownloadDictionaryService getService() {
            return DownloadDictionaryService.this;
        }
    }

    private class DictionaryChecker implements Runnable {
        private final Context context;
        private List dictNames = null;
        /**
         * Map from dictionary name to DictionaryInfo; null when the last scan timed out or was
         * interrupted.
         */
        private Map scanResults = null;
        private List storedFiles = null;
        private List newFiles = null;
        private DicInfoLoader scanner;
        private String dirPath = null;
        private DictionaryChecker(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // The selection is re-read on every run, so names saved by the list activity take
            // effect at the next check.
            this.dictNames = DownloadDictionaryService.loadSelectedDictionaries(this.context);
            this.scanDictionaries();
            // Without scan results the sync is skipped, and a pending request stays set until
            // another check runs.
            if (this.scanResults == null) {
                LogHelper.logWarningTagged(DownloadDictionaryService.this, "scan time out");
                setCheckThread(DownloadDictionaryService.this, (Thread) null);
            } else {
                this.syncDictionaries();
                // checkThread is cleared before the pending flag is read. A request arriving after
                // this point finds no thread and starts one directly, so it cannot be lost.
                setCheckThread(DownloadDictionaryService.this, (Thread) null);
                if (isCheckPending(DownloadDictionaryService.this)) {
                    setCheckPending(DownloadDictionaryService.this, false);
                    DownloadDictionaryService.this.checkDictionaries();
                }
            }
        }

        private void scanDictionaries() {
            synchronized(scanLock) {
                this.scanResults = null;
                synchronized(getCatalogLock()) {
                    // A new loader is created per scan, limited to the selected names. Creating it
                    // under catalogLock means onDestroy sees either the previous loader or this
                    // one.
                    this.scanner = new DicInfoLoader(this.context);
                    this.scanner.load(new HashSet<String>(this.dictNames));
                }

                // Polls in 100 ms steps until the loader reports loaded, or until 300 sleeps
                // totalling 30000 ms have passed, which sets expire.
                int waitMilli = 0;
                boolean expire = false;

                // Polls the scan for at most 30 seconds
                while(true) {
                    synchronized(getCatalogLock()) {
                        if (this.scanner.isLoaded()) {
                            break;
                        }
                    }

                    if (waitMilli < 30000) {
                        try {
                            Thread.sleep(100L);
                            waitMilli += 100;
                        } catch (InterruptedException ignored) {
                            synchronized(getCatalogLock()) {
                                this.scanner.cancel2();
                            }
                            return;
                        }
                        continue;
                    }
                    expire = true;
                    break;
                }

                synchronized(getCatalogLock()) {
                    // A timed-out loader is cancelled and its partial results are discarded; only
                    // a finished load is kept.
                    if (expire) {
                        this.scanner.cancel2();
                    } else {
                        this.scanResults = this.scanner.getInfos();
                    }
                    return;
                }
            }
        }

        /**
         * For each selected name with a file: the file is deleted if the scan has no ready
         * payload, kept if the package version matches the index, or rewritten if the version
         * changed. A name without a file is written when a ready payload exists. dirty records any
         * file change. The index is written when its entries differ, and the updated flag is set
         * when either the index or a file changed.
         */
        private void syncDictionaries() {
            this.storedFiles = DictionaryIndex.readIndex(this.context);
            this.newFiles = new ArrayList<DictionaryEntry>();
            boolean dirty = false;
            this.ensureDirectory();

            for(String name : (List<String>) dictNames) {
                if (this.fileExists(name)) {
                    if (this.needsDownload(name)) {
                        this.deleteFileWithRetry(name);
                    } else {
                        // With an unchanged version, the entry carries over to the new index
                        // without touching the file or marking dirty.
                        if (!this.isVersionChanged(name)) {
                            this.newFiles.add(this.createFileInfo(name));
                            continue;
                        }
                        this.saveFileWithRetry(name);
                        this.newFiles.add(this.createFileInfo(name));
                    }
                    dirty = true;
                } else if (this.isReady(name)) {
                    this.saveFileWithRetry(name);
                    this.newFiles.add(this.createFileInfo(name));
                    dirty = true;
                }
            }

            if (this.deleteStaleFiles()) {
                dirty = true;
            }

            // For example, if nothing changed on disk but an entry vanished, the index is
            // rewritten and the flag is set. Equal entries with nothing dirty return without
            // setting the flag.
            if (!DictionaryIndex.sameEntries(this.storedFiles, this.newFiles)) {
                DictionaryIndex.writeIndex(this.context, this.newFiles);
            } else {
                if (!dirty) {
                    return;
                }
            }
            this.markUpdated();
        }

        /**
         * Writes the scanned payload in full to a .tmp file and then renames it onto the
         * destination; the rename result is returned. The finally block removes a leftover temp
         * file, which no longer exists after a successful rename.
         */
        private boolean writeFile(String dictName) {
            String dstPath = this.getFilePath(dictName);
            String tmpPath = dstPath + ".tmp";
            File dstFile = new File(dstPath);
            File tmpFile = new File(tmpPath);
            boolean res = false;
            FileOutputStream outStream = null;

            try {
                // Callers reach this only after isReady found a compressed entry for this name, so
                // dic is present.
                DictionaryInfo dic = (DictionaryInfo)this.scanResults.get(dictName);
                outStream = new FileOutputStream(tmpFile);
                outStream.write(dic.payloadBytes);
                res = tmpFile.renameTo(dstFile);
            } catch (IOException e) {
                LogHelper.logWarningTagged(DownloadDictionaryService.this, "innerCreate : " + e.getLocalizedMessage());
                res = false;
                return res;
            } finally {
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return res;
        }

        /**
         * Retries once after 100 ms, and the second result is ignored.
         */
        private void deleteFileWithRetry(String dictName) {
            if (!this.deleteFile(dictName)) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
                this.deleteFile(dictName);
            }
        }

        private boolean deleteFile(String dictName) {
            String path = this.getFilePath(dictName);
            File deleteFile = new File(path);
            if (deleteFile.exists()) {
                return deleteFile.delete();
            }
            return true;
        }

        private void saveFileWithRetry(String dictName) {
            if (!this.writeFile(dictName)) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
                this.writeFile(dictName);
            }
        }

        private void markUpdated() {
            // Mode 0 is Context.MODE_PRIVATE. This code only ever sets the flag to true, and
            // commit stores it synchronously.
            SharedPreferences.Editor editor = this.context.getApplicationContext().getSharedPreferences(this.context.getString(R.string.prefname_eternal), 0).edit();
            editor.putBoolean(this.context.getString(R.string.pref_dic_download_updated), true).commit();
        }

        private boolean fileExists(String dictName) {
            String path = this.getFilePath(dictName);
            File checkFile = new File(path);
            return checkFile.exists();
        }

        private boolean isReady(String dictName) {
            DictionaryInfo dic = (DictionaryInfo)this.scanResults.get(dictName);
            // A name missing from the scan results counts as not ready, and so does one whose
            // payload is not flagged as compressed.
            return dic != null ? dic.compressed : false;
        }

        private boolean needsDownload(String dictName) {
            return !this.isReady(dictName);
        }

        private boolean isVersionChanged(String dName) {
            DictionaryEntry storedFile = this.findStoredFile(dName);
            // A missing index entry counts as version 0, and getVersionCode gives 0 for a package
            // it cannot find, so the two missing cases compare as equal.
            long cv = (long)(storedFile != null ? storedFile.versionCode : 0);
            long av = (long)this.getVersionCode(dName);
            return cv != av;
        }

        private void ensureDirectory() {
            // Sets dirPath, which getFilePath and deleteStaleFiles depend on, so this runs first
            // in every sync.
            this.dirPath = this.context.getFilesDir().getAbsolutePath() + File.separator + ".dldic";
            File dir = new File(this.dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }

        private DictionaryEntry findStoredFile(String dictName) {
            String fileName = this.getFileName(dictName);
            Iterator sfi = this.storedFiles.iterator();
            while(true) {
                DictionaryEntry entry;
                do {
                    if (!sfi.hasNext()) {
                        return null;
                    }

                    entry = (DictionaryEntry)sfi.next();
                } while(!fileName.equals(entry.fileName));

                return entry;
            }
        }

        private DicServiceInfo findDictionaryInfo(String dictName) {
            // Queries the installed dictionary services on every call, so each getVersionCode and
            // createFileInfo pays for a fresh lookup.
            List infoList = DicInfoLoader.listDictionaryServices(this.context);
            Iterator infoIt = infoList.iterator();
            while(true) {
                DicServiceInfo dsi;
                do {
                    if (!infoIt.hasNext()) {
                        return null;
                    }
                    dsi = (DicServiceInfo)infoIt.next();
                } while(!dictName.equals(dsi.dictName));
                return dsi;
            }
        }

        private int getVersionCode(String dictName) {
            int fileVersionCode = 0;
            DicServiceInfo dsi = this.findDictionaryInfo(dictName);
            if (dsi != null) {
                String packageName = dsi.packageName;
                PackageManager pm = this.context.getPackageManager();
                try {
                    // The version is the installed package's versionCode; a package that has gone
                    // missing leaves 0.
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 4);
                    fileVersionCode = packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return fileVersionCode;
        }

        private String getFileName(String dictName) {
            // For example, the name "abc" maps to "abc.aad" under dirPath.
            String fileName = dictName + ".aad";
            return fileName;
        }

        private String getFilePath(String dictName) {
            return this.dirPath + File.separator + this.getFileName(dictName);
        }

        private DictionaryEntry createFileInfo(String dictName) {
            String fileName = this.getFileName(dictName);
            int versionCode = this.getVersionCode(dictName);
            return new DictionaryEntry(fileName, versionCode);
        }

        /**
         * Deletes every file in the directory except index.xml and .aad files whose base name is
         * still selected. For example, "old.aad" for a deselected dictionary or a leftover
         * "x.aad.tmp" is removed. Returns true if anything was deleted.
         */
        private boolean deleteStaleFiles() {
            boolean result = false;

            String path = this.dirPath;
            File dir = new File(path);
            File[] files = dir.listFiles();

            for (File file : files) {
                path = file.getName();
                if (!"index.xml".equals(path)) {
                    if (path.endsWith(".aad")) {
                        String dictName = path.substring(0, path.lastIndexOf(".aad"));
                        if (this.dictNames.contains(dictName)) {
                            continue;
                        }
                    }

                    file.delete();
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Reads the ten slots in order and skips empty values and repeats; for example, slots [a, "",
     * b, a] give [a, b].
     */
    static List loadSelectedDictionaries(Context context) {
        List dictNames = new ArrayList();
        Resources res = context.getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int[] ids = dictionaryNameIds;
        int count = ids.length;

        int index;
        for(index = 0; index < count; ++index) {
            int key = ids[index];
            String name = pref.getString(res.getString(key), "");
            if (name != null && !"".equals(name) && !dictNames.contains(name)) {
                dictNames.add(name);
            }
        }
        return dictNames;
    }

    static boolean saveSelectedDictionaries(Context context, List dictNames) {
        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean changed;
        // The comparison is order-sensitive, so [b, a] differs from a stored [a, b] and is
        // rewritten.
        if (loadSelectedDictionaries(context).equals(dictNames)) {
            changed = false;
        } else {
            // Names fill the first slots and the rest are cleared; for example, three names fill
            // slots one to three and set slots four to ten to "". Names past the tenth are not
            // stored.
            for(int i = 0; i < dictionaryNameIds.length; ++i) {
                String key = res.getString(dictionaryNameIds[i]);
                String value = "";
                if (i < dictNames.size()) {
                    value = (String)dictNames.get(i);
                }
                prefs.edit().putString(key, value).commit();
            }

            changed = true;
        }

        return changed;
    }

    @Override
    public IBinder onBind(Intent i) {
        LogHelper.logInfoTagged(this, "onBind");
        return this.binder;
    }

    @Override
    public void onCreate() {
        LogHelper.logInfoTagged(this, "onCreate");
        super.onCreate();
        // The receiver is registered before the first check is posted, and onDestroy unregisters
        // it.
        this.registerPackageReceiver();
        this.handler = new Handler();
        // Re-checks the dictionaries every 30 minutes
        this.periodicTask = new Runnable() {
            @Override
            public void run() {
                DownloadDictionaryService.getScanState();
                DownloadDictionaryService.this.checkDictionaries();
                // Reposts itself after every run until onDestroy removes it from the handler.
                DownloadDictionaryService.getHandler(DownloadDictionaryService.this).postDelayed(this, 1800000L);
            }
        };
        this.checker = new DictionaryChecker(this);
        // A zero delay runs the first check on the handler right after onCreate returns.
        this.handler.postDelayed(this.periodicTask, 0L);
    }

    @Override
    public void onDestroy() {
        LogHelper.logInfoTagged(this, "onDestroy");
        super.onDestroy();
        this.unregisterReceiver(this.packageReceiver);
        this.handler.removeCallbacks(this.periodicTask);
        // Cancels the loader of a scan in progress under catalogLock, the same lock the worker
        // holds while touching it, then drops the checker.
        if (this.checker != null) {
            synchronized(catalogLock) {
                DicInfoLoader scanner = this.checker.scanner;
                if (scanner != null) {
                    scanner.cancel2();
                }
            }

            this.checker = null;
        }
    }

    /**
     * Synchronized on the service, the same monitor the static helpers use for checkThread and
     * checkPending. It starts a worker when none is running and otherwise only marks a rerun.
     */
    public synchronized void checkDictionaries() {
        LogHelper.logInfoTagged(this, "checkDictionaries");
        if (this.checkThread == null) {
            this.checkThread = new Thread(this.checker);
            this.checkThread.start();
        } else {
            this.checkPending = true;
        }
    }

    private void registerPackageReceiver() {
        // Both data schemes apply to the whole filter: package add and remove broadcasts carry
        // package: URIs, and the media broadcasts carry file: URIs.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        // From API 33 on, the receiver is registered as not exported.
        if (SystemUtils.isAtLeastApi33()) {
            registerReceiver(this.packageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.packageReceiver, filter);
        }
    }

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.logInfoTagged(DownloadDictionaryService.this, "onReceive : " + intent.getAction().toString());
            // Only a fresh install goes through handlePackageAdded. Removals, updates flagged with
            // EXTRA_REPLACING, and media events trigger a plain check.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                handlePackageAdded(context, intent);
            } else {
                DownloadDictionaryService.this.checkDictionaries();
            }
        }
    };

    /**
     * Collects the dictionary names of the services from the added package and appends new ones to
     * the selection. The selection is saved only if it then fits the ten slots; for example, 9
     * selected plus 2 new gives 11, and nothing is saved. A check runs whenever the package
     * provided at least one dictionary.
     */
    private void handlePackageAdded(Context context, Intent intent) {
        Uri data = intent.getData();
        // For a package: URI, the scheme-specific part is the package name.
        String packageName = data.getSchemeSpecificPart();
        List infoList = DicInfoLoader.listDictionaryServices(context);
        List addNames = new ArrayList();
        Iterator infoIt = infoList.iterator();

        while(true) {
            DicServiceInfo info;
            do {
                if (!infoIt.hasNext()) {
                    if (addNames.size() == 0) {
                        return;
                    }

                    List dicNames = loadSelectedDictionaries(context);
                    infoIt = addNames.iterator();

                    while(infoIt.hasNext()) {
                        String dictName = (String)infoIt.next();
                        if (!dicNames.contains(dictName)) {
                            dicNames.add(dictName);
                        }
                    }

                    if (dicNames.size() <= dictionaryNameIds.length) {
                        saveSelectedDictionaries(context, dicNames);
                    }

                    this.checkDictionaries();
                    return;
                }

                info = (DicServiceInfo)infoIt.next();
            } while(!info.packageName.equals(packageName));

            addNames.add(info.dictName);
        }
    }

    static AbstractKeyboardStub getScanState() {
        return null;
    }

    static Object getCatalogLock() {
        return catalogLock;
    }
    static Handler getHandler(DownloadDictionaryService service) {
        return service.handler;
    }

    static void handlePackageChange(DownloadDictionaryService service, Context context, Intent intent) {
        service.handlePackageAdded(context, intent);
    }

    /**
     * Locks the service instance, the same monitor as the synchronized checkDictionaries, so the
     * worker's updates and new requests are serialized.
     */
    static void setCheckThread(DownloadDictionaryService service, Thread thread) {
        synchronized(service) {
            service.checkThread = thread;
        }
    }

    static boolean isCheckPending(DownloadDictionaryService service) {
        synchronized(service) {
            return service.checkPending;
        }
    }

    static void setCheckPending(DownloadDictionaryService service, boolean pending) {
        synchronized(service) {
            service.checkPending = pending;
        }
    }
}
