/*
 * Shows the detail pages of one download dictionary. A worker thread loads the dictionary's info,
 * writes its bytes as a zip under the app files directory, extracts it and loads index.html into a
 * WebView. The activity and the worker share the progress dialog, a Handler created on the UI
 * thread, and the DicInfoLoader. Creating and cancelling the loader is guarded by LOCK, so
 * onDestroy can cancel a running load. When no index.html results, a toast is shown and the
 * activity finishes.
 */
package com.taltero.mobile.core.dldic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ダウンロード辞書の表示
 */
public final class DownloadDictionaryDetails extends ThemedActivity {
    /**
     * Guards the downloader field between the worker thread and onDestroy; it is static, so all
     * instances share it.
     */
    private static final Object LOCK = new Object();
    private ProgressDialog progressDialog;
    private Handler handler;
    private DownloadTask downloadTask;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // 辞書名を入れる
        final String dic_name = intent.getStringExtra("name_key");
        setContentView(R.layout.dldic_webview);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // The progress dialog can be cancelled; cancelling it finishes the activity, which reaches
        // onDestroy and cancels the load.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.dldic_details_progress), false, true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // Created on the UI thread in onCreate, so runnables the worker posts to it run on the UI
        // thread.
        handler = new Handler();
        downloadTask = new DownloadTask(this, dic_name);
        Thread thread = new Thread(downloadTask);
        thread.start();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        if (downloadTask != null) {
            // Taking LOCK keeps the cancellation from interleaving with the worker creating,
            // polling or reading the downloader.
            synchronized (LOCK) {
                if (downloadTask.downloader != null) {
                    downloadTask.downloader.cancel2();
                }
            }
            // This clears only the activity's reference; the running thread still holds the task.
            downloadTask = null;
        }
        super.onDestroy();
    }

    private class DownloadTask implements Runnable {
        private final Context context;
        private final String dictionaryName;
        private DicInfoLoader downloader;
        private Map dictionaryMap = null;
        private String detailsDir = null;
        private String zipPath = null;

        private DownloadTask(Context context, String dictionaryName) {
            this.context = context;
            this.dictionaryName = dictionaryName;
        }

        private void prepareDirectory() {
            // The directory name is fixed, so each run starts by deleting whatever a previous run
            // extracted there.
            detailsDir = context.getFilesDir().getAbsolutePath() + File.separator + ".dldic_details";
            File dir = new File(detailsDir);
            deleteRecursively(dir);
            dir.mkdir();
        }

        private void showDetails() {
            String indexPath = detailsDir + File.separator + "index.html";
            File indexFile = new File(indexPath);
            // index.html exists only if extraction produced it; any earlier failure ends in the
            // else branch.
            if (indexFile.exists()) {
                if (webView != null && handler != null) {
                    // Posted like the failure branch: a WebView may only be used on the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("file://" + indexPath);
                        }
                    });
                }
            } else {
                if (webView != null && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, getString(R.string.dldic_details_failed_message), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }


        /**
         * Creates missing ancestors first through recursion and then the directory itself; a null
         * or existing directory ends the recursion.
         */
        private void ensureDirectory(File dir) {
            if (dir == null || dir.exists()) return;
            if (dir.getAbsolutePath().contains(File.separator)) {
                ensureDirectory(dir.getParentFile());
            }
            dir.mkdir();
        }

        private void downloadDictionaryData() {
            // Holds the service's scan lock for the whole load, so this waits for, and excludes,
            // any other code that synchronizes on the same lock.
            synchronized (DownloadDictionaryService.scanLock) {
                HashSet set = new HashSet<String>();
                set.add(dictionaryName);
                int waitTime = 0;
                boolean timeout = false;
                synchronized (LOCK) {
                    downloader = new DicInfoLoader(context);
                    // Requests info for only this one dictionary name.
                    downloader.load(set);
                }
                while (true) {
                    synchronized (LOCK) {
                        if (downloader.isLoaded()) break;
                    }
                    // Polls every 100 ms up to 30000 ms, so at most 300 sleeps, before treating
                    // the load as timed out.
                    if (waitTime < 30000) {
                        try {
                            Thread.sleep(100);
                            waitTime += 100;
                        } catch (InterruptedException e) {
                            // On interrupt the load is cancelled and dictionaryMap stays null.
                            // writeZipFile then writes nothing, the unzip step fails to open the
                            // zip and logs it, and showDetails reports failure.
                            synchronized (LOCK) {
                                downloader.cancel2();
                            }
                            return;
                        }
                    } else {
                        timeout = true;
                        break;
                    }
                }
                synchronized (LOCK) {
                    if (timeout) {
                        downloader.cancel2();
                    } else {
                        // Fetched under LOCK, the same lock onDestroy takes to cancel.
                        dictionaryMap = downloader.getInfos();
                    }
                }
            }
        }

        private void unzipDetails() {
            ZipInputStream zis = null;
            OutputStream fos = null;
            try {
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    // Each entry name is resolved against the canonical target directory. A name
                    // such as ../x resolves outside it, fails the prefix test and ends extraction
                    // with a ZipSlipException, which is logged.
                    String canonicalPath = new File(detailsDir).getCanonicalPath();
                    String filePath = new File(canonicalPath, ze.getName()).getCanonicalPath();
                    if (!filePath.startsWith(canonicalPath)) {
                        throw new ZipSlipException("Entry is outside of the target dir: " + ze.getName());
                    }
                    if (ze.isDirectory()) {
                        ensureDirectory(new File(filePath));
                        continue;
                    }
                    // Entries may arrive without their own directory entries, so parent
                    // directories are created for every file.
                    ensureDirectory(new File(filePath).getParentFile());
                    fos = new BufferedOutputStream(new FileOutputStream(filePath));

                    int read;
                    // read() returns -1 at the end of the current entry rather than the whole
                    // archive, so this copies one file byte by byte.
                    while ((read = zis.read()) != -1) {
                        fos.write(read);
                    }
                    zis.closeEntry();
                    // Each stream is closed per entry; the finally block closes whichever stream
                    // fos last referred to if an exception interrupted the loop.
                    fos.close();
                }
            } catch (IOException e) {
                LogHelper.logWarningTagged(DownloadDictionaryDetails.this,
                        "unzip : " + e.getLocalizedMessage());
            } catch (ZipSlipException e) {
                LogHelper.logWarningTagged(DownloadDictionaryDetails.this,
                        "unzip : " + e.getLocalizedMessage());
            } finally {
                try {
                    if (zis != null)
                        zis.close();
                } catch (Exception e) {
                    // ignoring failure
                }
                try {
                    if (fos != null)
                        fos.close();
                } catch (Exception e) {
                    // ignoring failure
                }
            }
        }

        private void writeZipFile() {
            zipPath = detailsDir + File.separator + "details.zip";
            File zipFile = new File(zipPath);
            FileOutputStream fos = null;
            try {
                // A missing map or entry leaves no zip file; the unzip step then logs a failure,
                // and showDetails reports it.
                if (dictionaryMap == null) return;
                final DictionaryInfo info = (DictionaryInfo) dictionaryMap.get(dictionaryName);
                if (info == null) return;
                fos = new FileOutputStream(zipFile);
                fos.write(info.dictionaryBytes);
            } catch (IOException e) {
                LogHelper.logWarningTagged(DownloadDictionaryDetails.this,
                        "writeZipFile : " + e.getLocalizedMessage());
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    // ignoring failure
                }
            }
        }


        public void deleteRecursively(File file) {
            if (file.isDirectory()) {
                // Children are removed before their directory because delete() removes only empty
                // directories.
                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }

        @Override
        public void run() {
            // The steps run in sequence on the worker thread, and each later step tolerates an
            // earlier one having produced nothing.
            downloadDictionaryData();
            prepareDirectory();
            writeZipFile();
            unzipDetails();
            showDetails();
        }
    }

    /**
     * Lets the path check leave the entry loop through the same catch-and-log path that I/O errors
     * use.
     */
    private static class ZipSlipException extends Exception {
        ZipSlipException(String message) {
            super(message);
        }
    }
}
