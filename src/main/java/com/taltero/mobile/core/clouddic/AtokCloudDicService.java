/*
 * Runs a bound Android service that keeps a cloud dictionary and a second "nantoka" dictionary
 * synchronized with a server and answers search requests from the bound client. Four receive kinds
 * (content, genre icons, update info, control info) run on their own timers: scheduleReceive
 * stores an absolute due time in CloudDicPreferences and posts a delayed message, ServiceHandler
 * turns that message into a tryReceive call, and the matching task runs on the single-thread pool
 * and then posts KIND_SCHEDULE so the next delay is computed. Tasks, searches and the handler
 * share the volatile receiving flags, the genre map and genre order, and the two executors.
 * onCreate must run first, because it creates the handler, the clients and the pools that every
 * other method uses.
 */
package com.taltero.mobile.core.clouddic;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import callback.HandlerCallback;
import cloud.garrobex.CloudUtils;
import cloud.garrobex.DictionaryEntry;
import cloud.garrobex.ShareSettings;
import quatetix.CloudDicDatabase;
import quatetix.CloudDicPreferences;
import quatetix.CloudDicSync;
import quatetix.SyncBatch;
import quatetix.SyncJob;
import quatetix.SyncResponse;
import quatetix.SyncRetry;
import quatetix.FeedItem;
import app.cloud.dic.CloudDicClient;
import app.cloud.dic.CloudErrors;
import app.cloud.dic.ResultCode;
import app.cloud.dic.SearchResult;
import nantokaagent.NantokaDicClient;
import app.net.ApiResult;
import app.net.ProxyUtils;
import app.net.NetworkUtils;

import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.nantokadic.NantokaDicPreferences;
import com.welralin.atokmobile2.pv.service.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Bound clients get this instance through LocalBinder and call its public methods directly;
 * scheduled work is driven by ServiceHandler messages whose what value is one of the KIND
 * constants.
 */
public final class AtokCloudDicService extends Service
{
    /**
     * Every client receives the same LocalBinder, which onCreate creates before the framework
     * binds.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Builds the binder, the pools and both dictionary clients, then starts the four receive
     * timers when either dictionary is enabled in preferences.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        binder = new LocalBinder();

        cachedPool = Executors.newCachedThreadPool();
        singlePool = Executors.newSingleThreadExecutor();

        // The same beta key goes into both settings objects, so the service host and the web
        // dictionary host are contacted with matching parameters.
        String beta = CloudUtils.getBetaKey(this);

        ShareSettings dic = new ShareSettings(CloudUtils.getServiceHost(this),
                "", "YOUR_APP_ID", -1, true, true, beta);
        ShareSettings webdic = new ShareSettings(CloudUtils.getWebdicHost(this),
                "", "YOUR_APP_ID", -1, true, true, beta);

        // Both clients are built from the same pair of settings; which client a task uses depends
        // on cloudEnabled and nantokEnabled at the time the task runs.
        dictAgent = new CloudDicClient(dic, webdic);
        nantokAgent = new NantokaDicClient(dic, webdic);

        handler = new ServiceHandler();

        CloudDicPreferences cloudPrefs = CloudDicPreferences.create(this);
        cloudEnabled = cloudPrefs.isEnabled();

        if (cloudEnabled) {
            String key = getString(R.string.pref_clouddic_noticed);

            // If the noticed key is missing from the default shared preferences, it is written
            // now. setCloudEnabled consults isNoticed later to decide whether to start its one-off
            // status thread.
            if (!PreferenceManager.getDefaultSharedPreferences(this).contains(key)) {
                cloudPrefs.edit().setNoticed()
                        .apply();
            }
        }

        NantokaDicPreferences nantokaPrefs = NantokaDicPreferences.getInstance(this);
        nantokEnabled = nantokaPrefs.isEnabled();

        if (nantokEnabled) {
            String key = getString(R.string.pref_nantokadic_noticed);

            if (!PreferenceManager.getDefaultSharedPreferences(this).contains(key)) {
                // commit writes synchronously on the calling thread, while the cloud branch above
                // uses the asynchronous apply.
                nantokaPrefs.edit().setNoticed()
                        .commit();
            }
        }

        // The enabled state is read again from preferences, not from the fields. loadGenres fills
        // the genre cache so that the first search does not have to build it.
        if (cloudPrefs.isEnabled() || nantokaPrefs.isEnabled()) {
            scheduleAll();

            loadGenres();
        }
    }

    /**
     * The genre order is saved before the pools stop. Pending messages are removed so that no
     * delayed receive fires after destruction.
     */
    @Override
    public void onDestroy()
    {
        saveGenreOrder();

        super.onDestroy();

        handler.removeAllMessages();

        // shutdownNow interrupts running tasks. Only the cached pool is awaited, for up to 5000
        // ms; an interruption during that wait is ignored.
        cachedPool.shutdownNow();
        singlePool.shutdownNow();

        try {
            if (!cachedPool.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                LogHelper.logWarningTagged(this, "Thread termination was timeout.");
            }
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Recreates any pool that has been shut down, which happens in onDestroy and when
     * ReceiveAllTask cancels its remaining stages. Every entry point that submits work calls it
     * first. It also registers the license checker on each call.
     */
    private void ensureExecutors()
    {
        if ((cachedPool == null) || cachedPool.isShutdown()) {
            cachedPool = Executors.newCachedThreadPool();
        }

        if ((singlePool == null) || singlePool.isShutdown()) {
            singlePool = Executors.newSingleThreadExecutor();
        }

        CloudLicenseChecker credentials = CloudLicenseChecker.getInstance(this);

        credentials.register(this);
    }

    /**
     * Returns false when no LicenseManager instance is available; otherwise returns the result of
     * checkValidity(false).
     */
    private boolean isLmaEnabled()
    {
        LicenseManager lm = LicenseManager.getInstance(getApplicationContext());

        if (lm != null) {
            return lm.checkValidity(false);
        }

        return false;
    }

    /**
     * Schedules each of the four kinds on its own. A kind whose receive is already running is
     * skipped by scheduleReceive.
     */
    public void scheduleAll()
    {
        scheduleReceive(KIND_CONTENT);
        scheduleReceive(KIND_GENRE);
        scheduleReceive(KIND_UPDATE);
        scheduleReceive(KIND_CONTROL);
    }

    /**
     * Keeps at most one pending message per kind, because the old one is removed first. The value
     * read into interval is an absolute time compared with the clock. Example: a stored value of
     * now + 90000 gives a 90000 ms delay, and a past value is clamped to 0, so the receive fires
     * at once. A set retry flag or a value of 0 or less starts the one-hour fallback.
     */
    public void scheduleReceive(int kind)
    {
        ensureExecutors();

        // The pending message is removed before the early returns, so a kind that is currently
        // receiving or disabled loses its queued timer. The finishing task re-arms it through
        // KIND_SCHEDULE.
        handler.removeMessages(kind);

        switch (kind) {
            case KIND_CONTENT:
                if (contentReceiving) {
                    return;
                }
                break;

            case KIND_GENRE:
                if (genreReceiving) {
                    return;
                }
                break;

            case KIND_UPDATE:
                if (updateReceiving) {
                    return;
                }
                break;

            case KIND_CONTROL:
                if (controlReceiving) {
                    return;
                }
                break;

            default:
                break;
        }

        CloudDicPreferences cloudPrefs = CloudDicPreferences.create(this);
        NantokaDicPreferences nantokaPrefs = NantokaDicPreferences.getInstance(this);

        // With both dictionaries disabled, the timer chain for this kind stops here.
        if (!cloudPrefs.isEnabled() && !nantokaPrefs.isEnabled()) {
            return;
        }

        long interval = 0;
        boolean failed = false;

        switch (kind) {
            case KIND_CONTENT:
                interval = cloudPrefs.getAutoInterval();
                failed = cloudPrefs.isRetryRequested();
                break;

            case KIND_GENRE:
                interval = cloudPrefs.getImageAutoInterval();
                failed = cloudPrefs.isImageRetryRequested();
                break;

            case KIND_UPDATE:
                interval = cloudPrefs.getUpdateAutoInterval();
                failed = cloudPrefs.isUpdateRetryRequested();
                break;

            case KIND_CONTROL:
                interval = cloudPrefs.getControlAutoInterval();
                failed = cloudPrefs.isControlRetryRequested();
                break;

            default:
                break;
        }

        long timeout;

        if (failed || (interval <= 0)) {
            // The fallback due time is now plus 3,600,000 ms. It is stored and the retry flag is
            // cleared in one edit, so a failure causes one hourly retry and not a loop.
            interval = 60 * 60 * 1000 + System.currentTimeMillis();

            switch (kind) {
                case KIND_CONTENT:
                    cloudPrefs.edit().setAutoInterval(interval)
                            .setRetryRequested(false)
                            .apply();
                    break;

                case KIND_GENRE:
                    cloudPrefs.edit().setImageAutoInterval(interval)
                            .setImageRetryRequested(false)
                            .apply();
                    break;

                case KIND_UPDATE:
                    cloudPrefs.edit().setUpdateAutoInterval(interval)
                            .setUpdateRetryRequested(false)
                            .apply();
                    break;

                case KIND_CONTROL:
                    cloudPrefs.edit().setControlAutoInterval(interval)
                            .setControlRetryRequested(false)
                            .apply();
                    break;

                default:
                    break;
            }

            // An unknown kind also gets this one-hour delay, but no preference is written for it.
            timeout = 60 * 60 * 1000;   //1 hour
        }
        else {
            timeout = interval - System.currentTimeMillis();
        }

        if (timeout < 0) {
            timeout = 0;
        }

        LogHelper.logInfoTagged("CloudDic", "auto receive:" + kind + " expire:" + timeout);

        // The message's what is the kind itself; ServiceHandler sends it to the matching
        // tryReceive method.
        Message message = Message.obtain(handler, kind);
        handler.sendMessageDelayed(message, timeout);
    }

    /**
     * Returns the license validity. For an automatic receive that fails the check, the retry flag
     * is set and the kind is rescheduled; scheduleReceive then sees the flag and picks the
     * one-hour fallback.
     */
    final boolean tryReceive(boolean auto, int kind)
    {
        ensureExecutors();

        boolean ret = isLmaEnabled();

        if (!ret && auto) {
            updateReceiveState(kind, true);

            scheduleReceive(kind);
        }

        return ret;
    }

    /**
     * Covers only the content kind.
     */
    final boolean receiveNow(boolean auto)
    {
        return tryReceive(auto, KIND_CONTENT);
    }

    /**
     * Turns off the cloud dictionary with notice set, which also clears the genre caches, and
     * removes every pending handler message so no scheduled receive fires. The nantoka dictionary
     * stays on; callers that need both off also call setNantokEnabled. With clear set, the
     * database is wiped. If no editor can be opened, the database is left unchanged.
     */
    public void disable(boolean clear)
    {
        setCloudEnabled(false, true);

        handler.removeAllMessages();

        if (clear) {
            CloudDicDatabase.DatabaseEditor editor = CloudDicDatabase.getInstance(this).beginEdit();

            if (editor == null) {
                LogHelper.logWarningTagged("CloudDic", "CloudDicService#disable(boolean) was failed.");

                return;
            }

            try {
                editor.clear().commit();
            }
            finally {
                editor.close();
            }
        }
    }

    public boolean isFullSearch()
    {
        return fullSearch;
    }

    /**
     * Holds the value loaded from getAutoSearchThreshold in loadSettings. It is 4 until
     * loadSettings runs.
     */
    public int getSortMode()
    {
        return sortMode;
    }

    /**
     * Holds the delay from the last successful control-info receive, or 500 before one succeeds.
     */
    public long getAutoDelay()
    {

        return autoDelay;
    }

    /**
     * Reads the in-memory flags, which setCloudEnabled and setNantokEnabled keep in step with
     * preferences.
     */
    public boolean isEnabled()
    {
        return ( cloudEnabled || nantokEnabled );
    }

    /**
     * Disabling writes preferences and empties the genre map and order, so the next loadGenres
     * call reloads them from storage. Enabling starts a one-off thread that calls getWebDicStatus
     * when notice is set or the notice has not been recorded yet, then records it. The status
     * result is not used here. The field is updated last, after preferences.
     */
    public void setCloudEnabled(boolean enabled, boolean notice)
    {
        if (!enabled) {
            CloudDicPreferences.create(this).edit().disable(notice)
                    .apply();

            genreOrder.clear();
            genres.clear();
        }
        else {
            CloudDicPreferences cloudPrefs = CloudDicPreferences.create(this);

            cloudPrefs.edit().enable()
                    .apply();

            if (notice || !cloudPrefs.isNoticed()) {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dictAgent.getWebDicStatus();
                    }
                }).start();

                cloudPrefs.edit().setNoticed()
                    .apply();
            }
        }

