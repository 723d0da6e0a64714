/*
 * Shows a progress dialog that cannot be cancelled while a worker thread extracts the bundled zip
 * asset into the app's files directory and can rebuild the emoji cache. onCreate reads the intent
 * extras and creates the dialog. Each onResume starts an ExtractTask thread unless one is still
 * alive. That task checks free storage, counts entries to size the dialog, extracts them, and then
 * posts a UI-thread callback. The callback records the version code, finishes the activity, can
 * reopen the engine and can show guidance. A static state value guarded by stateLock is shared
 * with the launcher built by createLaunchTask, which only starts this activity while the state is
 * IDLE.
 */
package com.taltero.mobile.core.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.view.ContextThemeWrapper;

import config.dictionary.DictionaryConfig;
import config.dictionary.DictionaryConfigLoader;

import app.prefs.PrefReader;
import app.prefs.PrefWriter;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.apptheme.ThemedTranslucentActivity;
import com.taltero.mobile.core.mivitia.MiviTiaGuidanceDialogActivity;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.NotificationHelper;
import com.taltero.mobile.core.startpage.PassportCounterGuidanceDialog;
import com.taltero.mobile.core.startpage.SyncApGuidanceDialogActivity;
import com.welralin.atokmobile2.pv.service.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A dialog shown to extract application's resources expanded and used by ATOK engine.
 */
public class AtokDataExtractActivity extends ThemedTranslucentActivity {

    /**
     * Guards the static extractState, which is shared by every instance of this activity and by
     * the launch task's launch().
     */
    private static final Object stateLock = new Object();

    /** state of extraction */
    private static int extractState = 1;

    /**
     * Indicates whether the bundled data archive has to be extracted.
     */
    private boolean needExtractData;

    /**
     * 絵文字キャッシュ作り直しフラグ
     */
    private boolean needCreateEmojiCache;

    /**
     * Indicates whether this activity was opened from the input method.
     */
    private boolean openedFromIm;

    /**
     * Indicates whether showing the guidance dialogs is deterred
     */
    private boolean deterShowingSyncApGuidance;

    /**
     * Indicates whether the application's activity is resumed or not.
     */
    private boolean resumed;

    /**
     * Progress dialog shown during extracting application's resources.
     */
    private ProgressDialog progressDialog;

    /**
     * Extraction process is executed on worker thread, and a handler is needed to retrieve
     * the UI thread while executing a task on worker thread.
     */
    private Handler handler = new Handler();

    /**
     * Resource provider for extraction task.
     */
    private AssetManager assets;

    /**
     * Represents current progress.
     */
    private int progress = 0;

    /**
     * Thread running the current extraction task, if any.
     */
    private Thread extractThread;

    /**
     * Alias for this activity, used inside anonymous and inner classes where a Context is needed.
     */
    private AtokDataExtractActivity self = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // no title
        this.setTitle("");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.atok_data_extract);
        Intent intent = this.getIntent();
        // With no intent, every flag is false. With an intent, a missing extra gives false for all
        // flags except deterShowingSyncApGuidance, which defaults to true.
        this.openedFromIm = intent != null && intent.getBooleanExtra(
                "opened_from_im", false);
        this.deterShowingSyncApGuidance =
                intent != null && intent.getBooleanExtra(EXTRA_DETER_SHOWING_SYNC_AP_GUIDANCE, true);
        this.needExtractData = intent != null && intent
                .getBooleanExtra(EXTRA_NEED_EXTRACT_DATA, false);
        this.needCreateEmojiCache = intent != null && intent
                .getBooleanExtra(EXTRA_NEED_CREATE_EMOJI_CACHE, false);
        // Cached here so the worker thread can open the zip asset through this AssetManager.
        this.assets = this.getAssets();

        // Creates progressDialog through onCreateDialog before onResume runs, which calls show()
        // on it without a null check.
        this.showDialog(DIALOG_EXTRACT);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_EXTRACT) {
            // Ids other than DIALOG_EXTRACT get the default handling.
            return super.onCreateDialog(id);
        }

        this.progressDialog = new ProgressDialog(new ContextThemeWrapper(
                this, R.style.Theme_AlertDialog));
        // Not cancellable, so the user cannot dismiss it while files are being written.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMessage(this
                .getString(R.string.please_wait_init_atok_data));

        // Hide the progress number text.
        this.progressDialog.setProgressNumberFormat("");

        return this.progressDialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by the UI-thread callback in finishOnUi to decide whether to post a candidate view
        // refresh.
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        NotificationHelper.cancelNeedActionNotification(this);

        // A resume resets progress and starts a new ExtractTask unless an earlier one is still
        // running. Coming back after that task ended runs counting and extraction again.
        this.progressDialog.show();

        this.resumed = true;
        // start data extraction.
        if (this.extractThread == null || !this.extractThread.isAlive()) {
            // Progress starts again from zero for the new task; extractArchive also resets it
            // before writing.
            this.progress = 0;
            this.extractThread = new Thread(new ExtractTask());
            this.extractThread.start();
        }
    }

    /**
     * Runs on extractThread in this order: low-storage check, countEntries, extractArchive,
     * finishOnUi. UI work is only posted through the activity's handler, which belongs to the main
     * thread because the activity is created there.
     */
    class ExtractTask implements Runnable {

        /**
         * Holds the number of entries of extracted file.
         */
        int entryCount = 0;

        /**
         * Set when counting or extraction threw an exception.
         */
        boolean extractFailed = false;

        @Override
        public void run() {
            // When storage is low, the state returns to IDLE and the task ends before finishOnUi,
            // so this task does not finish the activity.
            if (LowStorageDialog.showIfLowSpace(
                AtokDataExtractActivity.this
                , AtokDataExtractActivity.this.handler)) {
                setState(IDLE);
                return;
            }

            // Any exception from either pass is persisted as pref_dic_extract_failed = true and
            // sets extractFailed. finishOnUi still runs afterwards and finishes the activity.
            try {
                // Count entries for progress dialog.
                this.countEntries();

                // Start extraction task.
                this.extractArchive();
            } catch (Exception e) {
                // Set application's state as idle.
                boolean err = true;
                extractFailed = true;
                PrefWriter.saveBoolean(self.getApplicationContext(),
                        R.string.pref_dic_extract_failed, err);
                setState(IDLE);
            }

            // finishOnUi only posts a runnable, so this catch does not see exceptions thrown later
            // inside that runnable on the UI thread.
            try {
                finishOnUi();
            } catch (Exception e) {
                LogHelper.logWarningTagged("atok", "BINGO:" + e.getMessage());
                setState(IDLE);
            }
        }

        /**
         * First pass over the zip, used only to count entries so the progress maximum matches the
         * number of increments in extractArchive. For example, 120 zip entries plus a needed emoji
         * cache gives a maximum of 121.
         */
        private void countEntries() throws IOException {
            setState(COUNTING_ENTRIES);
            this.entryCount = 0;

            if (needExtractData) {
                ZipInputStream zis;
                InputStream is = assets.open("atokdata.zip",
                        AssetManager.ACCESS_STREAMING);
                zis = new ZipInputStream(new BufferedInputStream(is));
                while (zis.getNextEntry() != null) {
                    this.entryCount++;
                    // closeEntry skips the entry's data, so counting does not copy anything.
                    zis.closeEntry();
                }

                zis.close();
                is.close();
            }

            // 絵文字キャッシュ作り直しカウント
            if (needCreateEmojiCache) {
                entryCount++;
            }

            // The dialog is touched only on the UI thread, so setMax is posted there.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    progressDialog.setMax(entryCount);
                }
            });
        }

        /**
         * Second pass: writes each entry under the files directory, then optionally rebuilds the
         * emoji cache. Each step advances progress by one.
         */
        private void extractArchive() throws Exception {
            setState(EXTRACTING_ARCHIVE);

            // Progress is an activity field. The posted runnables read it when they run, not when
            // they are posted, so the dialog can skip intermediate values.
            progress = 0;

            if (needExtractData) {
                ZipInputStream zis;
                InputStream is = null;
                is = assets.open("atokdata.zip", AssetManager.ACCESS_STREAMING);
                zis = new ZipInputStream(new BufferedInputStream(is));
                ZipEntry ze = null;

                // A buffer for reading data from zip archive.
                int len = 10 * 1024 * 1024;
                // One 10 MiB buffer is allocated per extraction and reused for every entry.
                byte[] buf = new byte[len];

                try {
                    while ((ze = zis.getNextEntry()) != null) {
                        String canonicalPath = new File(
                                AtokDataExtractActivity.this.getFilesDir()
                                        .toString()).getCanonicalPath();
                        File outputFile = new File(canonicalPath,
                                ze.getName());
                        String destFilePath = outputFile.getCanonicalPath();
                        // A name such as "../x" canonicalizes outside the files directory. This
                        // throws EntryOutsideTargetException, which run records as a failed
                        // extraction.
                        if (!destFilePath.startsWith(canonicalPath)) {
                            throw new EntryOutsideTargetException(
                                    "Entry is outside of the target dir: " + ze
                                            .getName());
                        }

                        File f = new File(destFilePath);
                        // An existing file at the destination is removed before the entry is
                        // written again.
                        if (f.exists()) {
                            // Delete file, and extract another file to the path.
                            f.delete();
                        }

                        if (!ze.isDirectory()) {
                            Arrays.fill(buf, (byte) 0);
                            FileOutputStream fos = new FileOutputStream(
                                    destFilePath, false);

                            try {
                                // Copies until read returns -1 at the end of the current entry.
                                // Parent directories must already exist, or FileOutputStream
                                // throws and run records a failure.
                                for (int n; (n = zis.read(buf, 0, len)) > -1; ) {
                                    fos.write(buf, 0, n);
                                }
                            } finally {
                                fos.close();
                            }
                        } else {
                            File mkdirs = new File(destFilePath);
                            // mkdir creates only the last path component, so directory entries
                            // rely on their parents appearing earlier in the archive.
                            mkdirs.mkdir();
                        }

                        zis.closeEntry();
                        // Counted for directories as well as files, matching the count from
                        // countEntries.
                        progress++;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.setProgress(progress);
                            }
                        });
                    }
                } finally {
                    // Closing the ZipInputStream also closes the asset stream it wraps.
                    zis.close();
                }
            }

            // create emoji cache
            if (needCreateEmojiCache) {
                final BaseAtokInputMethodService service = BaseAtokInputMethodService
                        .getInstance();
                // Without a running service, the cache step is skipped but progress still
                // advances, so the dialog still reaches its maximum.
                if (service != null) {
                    // After isSupported is called, isSupportedCached must report true, or the
                    // exception below marks the extraction as failed.
                    EmojiSupport.isSupported(service.getEmojiEnvironment()
                            .create(service), service.getEmojiSettings());
                    if (!EmojiSupport
                            .isSupportedCached(service.getEmojiEnvironment()
                                                       .create(service), service.getEmojiSettings())) {
                        throw new Exception("cannot create emoji cache");
                    }
                }

                progress++;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.setProgress(progress);
                    }
                });
            }
        }

        private void finishOnUi() {
            // The state stays PUBLISHING_RESOURCES until the posted runnable sets IDLE on the UI
            // thread.
            setState(PUBLISHING_RESOURCES);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (needExtractData && !extractFailed) {
                        // The version code is recorded only when the archive was extracted
                        // without failure. This is what makes needsVersionUpgrade return false
                        // afterwards.
                        updateVersionCode();
                    }
                    // IDLE is set before finish so a new launch task is no longer blocked.
                    setState(IDLE);
                    finish();

                    // The engine is reopened only when launched from the input method and a
                    // service instance exists.
                    if (openedFromIm) {
                        final BaseAtokInputMethodService service =
                                BaseAtokInputMethodService.getInstance();
                        if (service != null) {
                            // Reopen the engine with the extracted data.
                            final AtokEngine engine = AtokEngine.getInstance();
                            // Holding the engine lock across close and open keeps other code that
                            // takes this lock from using the engine in between.
                            synchronized (engine.getLock()) {
                                try {
                                    InputStream in = AtokDataExtractActivity.this.
                                            getResources()
                                            .openRawResource(R.raw.atokengine);
                                    DictionaryConfig config = DictionaryConfigLoader
                                            .load(in);
                                    in.close();
                                    engine.close();
                                    int ret = engine.open(self
                                            , config, AtokEngine.getCharsetType());
                                    // A return value of 0 is treated as failure: the flag is
                                    // persisted and the return leaves the whole runnable. The
                                    // candidate refresh and the guidance check below are then
                                    // skipped.
                                    if (ret == 0) {
                                        PrefWriter.saveBoolean(
                                                self,
                                                R.string.pref_engine_open_failed, true);
                                        return;
                                    }
                                    // Runs only after a successful open: saves learning data,
                                    // initializes the operator engine with the carrier code from
                                    // the input settings, then reloads the service's engine state.
                                    engine.saveLearning();
                                    int carrier = DeviceHelper.carrierCode(
                                            service.getInputSettings()
                                                    .getCarrier());
                                    engine.initOperatorEngine(carrier);
                                    service.reloadEngineState();
                                } catch (Exception e) {
                                    // Exceptions here are only logged. The refresh and guidance
                                    // steps still run.
                                    LogHelper.logWarningTagged("atok",
                                            "BINGO:"
                                                    + e.getMessage());
                                }

                                if (resumed) {
                                    // Posted, so the refresh runs after this runnable, which has
                                    // already called finish.
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            service.refreshCandidateView();
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // Reads the persisted flag, not extractFailed, so a true value written by any
                    // earlier run also suppresses guidance. This class never writes false.
                    if (!new PrefReader(
                            AtokDataExtractActivity.this.getApplicationContext())
                            .getBoolean(R.string.pref_dic_extract_failed, false)) {
                        // Guidance is shown only when it is not deterred and neither the sync
                        // guidance nor the passport counter guidance applies.
                        if (!deterShowingSyncApGuidance
                                && !SyncApGuidanceDialogActivity.shouldLaunchGuidance(
                                    AtokDataExtractActivity.this
                                            .getApplicationContext())
                                && !PassportCounterGuidanceDialog.shouldShowGuidance(
                                AtokDataExtractActivity.this
                                        .getApplicationContext(), null)) {
                            MiviTiaGuidanceDialogActivity.showGuidanceIfNeeded(
                                AtokDataExtractActivity.this
                                        .getApplicationContext(), true);
                        }
                    }
                }
            });

        }

    }

    /**
     * Updates version code of ATOK resources. If the archived resources are unexpanded
     * application's resources are expanded.
     */
    private void updateVersionCode() {
        // Stores the installed version code only when it is higher than the stored one, whose
        // default is -1. For example, stored 150 and installed 170 writes 170. If the package info
        // is missing, nothing is written.
        Context context = AtokDataExtractActivity.this.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(
                this.getString(R.string.prefname_eternal),
                Context.MODE_PRIVATE);
        String versionCodeKey = this
                .getString(R.string.pref_version_code_data_extract);
        int prevCode = sp.getInt(versionCodeKey, -1);
        if (prevCode < versionCode) {
            // commit writes synchronously on the UI thread, so the value is saved before finish
            // takes effect.
            sp.edit().putInt(versionCodeKey, versionCode).commit();
        }
    }

    /**
     * Retrieve the current state of extraction.
     * 
     * @return Current state of extraction.
     */
    private static int getState() {
        // Both getState and setState lock on stateLock, so the worker thread and the launch task
        // see each other's writes.
        synchronized (stateLock) {
            return extractState;
        }
    }

    /**
     * Set state of extracting.
     * 
     * @param state New state of extraction.
     */
    private static void setState(int state) {
        synchronized (stateLock) {
            extractState = state;
        }
    }

    /**
     * Returns true only when checking is requested, emoji is available, a service instance exists,
     * and the cached support check is false.
     */
    private static boolean needEmojiCacheRebuild(boolean checkEmojiCache) {
        // 絵文字が使用可能な場合のみキャッシュ作成
        if (checkEmojiCache && EmojiSupport.isAvailable()) {
            final BaseAtokInputMethodService service = BaseAtokInputMethodService
                    .getInstance();
            if (service != null) {
                // キャッシュが無ければ作り直し
                if (!EmojiSupport
                        .isSupportedCached(
                                service.getEmojiEnvironment().create(service), service.getEmojiSettings())) {
                    return true;
                }
            }
        }
        return false;
    }

    // データ展開または絵文字キャッシュ作成が必要かどうか
    public static boolean needsExtraction(Context context, boolean checkEmojiCache) {
        // True when any of the three conditions holds: the data file is missing, the version needs
        // an upgrade, or the emoji cache needs a rebuild.
        if (isDataMissing(context)
                || needsVersionUpgrade(context)
                || needEmojiCacheRebuild(checkEmojiCache)) {
            return true;
        }
        return false;
    }

    /**
     * True when the package info cannot be read. Otherwise true only when the stored code is below
     * both the installed code and 164. Stored -1 with installed 200 gives true. Stored 170 with
     * installed 200 gives false. Stored 150 with installed 150 gives false.
     */
    private static boolean needsVersionUpgrade(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(
                        context.getString(
                                R.string.prefname_eternal),
                        Context.MODE_PRIVATE);
        String versionCodeKey =
                context.getString(R.string.pref_version_code_data_extract);
        int prevCode = sp.getInt(versionCodeKey, -1);
        return prevCode < versionCode
                && prevCode < 164;
    }

    private static final String ATOK_DAR_FILE = "ATOK.DAR";

    public static boolean isDataMissing(
            Context context) {
        File f = context.getFilesDir();
        // This one file under the files directory is the only thing checked. Other extracted files
        // are not tested.
        f = new File(f.toString() + "/share/atok27/"
                + ATOK_DAR_FILE);
        if (!f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * dialog for showing the progress of extraction process of application's resources.
     */
    private static final int DIALOG_EXTRACT = 1;

    /**
     * States of extraction.
     */
    public static final int IDLE = 1;

    /**
     * The launch task sets LAUNCHING before the activity starts. ExtractTask then moves the state
     * through COUNTING_ENTRIES, EXTRACTING_ARCHIVE and PUBLISHING_RESOURCES, and back to IDLE,
     * which matches extractState's initial value.
     */
    public static final int LAUNCHING = 2;

    public static final int COUNTING_ENTRIES = 3;

    public static final int EXTRACTING_ARCHIVE = 4;

    public static final int PUBLISHING_RESOURCES = 5;

    /**
     * Keys for setting extra information on intent of this activity.
     */
    public static final String EXTRA_DETER_SHOWING_SYNC_AP_GUIDANCE =
            "deter_showing_syncap_guidance";

    /**
     * Read in onCreate into needExtractData; it gates both zip passes and the version code update.
     */
    public static final String EXTRA_NEED_EXTRACT_DATA = "extra_need_extract_data";

    /**
     * Read in onCreate into needCreateEmojiCache, which adds one step to the progress count.
     */
    public static final String EXTRA_NEED_CREATE_EMOJI_CACHE =
            "need_create_emoji_has_glyph_cache";

    /**
     * Create a task of attempting to start this activity to extract data.
     * 
     * @param context Application's context.
     * @param openedByIm Whether the request of this activity comes from the input method.
     * @param deterShowingSyncApGuidance Whether showing the guidance dialogs is deterred.
     * @return A task of attempting to start of this activity.
     */
    public static NotificationHelper.ActivityLauncher createLaunchTask(Context context
            , boolean openedByIm, boolean deterShowingSyncApGuidance) {

        // All extras are computed when the task is created, not when launch() later runs.
        Intent intent = new Intent(context.getApplicationContext()
                , AtokDataExtractActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("opened_from_im",
                openedByIm);
        intent.putExtra(EXTRA_DETER_SHOWING_SYNC_AP_GUIDANCE,
                deterShowingSyncApGuidance);
        // Extraction is requested when the data file is missing or needsVersionUpgrade is true.
        intent.putExtra(EXTRA_NEED_EXTRACT_DATA,
                isDataMissing(context) || needsVersionUpgrade(context));
        // openedByIm doubles as checkEmojiCache, so a cache rebuild is only requested for launches
        // from the input method.
        intent.putExtra(EXTRA_NEED_CREATE_EMOJI_CACHE,
                needEmojiCacheRebuild(openedByIm));
        intent.putExtra("extra_reason_required_activity",
                2);
        NotificationHelper.ActivityLauncher launchTask = new NotificationHelper.ActivityLauncher(context, intent) {

            @Override
            protected void launch() {
                // Launching is ignored while any extraction state other than IDLE is set. Setting
                // LAUNCHING before super.launch also ignores repeated launches until the task
                // returns to IDLE.
                if (AtokDataExtractActivity.getState() != IDLE) {
                    return;
                }
                AtokDataExtractActivity.setState(AtokDataExtractActivity.LAUNCHING);
                super.launch();
            }
        };

        return launchTask;
    }

    /**
     * Thrown when an entry of zip archive will be out of extraction directory.
     */
    public static class EntryOutsideTargetException extends Exception {

        EntryOutsideTargetException(String message) {
            super(message);
        }
    }
}