        cloudEnabled = enabled;
    }

    /**
     * Mirrors setCloudEnabled for the nantoka dictionary but uses synchronous commit. Clearing
     * prefixes makes findPrefix return null until loadPrefixes runs again.
     */
    public void setNantokEnabled(boolean enabled, boolean notice)
    {
        if (!enabled) {
            NantokaDicPreferences.getInstance(this).edit().disableNantoka()
                    .commit();

            prefixes = null;
        }
        else {
            NantokaDicPreferences nantokaPrefs = NantokaDicPreferences.getInstance(this);

            nantokaPrefs.edit().enableNantoka()
                    .commit();

            if (notice || !nantokaPrefs.isNoticed()) {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        nantokAgent.getWebDicState();
                    }
                }).start();

                nantokaPrefs.edit().setNoticed()
                        .commit();
            }
        }

        nantokEnabled = enabled;
    }

    /**
     * version is sent with every search request. fullSearch selects the precision value in search.
     * sortMode is only returned by getSortMode.
     */
    public void loadSettings()
    {
        CloudDicPreferences prefs = CloudDicPreferences.create(this);

        version = prefs.getState();
        this.fullSearch = prefs.isAutoSearchEnabled();
        this.sortMode = prefs.getAutoSearchThreshold();
    }

    public boolean isReceivingContent()
    {
        return contentReceiving;
    }

    /**
     * Prefixes are kept only when the license checker reports a license and the nantoka dictionary
     * is enabled; otherwise the list is set to null.
     */
    public void loadPrefixes()
    {
        NantokaDicPreferences nantokPrefs = NantokaDicPreferences.getInstance(this);

        if (CloudLicenseChecker.getInstance(this).isLicensed() && nantokPrefs.isEnabled()) {
            this.prefixes = nantokPrefs.loadPrefixes();
        }
        else {
            this.prefixes = null;
        }
    }

    /**
     * Returns the leading part of text that matches the first listed prefix, or null. The text is
     * compared in full-width form, and the match needs at least two characters after the prefix.
     * Example: with a 3-character prefix, a 4-character text fails because 4 < 5, while a
     * 5-character text returns text.substring(0, n), where n is countVoicedKana(prefix). The first
     * match in list order decides the result.
     */
    public String findPrefix(String text)
    {
        if (!nantokEnabled) {
            return null;
        }

        // loadGenres may reload prefixes, so a list that is null at this point gets one reload
        // attempt before the null check.
        loadGenres();

        if (prefixes == null) {
            return null;
        }

        String fvoc = StringUtils.toFullWidth(text);

        for (String prefix : (ArrayList<String>)prefixes) {
            if (fvoc.startsWith(prefix)) {
                int nprefix = StringUtils.countVoicedKana(prefix);

                if (fvoc.length() < prefix.length() + 2) {
                    return null;
                }

                return text.substring(0, nprefix);
            }
        }

        return null;
    }

    /**
     * Reloads from local storage only when the map or the order is empty, and only uses the batch
     * when it reports needsSync. New collections are built and then assigned, so readers never see
     * a half-filled map. Null items are skipped. A repeated id leaves one map entry (the last) but
     * appears twice in the order. Settings and prefixes are loaded if they have not been loaded
     * yet.
     */
    private void loadGenres()
    {
        if (genres.isEmpty() || genreOrder.isEmpty()) {
            SyncBatch jbatch = CloudDicSync.load(this);

            if (jbatch.needsSync()) {
                HashMap<String, DictionaryEntry> jgenres = new HashMap<>();
                ArrayList<String> jorder = new ArrayList<>();

                for (DictionaryEntry elem : (List<DictionaryEntry>)jbatch.getItems()) {
                    if (elem != null) {
                        jgenres.put(elem.getId(), elem);
                        jorder.add(elem.getId());
                    }
                }

                genres = new HashMap<>(jgenres);
                genreOrder = new ArrayList<>(jorder);
            }
        }

        // version is empty until loadSettings first runs, so the first call loads the search
        // settings.
        if (TextUtils.isEmpty(version)) {
            loadSettings();
        }

        if (prefixes == null) {
            loadPrefixes();
        }
    }

    /**
     * When both dictionaries are disabled, the current map is returned without reloading; it may
     * be empty if setCloudEnabled(false) cleared it.
     */
    public HashMap getGenres()
    {
        if (!cloudEnabled && !nantokEnabled) {
            return genres;
        }

        loadGenres();

        return genres;
    }

    /**
     * The icon map is built once, following genreOrder, from the density-specific files. After
     * that it changes only when ContentInfoSaveTask rebuilds it after a content receive.
     */
    public HashMap getGenreIconMap()
    {
        if (genreIcons.isEmpty()) {
            for (String id : (ArrayList<String>)genreOrder) {
                Drawable icon = Drawable.createFromPath(getGenreIconPath(id, false));

                ((HashMap<String, Drawable>)genreIcons).put(id, icon);
            }
        }

        return genreIcons;
    }

    /**
     * Returns null while content is being received. Otherwise the load runs on the cached pool and
     * the resulting batch is also posted to the listener.
     */
    public Future loadGenresAsync(ReceiveCallback listener)
    {
        ensureExecutors();

        if (contentReceiving) {
            return null;
        }

        return cachedPool.submit(new GenreLoadTask(listener));
    }

    /**
     * getWord indexes into this list; a later call replaces it.
     */
    public void setWordsResult(SearchResult result)
    {
        words = result.entries;
    }

    /**
     * Returns the entry at position, or null when the list is unset or too short. With jofinish
     * set, each learnable category of the entry that is not pinned to the top or bottom is moved
     * in front of the first genre not pinned to the top. Categories are walked from last to first,
     * so the entry's first category ends up frontmost. Example: categories [A,B] and order
     * [T,X,A,B] with T on top: B gives [T,B,X,A], then A gives [T,A,B,X].
     */
    public app.cloud.dic.DictionaryEntry getWord(int position, boolean jofinish)
    {
        if ((words != null) && (words.size() > position)) {
            app.cloud.dic.DictionaryEntry jcand = (app.cloud.dic.DictionaryEntry)words.get(position);

            LogHelper.logDebugTagged("CloudDic", "get word : " + ((jcand != null) ? jcand.getHyoki() : null));

            if (jcand != null && jofinish) {
                List jcats = jcand.getCategories();

                ListIterator iter = jcats.listIterator(jcats.size());

                while (iter.hasPrevious()) {
                    String jcatid = (String)iter.previous();
                    DictionaryEntry join = (DictionaryEntry)genres.get(jcatid);

                    if ((join != null) && join.isLearnable() &&
                            (join.getPosition() != DictionaryEntry.POSITION_BOTTOM) &&
                            (join.getPosition() != DictionaryEntry.POSITION_TOP)) {
                        for (int i = 0; i < genreOrder.size(); i++) {
                            String jid = (String)genreOrder.get(i);

                            if (((DictionaryEntry)genres.get(jid)).getPosition() != DictionaryEntry.POSITION_TOP) {
                                // A new list is built and then assigned, so code iterating the
                                // previous order is not disturbed. saveGenreOrder later persists
                                // the result as priorities.
                                ArrayList jorder = new ArrayList(genreOrder);

                                jorder.remove(jcatid);
                                jorder.add(i, jcatid);
                                genreOrder = jorder;

                                break;
                            }
                        }
                    }
                }
            }

            return jcand;
        }

        return null;
    }

    /**
     * Rejects the request with error code 6 while any receive runs or no genres are loaded.
     * Prediction uses type 2 with the nantoka client and the prefix removed when findPrefix
     * matches, and type 0 otherwise. Conversion uses type 1. Precision is 2 or 4 for prediction
     * and 3 or 5 for conversion, chosen by fullSearch. At most 100 results are requested with the
     * current genre order and version.
     */
    public ApiResult search(boolean predict, String vocabulary)
    {
        LogHelper.logDebugTagged("CloudDic", "search start:" + vocabulary);

        if (contentReceiving || controlReceiving || genreReceiving || updateReceiving) {
            String message = CloudErrors.errorMessage(this, 6);

            return new ApiResult(message, null);
        }

        loadGenres();

        if (genreOrder.size() <= 0) {
            String message = CloudErrors.errorMessage(this, 6);

            return new ApiResult(message, null);
        }

        CloudLicenseChecker credentials = CloudLicenseChecker.getInstance(this);

        credentials.register(this);

        boolean prefixed = false;
        String vocType = null;

        int stype;
        int precision;

        if (predict) {
            vocType = findPrefix(vocabulary);

            if (vocType != null) {
                prefixed = true;
                stype = 2;
            }
            else {
                stype = 0;
            }

            precision = fullSearch ? 2 : 4;
        }
        else {
            stype = 1;

            precision = fullSearch ? 3 : 5;
        }

        ApiResult aret;

        if (prefixed) {
            // Example: with vocType "ab" and vocabulary "abcd", "cd" is searched and "ab" is sent
            // as the prefix.
            aret = nantokAgent.searchWithPrefix(stype, precision, 100, vocabulary.substring(vocType.length()), genreOrder, version, vocType);
        }
        else {
            aret = dictAgent.searchDictionary(stype, precision, 100, vocabulary, genreOrder, version);
        }

        // The raw status is mapped to an error code; 0 means success, and the message comes from
        // the same code.
        int code = CloudErrors.mapErrorCode((Integer)aret.status);
        String message = CloudErrors.errorMessage(this, code);

        if (code != 0) {
            // Codes 10 and 11 turn off the cloud dictionary. The error message is queued after
            // disable has emptied the queue, so it is not removed; ServiceHandler still skips it
            // if the nantoka dictionary is also off.
            if ((code == 10) || (code == 11)) {
                disable(false);

                handler.sendMessage(handler.obtainMessage(KIND_ERROR, code, 0));

                LogHelper.logWarningTagged("CloudDic", "disable in searching:" + code);
            }

            return new ApiResult(message, null);
        }

        LogHelper.logDebugTagged("CloudDic", "success:" + vocabulary);

        return new ApiResult(message, (SearchResult)aret.value);
    }

    /**
     * Returns null if any of the four receives is running. The coordinating task runs on the
     * cached pool because it blocks while waiting for the stages it queues on the single-thread
     * pool.
     */
    public Future receiveAllAsync(ReceiveCallback listener)
    {
        if (contentReceiving || updateReceiving || controlReceiving || genreReceiving) {
            return null;
        }

        ensureExecutors();

        return cachedPool.submit(new ReceiveAllTask(listener));
    }

    /**
     * Runs a quiet content receive with no notice: the batch is posted to the listener, and a
     * failure that nothing was saved for disables both dictionaries without showing a
     * notification.
     */
    Future receiveContentAsync(ReceiveCallback listener)
    {
        ensureExecutors();

        if (contentReceiving) {
            return null;
        }

        return singlePool.submit(new ContentReceiveTask(listener, false, true));
    }

    /**
     * Lets a client in the same process call the service object directly.
     */
    public final class LocalBinder extends Binder
    {
        public AtokCloudDicService getService()
        {
            return AtokCloudDicService.this;
        }
    }

    /**
     * The trailing separator lets an icon id be appended directly.
     */
    private String getGenreIconDir()
    {
        return getFilesDir().getPath() + "/genre_icon/";
    }

    /**
     * With base set, the id is used as the file name unchanged; zip entry names already carry
     * their suffix. Otherwise the suffix follows screen density: at 160 dpi or more "_48.png" is
     * added, below it "_24.png". Example: id "abc" on a 320 dpi screen gives genre_icon/abc_48.png
     * under the files directory.
     */
    private String getGenreIconPath(String iconId, boolean base)
    {
        String path = getGenreIconDir() + iconId;

        if (base) {
            return path;
        }

        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        if (metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
            path += GENRE_ICON_SUFFIX_L;
        }
        else {
            path += GENRE_ICON_SUFFIX;
        }

        return path;
    }

    /**
     * Deletes only the variant for the current density. A missing file counts as success.
     */
    private boolean deleteGenreIcon(String iconId)
    {
        File file = new File(getGenreIconPath(iconId, false));

        if (file.exists()) {
            return file.delete();
        }

        return true;
    }

    /**
     * Stores each genre's index in genreOrder as its priority, so index 0 is the frontmost.
     * Example: [A,B,C] writes C=2, B=1, A=0. If no editor can be opened, nothing is saved. The
     * editor is closed even when a write throws.
     */
    private void saveGenreOrder()
    {
        CloudDicDatabase.DatabaseEditor editor = CloudDicDatabase.getInstance(this).beginEdit();

        if (editor == null) {
            LogHelper.logWarningTagged("CloudDic", "Saving genre order was failed.");

            return;
        }

        try {
            ArrayList order = genreOrder;

            for (ListIterator iterator = order.listIterator(order.size());
                 iterator.hasPrevious();
                 ) {
                int position = iterator.previousIndex();
                String genreId = (String)iterator.previous();

                editor.updatePriority(genreId, position);
            }

            editor.commit();
        }
        finally {
            editor.close();
        }
    }

    /**
     * Delivers the result on the listener's own handler thread, not on the pool thread that
     * produced it.
     */
    private static void postResult(final Object result, final HandlerCallback listener)
    {
        Handler handler = listener.getHandler();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.deliver(result);
            }
        });
    }

    /**
     * Called from ServiceHandler for a timer firing. Without a network connection the failure is
     * recorded and the one-hour retry is scheduled. If the license check fails, tryReceive has
     * already rescheduled, and error 12 is shown 10 s later. Otherwise a non-quiet receive without
     * notice is queued, so a failure notifies the user and disables both dictionaries.
     */
    private void tryReceiveContent()
    {
        if (contentReceiving) {
            return;
        }

        CloudDicPreferences cloudPrefs = CloudDicPreferences.create(this);
        NantokaDicPreferences nantokaPrefs = NantokaDicPreferences.getInstance(this);

        if (!cloudPrefs.isEnabled() && !nantokaPrefs.isEnabled()) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            markFailure(KIND_CONTENT);

            return;
        }

        if (!tryReceive(true, KIND_CONTENT)) {
            handler.sendMessageDelayed(handler.obtainMessage(KIND_ERROR, 12, 0), 10000);

            return;
        }

        singlePool.submit(new ContentReceiveTask(null, false, false));
    }

    /**
     * Same gate sequence as tryReceiveContent. The task runs with notice set, so it notifies and
     * disables on failure.
     */
    private void tryReceiveUpdate()
    {
        if (updateReceiving) {
            return;
        }

        CloudDicPreferences cloudPrefs = CloudDicPreferences.create(this);
        NantokaDicPreferences nantokaPrefs = NantokaDicPreferences.getInstance(this);

        if (!cloudPrefs.isEnabled() && !nantokaPrefs.isEnabled()) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            markFailure(KIND_UPDATE);

            return;
        }

        if (!tryReceive(true, KIND_UPDATE)) {
            handler.sendMessageDelayed(handler.obtainMessage(KIND_ERROR, 12, 0), 10000);

            return;
        }

        singlePool.submit(new UpdateInfoReceiveTask(true));
    }

    /**
     * Same gate sequence as tryReceiveContent, for the genre icon archive.
     */
    private void tryReceiveGenre()
    {
        if (genreReceiving) {
            return;
        }

        CloudDicPreferences cloudPrefs = CloudDicPreferences.create(this);
        NantokaDicPreferences nantokaPrefs = NantokaDicPreferences.getInstance(this);

        if (!cloudPrefs.isEnabled() && !nantokaPrefs.isEnabled()) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            markFailure(KIND_GENRE);

            return;
        }

        if (!tryReceive(true, KIND_GENRE)) {
            handler.sendMessageDelayed(handler.obtainMessage(KIND_ERROR, 12, 0), 10000);

            return;
        }

        singlePool.submit(new GenreIconReceiveTask(true));
    }

    /**
     * Same gate sequence as tryReceiveContent, for the control info that sets autoDelay.
     */
    private void tryReceiveControl()
    {
        if (controlReceiving) {
            return;
        }

        CloudDicPreferences cloudPrefs = CloudDicPreferences.create(this);
        NantokaDicPreferences nantokaPrefs = NantokaDicPreferences.getInstance(this);

        if (!cloudPrefs.isEnabled() && !nantokaPrefs.isEnabled()) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            markFailure(KIND_CONTROL);

            return;
        }

        if (!tryReceive(true, KIND_CONTROL)) {
            handler.sendMessageDelayed(handler.obtainMessage(KIND_ERROR, 12, 0), 10000);

            return;
        }

        singlePool.submit(new ControlInfoReceiveTask(true));
    }

    /**
     * The retry flag makes scheduleReceive take the one-hour fallback and clear the flag again.
     * The completion time is stamped even though the receive failed.
     */
    private void markFailure(int kind)
    {
        CloudDicPreferences prefs = CloudDicPreferences.create(this);

        switch (kind) {
            case KIND_CONTENT:
                prefs.edit().setRetryRequested(true)
                        .setLastUpdateCompleted(System.currentTimeMillis())
                        .apply();
                break;

            case KIND_GENRE:
                prefs.edit().setImageRetryRequested(true)
                        .setLastImageUpdateCompleted(System.currentTimeMillis())
                        .apply();
                break;

            case KIND_UPDATE:
                prefs.edit().setUpdateRetryRequested(true)
                        .setLastUpdateUpdateCompleted(System.currentTimeMillis())
                        .apply();
                break;

            case KIND_CONTROL:
                prefs.edit().setControlRetryRequested(true)
                        .setLastControlUpdateCompleted(System.currentTimeMillis())
                        .apply();
                break;

            default:
                break;
        }

        scheduleReceive(kind);
    }

    /**
     * Synchronized because the main thread and pool threads call it. All fields for one kind are
     * written in a single apply.
     */
    private synchronized void updateReceiveState(int kind, boolean retry)
    {
        long time = System.currentTimeMillis();

        CloudDicPreferences prefs = CloudDicPreferences.create(this);
        CloudDicPreferences.PreferencesEditor editor = prefs.edit();

        switch (kind) {
            case KIND_CONTENT:
                editor.setLastUpdateCompleted(time)
                        .setRetryRequested(retry);
                break;

            case KIND_GENRE:
                editor.setLastImageUpdateCompleted(time)
                        .setImageRetryRequested(retry);
                break;

            case KIND_UPDATE:
                editor.setLastUpdateUpdateCompleted(time)
                        .setUpdateRetryRequested(retry);
                break;

            case KIND_CONTROL:
                editor.setLastControlUpdateCompleted(time)
                        .setControlRetryRequested(retry);
                break;

            default:
                break;
        }

        editor.apply();
    }

    /**
     * The icon file suffix for screens below 160 dpi; GENRE_ICON_SUFFIX_L is used at 160 dpi or
     * more.
     */
    private static final String GENRE_ICON_SUFFIX = "_24.png";
    private static final String GENRE_ICON_SUFFIX_L = "_48.png";

    // Message kinds handled by ServiceHandler
    private static final int KIND_CONTENT = 1;
    /**
     * arg1 carries the receive kind to reschedule.
     */
    private static final int KIND_SCHEDULE = 2;
    /**
     * arg1 carries the error code passed to CloudDicNotifier.
     */
    private static final int KIND_ERROR = 3;
    /**
     * obj carries the FeedItem to show as a URL notification.
     */
    private static final int KIND_URL = 4;
    private static final int KIND_GENRE = 5;
    private static final int KIND_UPDATE = 6;
    private static final int KIND_CONTROL = 7;

    /**
     * Receives all four kinds in order: genre icons, content, update info, control info. They are
     * queued on the single-thread pool so they run one after another. Each stage is awaited only
     * if the previous one succeeded; otherwise the single pool is shut down and the queued stages
     * are cancelled. The first stage that failed supplies the error code, and some failure flags
     * disable both dictionaries.
     */
    private final class ReceiveAllTask implements Callable
    {
        ReceiveAllTask(ReceiveCallback callback)
        {
            this.listener = callback;
        }

        @Override
        public SyncBatch call()
        {
            long start = System.currentTimeMillis();
            Future fcpir = singlePool.submit(new GenreIconReceiveTask(false));
            // notice is set and quiet is cleared here, so the content task neither posts to the
            // listener nor disables on failure; this task reports and decides instead.
            Future fcpr = singlePool.submit(new ContentReceiveTask(listener, true, false));
            Future fwur = singlePool.submit(new UpdateInfoReceiveTask(false));
            Future fwcr = singlePool.submit(new ControlInfoReceiveTask(false));

            SyncBatch ret = null;
            SyncResponse cpir = null;
            SyncJob utinfo = null;
            SyncRetry ctinfo = null;
            boolean result = false;

            try {
                cpir = (SyncResponse)fcpir.get();

                if (cpir.isValid()) {
                    ret = (SyncBatch)fcpr.get();
                }
                else {
                    // Cancels the stages still queued. ensureExecutors creates a new single pool
                    // on the next submission.
                    singlePool.shutdownNow();
                }

                if ((ret != null) && ret.needsSync()) {
                    utinfo = (SyncJob)fwur.get();
                }
                else {
                    singlePool.shutdownNow();
                }

                if ((utinfo != null) && utinfo.isQueued()) {
                    ctinfo = (SyncRetry)fwcr.get();
                }
                else {
                    singlePool.shutdownNow();
                }
            }
            catch (InterruptedException e) {
                // A wait that is interrupted or fails marks every stage as failed, so the chain in
                // finally reports the genre stage's code.
                ret = new SyncBatch(6);
                cpir = new SyncResponse(25);

                utinfo = new SyncJob(25);

                ctinfo = new SyncRetry(25);
            }
            catch (ExecutionException e) {
                ret = new SyncBatch(6);
                cpir = new SyncResponse(25);

                utinfo = new SyncJob(25);

                ctinfo = new SyncRetry(25);
            }
            finally {
                LogHelper.logInfoTagged(this, "clouddic time:" + (System.currentTimeMillis() - start));

                // Checks the stages in pipeline order. The first one that did not succeed becomes
                // the result, and its flag decides whether both dictionaries are disabled.
                if (!cpir.isValid()) {
                    ret = new SyncBatch(CloudErrors.mapErrorCode(cpir.code));

                    if (cpir.isRetryable()) {
                        result = true;
                    }
                }
                else if (!ret.needsSync()) {
                    if (ret.isActive()) {
                        result = true;
                    }
                }
                else if (!utinfo.isQueued()) {
                    ret = new SyncBatch(CloudErrors.mapErrorCode(utinfo.getKind()));

                    if (utinfo.isUrgent()) {
                        result = true;
                    }
                }
                else if (!ctinfo.isIdle()) {
                    ret = new SyncBatch(CloudErrors.mapErrorCode(ctinfo.getCode()));

                    if (ctinfo.isRetryable()) {
                        result = true;
                    }
                }

                if (result) {
                    LogHelper.logWarningTagged("CloudDic", "disable in all receive:" + ret.getKind());

                    disable(false);

                    setNantokEnabled(false, true);
                }
            }

            // The listener gets the final batch on its own thread. The reference is dropped so the
            // task does not keep it.
            if (listener != null) {
                postResult(ret, listener);
            }

            listener = null;

            return ret;
        }

        private volatile ReceiveCallback listener;
    }

    /**
     * notice: the caller reports failures itself, so this task does not disable anything. quiet:
     * the caller wants the batch through the listener, the genre order is not saved first, and no
     * notification is shown.
     */
    private final class ContentReceiveTask implements Callable
    {
        ContentReceiveTask(ReceiveCallback callback, boolean notice, boolean quiet)
        {
            this.listener = callback;
            this.notice = notice;
            this.quiet = quiet;
        }

        @Override
        public SyncBatch call()
        {
            // The flag makes scheduleReceive, search and the async entry points back off while
            // this runs; it is cleared in finally.
            contentReceiving = true;

            if (!quiet) {
                // Persists the local order before the merge, because ContentInfoSaveTask replaces
                // genreOrder with the server's order.
                saveGenreOrder();
            }

            SyncBatch batch = null;
            boolean saved = false;

            try {
                LogHelper.logInfoTagged("CloudDic", "start contentinfo:" + System.currentTimeMillis());

                // A non-zero license status ends the receive with that code and no merge.
                int code = fetchStatus();

                if (code != 0) {
                    batch = new SyncBatch(code);
                }
                else {
                    batch = fetchContent();
                }
            }
            catch (Exception e) {
                LogHelper.logWarningWithCause("CloudDict Agent", "receive() was failed.", e);

                batch = new SyncBatch(6);
            }
            finally {
                if (batch == null) {
                    batch = new SyncBatch(6);
                }

                // When the batch does not report isActive, its items are saved on the cached pool
                // and this thread waits. saved becomes true whenever the save task finishes
                // without throwing, whatever Boolean it returns.
                if (!batch.isActive()) {
                    List infos = batch.getItems();
                    Future future = cachedPool.submit(new ContentInfoSaveTask(infos));

                    try {
                        future.get();

                        saved = true;
                    }
                    catch (InterruptedException | ExecutionException e) {
                    }
                }

                // The receiving flag is cleared before KIND_SCHEDULE is posted, because
                // scheduleReceive skips a kind that is still receiving.
                updateReceiveState(KIND_CONTENT, false);
                contentReceiving = false;

                // Only the quiet path from receiveContentAsync gets the batch here; ReceiveAllTask
                // posts its own result.
                if ((listener != null) && this.quiet) {
                    postResult(batch, listener);
                }

                listener = null;

                if (saved) {
                    CloudDicPreferences prefs = CloudDicPreferences.create(AtokCloudDicService.this);
                    long time = batch.getTimestamp();

                    // A server timestamp in the future becomes the next due time. Otherwise the
                    // retry flag makes the next run one hour away.
                    if (time > System.currentTimeMillis()) {
                        prefs.edit().setAutoInterval(time)
                                .apply();
                    }
                    else {
                        prefs.edit().setRetryRequested(true)
                                .apply();
                    }

                    handler.sendMessage(handler.obtainMessage(KIND_SCHEDULE, KIND_CONTENT, 0));
                }
                else if (!notice) {
                    // Without notice, a failed save disables both dictionaries; the user sees a
                    // notification only for a non-quiet run.
                    if (!quiet) {
                        CloudDicNotifier.notifyError(AtokCloudDicService.this, batch.getKind());
                    }

                    disable(false);

                    setNantokEnabled(false, true);
                }
            }

            return batch;
        }

        private SyncBatch fetchContent()
            throws Exception
        {
            // The nantoka client is used only when the cloud dictionary is off and the nantoka one
            // is on.
            CloudDicClient client = ( !cloudEnabled && nantokEnabled ) ? nantokAgent : dictAgent;
            SyncBatch jbatch = CloudDicSync.merge(client, quiet, AtokCloudDicService.this);

            if (jbatch == null) {
                jbatch = new SyncBatch(6);
            }

            return jbatch;
        }

        /**
         * Returns the license checker's status as an int; 0 lets the content merge proceed.
         */
        private int fetchStatus()
        {
            CloudLicenseChecker credentials = CloudLicenseChecker.getInstance(AtokCloudDicService.this);
            ApiResult aret = credentials.checkStatus(AtokCloudDicService.this);

            return (Integer)aret.status;
        }

        private volatile ReceiveCallback listener;
        private final boolean notice;
        private final boolean quiet;
    }

    /**
     * Signals a zip entry whose resolved path falls outside the genre icon directory.
     */
    public static class UnzipException extends Exception
    {
        UnzipException(String message)
        {
            super(message);
        }
    }

    /**
     * Writes a received content list to the database and rebuilds the in-memory genres from it.
     * The item list is copied at construction, so later changes to the batch do not affect the
     * save.
     */
    private final class ContentInfoSaveTask implements Callable
    {
        public ContentInfoSaveTask(List items)
        {
            this.infos = new ArrayList<>(items);
            this.names = new ArrayList<>();
        }

        @Override
        public Boolean call()
        {
            LogHelper.logInfoTagged("CloudDic", "start contentinfo save:" + System.currentTimeMillis());

            CloudDicDatabase.DatabaseEditor editor = CloudDicDatabase.getInstance(AtokCloudDicService.this).beginEdit();

            if (editor == null) {
                LogHelper.logWarningTagged("CloudDic", "Saving content infos was failed.");

                return false;
            }

            try {
                HashMap<String, DictionaryEntry> jgenres = new HashMap<>();

                for (DictionaryEntry info : (ArrayList<DictionaryEntry>)infos) {
                    int code = info.getResultCode();
                    String genreId = info.getId();

                    // Code 0 keeps the genre in memory and stores it. Code 7 stores it but leaves
                    // it out of memory. Codes 8 and 9 leave the database row untouched. Any other
                    // code deletes the row and its icon.
                    if (code == 0) {
                        names.add(genreId);

                        jgenres.put(genreId, info);
                    }
                    else if (code != 7) {
                        if ((code != 8) && (code != 9)) {
                            editor.deleteById(genreId);

                            AtokCloudDicService.this.deleteGenreIcon(genreId);
                        }

                        continue;
                    }

                    editor.replaceEntry(info);
                }

                editor.commit();

                // Replaced only after a successful commit. The new order is the server's order of
                // code-0 items, which overwrites any local reordering.
                genres = new HashMap<>(jgenres);
                genreOrder = new ArrayList<>(names);

                // Icons are rebuilt only if the cache was already populated; otherwise
                // getGenreIconMap builds it on first use.
                if (!genreIcons.isEmpty()) {
                    HashMap<String, Drawable> jicons = new HashMap<>();

                    for (String id : (ArrayList<String>)genreOrder) {
                        Drawable icon = Drawable.createFromPath(AtokCloudDicService.this.getGenreIconPath(id, false));

                        jicons.put(id, icon);
                    }

                    genreIcons = jicons;
                }
            }
            finally {
                editor.close();
            }

            return true;
        }

        private final ArrayList infos;
        private final ArrayList names;
    }

    /**
     * Downloads a zip of genre icons and extracts only the files for the current screen density
     * into the icon directory. An I/O failure records a genre retry. An entry that resolves
     * outside the directory stops the extraction and returns false without scheduling a retry.
     */
    private final class GenreIconSaveTask implements Callable
    {
        public GenreIconSaveTask(String url)
        {
            this.url = url;
        }

        @Override
        public Boolean call()
        {
            HttpURLConnection request = null;
            ZipInputStream zis = null;

            try {
                LogHelper.logInfoTagged("CloudDic", "start save genre:" + System.currentTimeMillis());

                request = (HttpURLConnection)ProxyUtils.openConnection(new URL(url));

                request.setRequestMethod("GET");
                request.connect();

                zis = new ZipInputStream(request.getInputStream());
                // mkdir creates only this one level below the app files directory.
                File dir = new File(getFilesDir().getPath() + "/genre_icon");

                if (!dir.exists()) {
                    dir.mkdir();
                }

                int c;

                while (true) {
                    ZipEntry ze = zis.getNextEntry();
                    if (ze == null) {
                        break;
                    }

                    String path = AtokCloudDicService.this.getGenreIconPath(ze.getName(), true);
                    String destDirPath = new File(AtokCloudDicService.this.getGenreIconDir()).getCanonicalPath();
                    String destFilePath = new File(path).getCanonicalPath();

                    // Canonical paths resolve ".." and links. An entry such as "../x" resolves
                    // outside the directory and aborts the whole archive.
                    if (!destFilePath.startsWith(destDirPath + File.separator) && !destFilePath.equals(destDirPath)) {
                        throw new UnzipException("Entry is outside of the target dir: " + destFilePath);
                    }

                    Resources res = AtokCloudDicService.this.getResources();
                    DisplayMetrics metrics = res.getDisplayMetrics();
                    String suffix = GENRE_ICON_SUFFIX;

                    if (metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
                        suffix = GENRE_ICON_SUFFIX_L;
                    }

                    // Example: on a 320 dpi screen, "abc_48.png" is written and "abc_24.png" is
                    // skipped.
                    if (destFilePath.endsWith(suffix)) {
                        LogHelper.logInfoTagged("CloudDic", "save: " + destFilePath);

                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFilePath));

                        try {
                            // The copy runs one byte at a time, reading up to the end of the
                            // current entry; the buffered stream groups the writes.
                            while ((c = zis.read()) != -1) {
                                bos.write(c);
                            }
                        }
                        finally {
                            bos.close();
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {
                markFailure(KIND_GENRE);

                return false;
            }
            catch (IOException e) {
                markFailure(KIND_GENRE);

                return false;
            }
            catch (UnzipException ex) {
                LogHelper.logWarningTagged(this, "unzip : " + ex.getLocalizedMessage());

                return false;
            }
            finally {
                if (zis != null) {
                    try {
                        zis.close();
                    }
                    catch (IOException e) {
                    }
                }

                if (request != null) {
                    request.disconnect();
                }
            }

            return true;
        }

        private final String url;
    }

    /**
     * Fetches image metadata through the client chosen by the enabled flags. On success it
     * refreshes the icon archive and schedules the next run from the response's start time. With
     * notice set, a failure shows a notification and disables both dictionaries.
     */
    private final class GenreIconReceiveTask implements Callable
    {
        GenreIconReceiveTask(boolean notice)
        {
            this.notice = notice;
        }

        @Override
        public SyncResponse call()
        {
            genreReceiving = true;

            SyncResponse jbatch = null;
            boolean result = false;

            try {
                LogHelper.logInfoTagged("CloudDic", "start genreicon:" + System.currentTimeMillis());

                CloudLicenseChecker credentials = CloudLicenseChecker.getInstance(AtokCloudDicService.this);

                credentials.register(AtokCloudDicService.this);

                CloudDicClient client = ( !cloudEnabled && nantokEnabled ) ? nantokAgent : dictAgent;

                jbatch = client.fetchImages();
            }
            catch (Exception e) {
                LogHelper.logWarningWithCause("CloudDict Agent", "receive() was failed.", e);

                jbatch = new SyncResponse(25);
            }
            finally {
                if (jbatch == null) {
                    jbatch = new SyncResponse(25);
                }

                CloudDicPreferences prefs = CloudDicPreferences.create(AtokCloudDicService.this);

                if (!jbatch.isRetryable()) {
                    ResultCode info = (ResultCode) jbatch.payload;

                    // The icon archive is fetched only when the server's image version differs
                    // from the stored one. The download runs on the cached pool and this thread
                    // waits for it. The new version is stored only when the download succeeded.
                    if ((info != null) && (prefs.getImageLastUpdateTime() != info.updateTime)) {
                        try {
                            if (Boolean.TRUE.equals(cachedPool.submit(new GenreIconSaveTask(info.url)).get())) {
                                prefs.edit().setImageLastUpdateTime(info.updateTime)
                                        .apply();
                            }
                        }
                        catch (InterruptedException | ExecutionException e) {
                        }
                    }

                    result = true;
                }

                updateReceiveState(KIND_GENRE, false);
                genreReceiving = false;

                if (result) {
                    // startTime serves as the next absolute due time for the genre kind.
                    long time = jbatch.startTime;

                    if (time > System.currentTimeMillis()) {
                        prefs.edit().setImageAutoInterval(time)
                                .apply();
                    }
                    else {
                        prefs.edit().setImageRetryRequested(true)
                                .apply();
                    }

                    handler.sendMessage(handler.obtainMessage(KIND_SCHEDULE, KIND_GENRE, 0));
                }
                else if (notice) {
                    CloudDicNotifier.notifyError(AtokCloudDicService.this, jbatch.code);

                    LogHelper.logWarningTagged("CloudDic", "disable in genre_image receive:" + jbatch.startTime);

                    disable(false);

                    setNantokEnabled(false, true);
                }
            }

            return jbatch;
        }

        private final boolean notice;
    }

    /**
     * Fetches update notices with the cloud client, the current genre order and the time of the
     * last shown notice. With notice set, the first item is shown as a URL notification 10 s
     * later. The notice time is stamped whenever items arrive, even without notice.
     */
    private final class UpdateInfoReceiveTask implements Callable
    {
        UpdateInfoReceiveTask(boolean notice)
        {
            this.notice = notice;
        }

        @Override
        public SyncJob call()
        {
            updateReceiving = true;

            SyncJob jbatch = null;
            boolean result = false;

            try {
                LogHelper.logInfoTagged("CloudDic", "start updateinfo:" + System.currentTimeMillis());

                CloudLicenseChecker credentials = CloudLicenseChecker.getInstance(AtokCloudDicService.this);

                credentials.register(AtokCloudDicService.this);

                long checked = CloudDicPreferences.create(AtokCloudDicService.this).getLastUpdateInfoNotifyTime();

                jbatch = dictAgent.fetchUpdateInfo(genreOrder, checked);
            }
            catch (Exception e) {
                LogHelper.logWarningWithCause("CloudDict Agent", "receive() was failed.", e);

                jbatch = new SyncJob(25);
            }
            finally {
                if (jbatch == null) {
                    jbatch = new SyncJob(25);
                }

                // A response that is not urgent counts as success and reschedules by its start
                // time; an urgent one counts as failure.
                if (!jbatch.isUrgent()) {
                    if (jbatch.isQueued() && !jbatch.getItems().isEmpty()) {
                        if (notice) {
                            handler.sendMessageDelayed(handler.obtainMessage(KIND_URL, jbatch.getItems().get(0)), 10000);
                        }

                        CloudDicPreferences.PreferencesEditor editor = CloudDicPreferences.create(AtokCloudDicService.this).edit();

                        editor.setLastUpdateInfoNotifyTime(System.currentTimeMillis());
                        editor.apply();
                    }

                    result = true;
                }

                updateReceiveState(KIND_UPDATE, false);
                updateReceiving = false;

                if (result) {
                    CloudDicPreferences prefs = CloudDicPreferences.create(AtokCloudDicService.this);
                    long time = jbatch.getStartTime();

                    if (time > System.currentTimeMillis()) {
                        prefs.edit().setUpdateAutoInterval(time)
                                .apply();
                    }
                    else {
                        prefs.edit().setUpdateRetryRequested(true)
                                .apply();
                    }

                    handler.sendMessage(handler.obtainMessage(KIND_SCHEDULE, KIND_UPDATE, 0));
                }
                else if (notice) {
                    CloudDicNotifier.notifyError(AtokCloudDicService.this, jbatch.getKind());

                    LogHelper.logWarningTagged("CloudDic", "disable in update_info receive:" + jbatch.getKind());

                    disable(false);

                    setNantokEnabled(false, true);
                }
            }

            return jbatch;
        }

        private final boolean notice;
    }

    /**
     * Fetches control info through the client chosen by the enabled flags. On success, autoDelay
     * takes the server's delay and the next run follows the response's start time; with notice
     * set, a failure notifies and disables both dictionaries.
     */
    private final class ControlInfoReceiveTask implements Callable
    {
        ControlInfoReceiveTask(boolean notice)
        {
            this.notice = notice;
        }

        @Override
        public SyncRetry call()
        {
            controlReceiving = true;

            SyncRetry jbatch = null;
            boolean result = false;

            try {
                LogHelper.logInfoTagged("CloudDic", "start controlinfo:" + System.currentTimeMillis());

                CloudLicenseChecker credentials = CloudLicenseChecker.getInstance(AtokCloudDicService.this);

                credentials.register(AtokCloudDicService.this);

                CloudDicClient client = ( !cloudEnabled && nantokEnabled ) ? nantokAgent : dictAgent;

                jbatch = client.fetchControlInfo();
            }
            catch (Exception e) {
                LogHelper.logWarningWithCause("CloudDict Agent", "receive() was failed.", e);

                jbatch = new SyncRetry(25);
            }
            finally {
                if (jbatch == null) {
                    jbatch = new SyncRetry(25);
                }

                if (!jbatch.isRetryable()) {
                    autoDelay = jbatch.getDelay();

                    LogHelper.logDebugTagged("CloudDic", "auto_delay_time : "+ getAutoDelay());

                    result = true;
                }

                updateReceiveState(KIND_CONTROL, false);
                controlReceiving = false;

                if (result) {
                    CloudDicPreferences prefs = CloudDicPreferences.create(AtokCloudDicService.this);
                    long time = jbatch.getStartTime();

                    if (time > System.currentTimeMillis()) {
                        prefs.edit().setControlAutoInterval(time)
                                .apply();
                    }
                    else {
                        prefs.edit().setControlRetryRequested(true)
                                .apply();
                    }

                    handler.sendMessage(handler.obtainMessage(KIND_SCHEDULE, KIND_CONTROL, 0));
                }
                else if (notice) {
                    CloudDicNotifier.notifyError(AtokCloudDicService.this, jbatch.getCode());

                    LogHelper.logWarningTagged("CloudDic", "disable in control_info receive:" + jbatch.getCode());

                    disable(false);

                    setNantokEnabled(false, true);
                }
            }

            return jbatch;
        }

        private final boolean notice;
    }

    /**
     * Reloads the genres from local storage without any network call and posts the batch to the
     * listener. An exception from the load reaches the Future, while finally still posts a batch
     * with code 6.
     */
    private final class GenreLoadTask implements Callable
    {
        GenreLoadTask(ReceiveCallback callback)
        {
            this.listener = callback;
        }

        /**
         * Null entries are skipped. The fresh collections are assigned directly, with no further
         * copy.
         */
        private void storeGenres(List<DictionaryEntry> infos)
        {
            HashMap<String, DictionaryEntry> jgenres = new HashMap<>();
            ArrayList<String> jorder = new ArrayList<>();

            for (DictionaryEntry elem : infos) {
                if (elem != null) {
                    jgenres.put(elem.getId(), elem);
                    jorder.add(elem.getId());
                }
            }

            genres = jgenres;
            genreOrder = jorder;
        }

        @Override
        public SyncBatch call()
        {
            SyncBatch batch = null;

            try {
                batch = CloudDicSync.load(AtokCloudDicService.this);

                if (batch.needsSync()) {
                    storeGenres((List<DictionaryEntry>)batch.getItems());
                }
            }
            finally {
                if (batch == null) {
                    batch = new SyncBatch(6);
                }

                if (listener != null) {
                    postResult(batch, listener);
                }

                listener = null;
            }

            return batch;
        }

        private volatile ReceiveCallback listener;
    }

    /**
     * Created in onCreate, so it runs on the service's main looper. Every message is dropped while
     * both dictionaries are disabled.
     */
    final class ServiceHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (!cloudEnabled && !nantokEnabled) {
                return;
            }

            switch (msg.what) {
                case KIND_SCHEDULE:
                    scheduleReceive(msg.arg1);
                    break;

                case KIND_CONTENT:
                    tryReceiveContent();
                    break;

                case KIND_GENRE:
                    tryReceiveGenre();
                    break;

                case KIND_UPDATE:
                    tryReceiveUpdate();
                    break;

                case KIND_CONTROL:
                    tryReceiveControl();
                    break;

                case KIND_ERROR:
                    CloudDicNotifier.notifyError(AtokCloudDicService.this, msg.arg1);
                    break;

                case KIND_URL:
                    FeedItem url = (FeedItem)msg.obj;

                    CloudDicNotifier.showUrlNotification(AtokCloudDicService.this, url.title, url.body, url.url);
                    break;

                default:
                    break;
            }
        }

        /**
         * Covers all seven message kinds, including pending errors and URL notices.
         */
        public void removeAllMessages()
        {
            removeMessages(KIND_CONTENT);
            removeMessages(KIND_SCHEDULE);
            removeMessages(KIND_ERROR);
            removeMessages(KIND_URL);
            removeMessages(KIND_GENRE);
            removeMessages(KIND_UPDATE);
            removeMessages(KIND_CONTROL);
        }
    }

    /**
     * Result target for async calls; postResult uses its handler and deliver method.
     */
    public static interface ReceiveCallback extends HandlerCallback{}

    /**
     * Cloud dictionary client, also used for update info whichever dictionary is enabled.
     */
    private volatile CloudDicClient dictAgent;
    private volatile NantokaDicClient nantokAgent;

    private volatile ServiceHandler handler;
    /**
     * Receiving flags: each is set when its task starts and cleared in the task's finally block.
     * scheduleReceive, the tryReceive methods, search and the async entry points read them.
     */
    private volatile boolean contentReceiving = false;
    private volatile boolean genreReceiving = false;
    private volatile boolean updateReceiving = false;

    private volatile boolean controlReceiving = false;
    /**
     * Genre id to entry. Replaced as a whole on reload and cleared when the cloud dictionary is
     * disabled.
     */
    private volatile HashMap genres = new HashMap();
    /**
     * Genre ids in priority order, sent with searches and update requests and saved as priorities.
     * Most updates assign a new list; setCloudEnabled clears the current one.
     */
    private volatile ArrayList genreOrder = new ArrayList();
    /**
     * Settings state from getState, sent with every search; loadGenres calls loadSettings while it
     * is empty.
     */
    private volatile String version = new String();
    private volatile HashMap genreIcons = new HashMap();
    private volatile int sortMode = 4;
    private volatile boolean fullSearch = false;

    private boolean cloudEnabled;
    private boolean nantokEnabled;

    /**
     * Entries of the last search result, indexed by getWord.
     */
    private volatile ArrayList words;
    /**
     * Nantoka prefixes, or null when not licensed, disabled, or not loaded yet.
     */
    private volatile ArrayList prefixes;

    private volatile long autoDelay = 500;

    private LocalBinder binder;

    /**
     * The cached pool runs the coordinating and save tasks that block on other work. The single
     * pool runs receive tasks one at a time.
     */
    private ExecutorService cachedPool;
    private ExecutorService singlePool;
}
