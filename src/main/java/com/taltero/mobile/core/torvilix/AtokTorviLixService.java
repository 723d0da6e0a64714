package com.taltero.mobile.core.torvilix;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.lma.LicenseManager;
import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;

import callback.HandlerCallback;

import cloud.garrobex.CloudUtils;
import cloud.garrobex.ShareSettings;

import app.net.ApiResult;
import app.net.NetworkUtils;

import app.torvilix.ErrorMessages;
import app.torvilix.SearchClient;
import app.torvilix.SearchItem;

import sync.DicStateItem;
import sync.DicStorage;
import sync.SyncFetcher;
import sync.SyncReceiver;
import sync.SyncResult;

import torvilix.TorviLixPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class provides functionality for TorviLix.
 */
public final class AtokTorviLixService extends Service {

    /**
     * Used to schedule tasks for future execution in a background thread.
     */
    private ExecutorService executor;

    /**
     * The object to access the web service.
     */
    private volatile SearchClient agent;

    /**
     * Saves dic sync information( ContentId - DicStateItem )
     */
    private volatile HashMap contentInfos=new HashMap();

    /**
     * Saves enabled(syncState) dic ContentIds
     */
    private volatile ArrayList enabledIds=new ArrayList();

    /**
     * If true, receiving is in progress.
     */
    private volatile boolean receiving;

    /**
     * If true, TorviLix is enabled.
     */
    private boolean enabled;

    /**
     * The entry point object to access this service.
     */
    private LocalBinder binder;

    /**
     * For scheduling auto receive event.
     */
    private volatile ReceiveHandler handler;

    /**
     * Local service binder class.
     */
    public final class LocalBinder extends Binder {
        /**
         * Gets TorviLixService instance.
         *
         * @return a TorviLixService instance
         */
        public AtokTorviLixService getService() {
            return AtokTorviLixService.this;
        }
    }


    /**
     * A callback used when the execution of a Future object is completed.
     */
    public static interface Callback extends HandlerCallback {}

    /**
     * Task for saving content infos.
     */
    private final class SaveTask implements Runnable {

        /**
         * Content info list with state(sync).
         */
        private final ArrayList items;

        /**
         * Content ids of the saved enabled content infos.
         */
        private final ArrayList savedIds;

        /**
         * Constructor.
         *
         * @param items
         *            Dic sync state item list.
         */
        public SaveTask(final List items) {
            // The list is copied so that later changes by the caller do not reach the task. A null
            // list throws here, on the submitting thread.
            this.items = new ArrayList(items);
            this.savedIds = new ArrayList();
        }

        /**
         * Check diff.
         *
         * @param items
         *            Dic sync state list.
         * @return {@code true} if changed dic sync state.
         */
        private boolean isChanged(final List items) {
            final HashMap contentInfos = AtokTorviLixService.this.contentInfos;

            // An empty list counts as unchanged, so it never reaches storage or the cache.
            for (final Iterator ite = items.iterator(); ite.hasNext();) {
                final DicStateItem item = (DicStateItem) ite.next();
                final DicStateItem contentInfo = (DicStateItem) contentInfos.get(item.getContentId());

                if (contentInfo == null) {
                    return true;
                }

                // Any item not in state 2 forces a save, even if its fields match the cached
                // entry.
                if (item.getState() != 2) {
                    return true;
                }

                if (isDifferent(contentInfo, item)) {
                    return true;
                }
            }

            return false;
        }

        private boolean isDifferent(final DicStateItem item1, final DicStateItem item2) {
            if (!item2.getLabel().equals(item1.getLabel())) {
                return true;
            }

            if (item2.isEnabled() != item1.isEnabled()) {
                return true;
            }

            if (item2.getRevision() != item1.getRevision()) {
                return true;
            }

            if (!item2.getCollectionId().equals(item1.getCollectionId())) {
                return true;
            }

            if (!item2.getDigest().equals(item1.getDigest())) {
                return true;
            }

            return false;
        }

        @Override
        public void run() {
            if (!isChanged(items)) {
                return;
            }

            final DicStorage.Transaction trans = DicStorage.getInstance(AtokTorviLixService.this).beginTransaction();

            if (trans == null) {
                LogHelper.logWarningTagged("TorviLix", "Saving content infos was failed.");
                return;
            }

            try {
                final HashMap contentInfoMap = new HashMap();

                for (final Iterator ite = items.iterator(); ite.hasNext();) {
                    final DicStateItem item = (DicStateItem) ite.next();
                    final int state = item.getState();

                    // Items in states 1, 5 and 6 are deleted from storage; all others are saved,
                    // and only the enabled ones go into the new cache.
                    if ((state == 1) || (state == 5) || (state == 6)) {
                        trans.delete(item.getContentId());
                    } else {
                        trans.save(item);

                        if (item.isEnabled()) {
                            savedIds.add(item.getContentId());
                            contentInfoMap.put(item.getContentId(), item);
                        }
                    }
                }

                // The cache fields are replaced only after a successful commit; if commit throws,
                // the old cache stays.
                trans.commit();

                // Unlike FetchTask, only enabled items end up in the cache here.
                contentInfos = new HashMap(contentInfoMap);
                enabledIds = new ArrayList(savedIds);

            } finally {
                trans.close();
            }
        }
    }

    /**
     * Task for fetching TorviLix server information.
     */
    private final class FetchTask implements Callable {

        /**
         * A callback used when the execution of a Future object is completed.
         */
        private volatile Callback callback;

        /**
         * Constructor.
         *
         * @param callback
         *            the proxy to call back client context.
         */
        FetchTask(final Callback callback) {
            this.callback = callback;
        }

        private void updateFromList(final List lists) {
            final HashMap infoMap = new HashMap();
            final ArrayList enabledIdsList=new ArrayList();

            for(final Iterator ite = lists.iterator(); ite.hasNext();){
                final DicStateItem item = (DicStateItem)ite.next();
                if(item != null){
                    infoMap.put(item.getContentId(), item);

                    if(item.isEnabled()){
                        enabledIdsList.add(item.getContentId());
                    }
                }
            }

            // Every non-null item goes into the cache, enabled or not; the new collections replace
            // the old ones whole instead of being changed in place.
            contentInfos = infoMap;
            enabledIds=enabledIdsList;

        }

        @Override
        public SyncResult call() {
            SyncResult result = null;

            try {
                result = new SyncFetcher().fetch(AtokTorviLixService.this);

                if(result.isSuccess()){
                    updateFromList(result.contents);
                }

                return result;

            } finally {
                // A fetch that throws leaves result null; the callback still gets a result with
                // status 6, and the exception then reaches the Future.
                if (result == null) {
                    result = new SyncResult(6);
                }

                if (callback != null) {
                    postResult(result, callback);
                    // Cleared so each task delivers its result at most once.
                    callback = null;
                }
            }
        }
    }

    /**
     * Task for fetching agent information and receiving dic files.
     */
    private final class ReceiveTask implements Callable {

        /**
         * A callback used when the execution of a Future object is completed.
         */
        private volatile Callback callback;

        private final boolean autoReceive;

        /**
         * Constructor.
         *
         * @param callback
         *            The proxy to call back client context.
         *
         * @param autoReceive
         *            Whether auto receive or not.
         */
        ReceiveTask(final Callback callback, final boolean autoReceive) {
            this.callback = callback;
            this.autoReceive = autoReceive;
        }

        /**
         * Gets status of cloud account.
         *
         * @return Response status.
         */
        private SyncResult fetchStatus() {
            final int statusCode =
                (Integer) CloudLicenseChecker.getInstance().checkStatus(AtokTorviLixService.this).status;

            return new SyncResult(statusCode);
        }

        /**
         * Gets agent and pass to SyncReceiver.
         *
         * @return The receive result.
         */
        private SyncResult fetchFromAgent() {
            final SyncResult result = new SyncReceiver().receive(agent, AtokTorviLixService.this);

            return result == null ? new SyncResult(6) : result;
        }

        @Override
        public SyncResult call() {
            // Set first so submitReceive, submitFetch, autoReceive and scheduleAutoReceive back
            // off while this runs. It is set only when the task starts, so a task still queued
            // does not block another submit.
            receiving = true;

            SyncResult result = null;

            try {
                result = fetchStatus();

                if (result == null) {
                    result = new SyncResult(6);
                } else if (result.isSuccess()) {
                    result = fetchFromAgent();
                }
            } catch (final Exception e) {
                LogHelper.logErrorWithCause("TorviLix Agent", "receive() was failed.", e);
                result = new SyncResult(6);
            } finally {
                if (result == null) {
                    result = new SyncResult(6);
                }

                // This runs in the finally block, so the cache and storage are updated on failure
                // too. The SaveTask is queued on the same single-thread executor, so it runs only
                // after this task returns. checkActive throws here once the executor is shut down,
                // which skips the steps below.
                updateContentInfos(result.contents);

                // The completion notice is delayed 10 s (10,000 ms), and only auto receives with
                // an updated, successful result post it. The handler drops it if TorviLix has been
                // disabled in the meantime.
                if (result.isUpdated() && result.isSuccess() && autoReceive) {
                    handler.sendMessageDelayed(handler.obtainMessage(ReceiveHandler.MESSAGE_NOTIFY_COMPLETED), 10 * 1000);
                }

                // On a token error this turns auto receive off, notifies only for auto receives,
                // and disables TorviLix with the stored dictionary states wiped.
                if (result.isTokenInvalid() || result.isTokenNotFound()) {
                    final TorviLixPreferences p = TorviLixPreferences.getInstance(AtokTorviLixService.this);

                    // Sets auto receive flag false.
                    if (p.isAutoReceive()) {
                        p
                            .edit()
                            .setAutoReceive(false)
                            .commit();
                    }

                    // Shows notification and sends analytics information if call in auto receiving.
                    if (autoReceive) {
                        TorviLixNotifier.showTokenExpiredNotification(AtokTorviLixService.this);

                        Analytics
                            .getInstance()
                            .logError(
                                Analytics.EventType.ERROR_TORVILIX_AUTO,
                                AtokTorviLixService.this.getString(R.string.torvilix_notify_message_token_expired),
                                null);
                    }

                    // Disables TorviLix.
                    disable(true);
                }

                // Saves check state.
                saveCheckState(result.isSuccess());

                // Calls back.
                if (callback != null) {
                    postResult(result, callback);
                    callback = null;
                }

                // Reschedules auto receiving.
                receiving = false;
                handler.sendEmptyMessage(ReceiveHandler.MESSAGE_SCHEDULE_RECEIVE);
            }

            return result;
        }
    }

    /**
     * Notify error.
     */
    private void notifyError() {
        TorviLixNotifier.showTokenExpiredNotification(AtokTorviLixService.this);
        Analytics
        .getInstance()
        .logError(
            Analytics.EventType.ERROR_TORVILIX_AUTO,
            getString(R.string.torvilix_notify_message_token_expired),
            null);
    }

    /**
     * Runs automatic receiving task.
     */
    private void autoReceive() {
        if (receiving) {
            return;
        }

        final TorviLixPreferences p = TorviLixPreferences.getInstance(this);

        if ((!p.isEnabled()) || (!p.isAutoReceive())) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            // With no network the check still counts as done, so the next attempt waits a full
            // interval instead of retrying at once.
            markCheckedAndSchedule();
            return;
        }

        // On an invalid token, ensureToken has already saved the check time and rescheduled; only
        // the notice is left to do.
        if (!ensureToken(true)) {
            notifyError();
            return;
        }

        executor.submit(new ReceiveTask(null, true));
    }

    /**
     * Modifies enabling or disabling TorviLix and saves state to SharedPreferences.
     *
     * @param isEnabled If true, TorviLix feature is enabled.
     * @param isAutoReceive Passed to the preferences when disabling.
     */
    public void setEnabledState(final boolean isEnabled, final boolean isAutoReceive) {

        if (!isEnabled) {
            TorviLixPreferences
                .getInstance(this)
                .edit()
                .setDisabled(isAutoReceive)
                .commit();
            // The current collections are cleared in place, so a caller holding the result of
            // getContentInfos or getEnabledIds sees them empty.
            enabledIds.clear();
            contentInfos.clear();
        } else {
            TorviLixPreferences
                .getInstance(this)
                .edit()
                .setEnabled()
                .commit();
        }

        enabled = isEnabled;
    }

    /**
     * Executes content retrieving and returns a response.
     *
     * @param query The object which includes query to search and result range.
     * @param options Request options.
     * @param params Additional parameters.
     *
     * @return The result of executing content retrieving.
     */
    public ApiResult requestWithParams(final SearchItem query, final int options, final HashMap params) {
        return agent.searchHtmlPage(query, options, params);
    }

    /**
     * Executes content retrieving and returns a response.
     *
     * @param query The object which includes query to search and result range.
     *
     * @return The result of executing content retrieving.
     */
    public ApiResult requestContent(final SearchItem query) {
        return agent.renderHtml(query);
    }

    /**
     * Saves the last check time.
     */
    private synchronized void saveCheckState(boolean state) {
        final long currentTime = System.currentTimeMillis();
        final TorviLixPreferences.Editor editor = TorviLixPreferences.getInstance(this).edit();

        editor.setLastCheckTime(currentTime);
        editor.setChecked(state);
        editor.commit();
    }

    /**
     * Saves the last check time and reschedules auto receiving.
     */
    private void markCheckedAndSchedule() {
        TorviLixPreferences
            .getInstance(this)
            .edit()
            .setChecked(true)
            .setLastCheckTime(System.currentTimeMillis())
            .commit();

        scheduleAutoReceive();
    }

    /**
     * Saves dictionary state informations.
     *
     * @param items
     *            A list of DicStateItem.
     */
    public void updateContentInfos(final List items) {
        checkActive();

        executor.submit(new SaveTask(items));
    }


    /**
     * Checks if the dictionary files are up to date and receives the
     * updated dictionary files.
     *
     * @param callback The callback client context.
     * @return A handle to control its execution, or {@code null} if
     *         execution is not started.
     */
    public Future submitReceive(final Callback callback) {
        checkActive();

        if (receiving) {
            return null;
        }

        return executor.submit(new ReceiveTask(callback, false));
    }

    /**
     * Fetches contents.
     *
     * @param collection Collection identifier.
     * @param id Content identifier.
     * @param contentVersion Version of content.
     *
     * @return The result of fetching.
     */
    public ApiResult fetchFile(final String collection, final String id, final int contentVersion) {
        return agent.searchPartial(collection, id, contentVersion);
    }

    /**
     * Fetches contents.
     *
     * @param query The object which includes query to search and result range.
     *
     * @return The result of executing content retrieving.
     */
    public ApiResult fetchContent(final SearchItem query) {
        return agent.fetchPartialResult(query);
    }

    /**
     * Runs fetching task.
     *
     * @param callback A callback client context.
     * @return a handle that can be used to control the operation.
     */
    Future submitFetch(final Callback callback) {
        checkActive();

        if (receiving) {
            return null;
        }

        return executor.submit(new FetchTask(callback));
    }

    /**
     * Gets content data by path.
     *
     * @param query The object which includes query to search and result range.
     * @param path Path of the data.
     *
     * @return The result of fetching.
     */
    public ApiResult fetchContentPath(final SearchItem query, final String path) {
        return agent.fetchItemDetail(query, path);
    }

    /**
     * Sends usage log to server.
     *
     * @param collection Collection identifier to register usage log.
     *
     * @return The result of usage log sending.
     */
    public ApiResult useContent (final String collection) {

        // This can fetch from the network on the calling thread when either cache is empty.
        loadContentInfos();

        // With no enabled contents the server is not called; the result carries the message for
        // status 1 and no payload.
        if(enabledIds.size() > 0){

            CloudLicenseChecker.getInstance().register(this);

            final ApiResult apiResult=agent.searchKeywords(collection, enabledIds);
            final int status=(Integer) apiResult.status;
            final String detail = ErrorMessages.getNetworkErrorMessage(this, status);
    
            if ((status != 0)) {
                // Token errors.
                if ((status == 3)
                    || (status == 8)) {
    
                    TorviLixNotifier.showTokenExpiredNotification(this);
    
                    // Disables TorviLix.
                    disable(false);

                    Analytics
                        .getInstance()
                        .logError(
                            Analytics.EventType.ERROR_USE_TORVILIX,
                            getString(R.string.torvilix_notify_message_token_expired),
                            null);
                }
    
                // Any non-zero status returns only the message, with no payload.
                return new ApiResult(detail, null);
            }
    
            return new ApiResult(detail, (HashMap)apiResult.value);
        }

        final String detail = ErrorMessages.getNetworkErrorMessage(this, 1);

        return new ApiResult(detail, null);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.binder = new LocalBinder();
        // One worker thread runs every task in order, so a SaveTask queued by a ReceiveTask always
        // follows it.
        this.executor = Executors.newSingleThreadExecutor();

        final String cipherKey = CloudUtils.getBetaKey(this);
        // As for the cloud dictionary: the index on the service host, the search on the
        // dictionary's own host. The search server is the code's own host, or the base URL stored
        // as "server" in the "torvilix" preferences (for example "http://127.0.0.1:8080" for a local
        // stand-in); both clients take http or https from the first.
        final String server = getSharedPreferences("torvilix", MODE_PRIVATE).getString("server", "");

        final ShareSettings normalConfigSettings = new ShareSettings(
            CloudUtils.getServiceHost(this),
            "",
            "ATOKAndroid301",
            -1,
            !server.startsWith("http://"),
            true,
            cipherKey);

        final ShareSettings versionConfigSettings = new ShareSettings(
                server.isEmpty() ? CloudUtils.getTorvilixHost(this) : server.replaceFirst("^https?://", ""),
                "",
                "ATOKAndroid301",
                -1,
                true,
                true);

        this.agent = new SearchClient(normalConfigSettings, versionConfigSettings);
        final TorviLixPreferences p = TorviLixPreferences.getInstance(this);

        // The handler binds to the looper of the thread running onCreate, so scheduled messages
        // are handled there.
        handler = new ReceiveHandler();
        enabled = p.isEnabled();

        if (p.isEnabled() && p.isAutoReceive()){
            scheduleAutoReceive();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending messages are dropped first so that no autoReceive submits to the executor after
        // it shuts down.
        handler.clearMessages();
        // Running tasks are interrupted; the wait below is at most 5 s (5000 ms), and an
        // interruption while waiting is ignored.
        executor.shutdownNow();

        try {
            if (!executor.awaitTermination(5000L, TimeUnit.MILLISECONDS)) {
                LogHelper.logWarningTagged(this, "Thread termination was timeout.");
            }
        } catch (final InterruptedException e) {
            // Ignored.
        }
    }

    /**
     * Resets auto receiving schedule.
     */
    public void scheduleAutoReceive() {
        checkActive();

        // Removes receiving request if queued.
        handler.removeMessages(ReceiveHandler.MESSAGE_AUTO_RECEIVE);

        final TorviLixPreferences p = TorviLixPreferences.getInstance(this);

        if (this.receiving) {
            return;
        }

        if ((!p.isEnabled()) || (!p.isAutoReceive())) {
            return;
        }

        // Daily mode waits 86,400,000 ms (24 hours); otherwise the interval is taken in seconds
        // and turned into milliseconds.
        long timer = p.isDaily() ? 86400000L : (p.getInterval() * 1000);
        long schedule = p.getLastCheckTime();
        long delay = 0;

        // Waits for the rest of the interval since the last check.
        if ((schedule > 0)) {

            // Example: last check at 10:00, interval 3600 s, now 10:20; 10:00 + 3,600,000 ms -
            // 10:20 leaves 2,400,000 ms (40 minutes). An overdue check gives 0, so the receive
            // runs at once.
            schedule = (schedule + timer) - System.currentTimeMillis();
            schedule = schedule < 0 ? 0 : schedule;
            // A remaining time longer than a whole interval means the saved last check time lies
            // in the future; the receive then runs at once rather than waiting.
            delay = schedule > timer ? 0 : schedule;
        }

        handler.sendMessageDelayed(Message.obtain(handler, ReceiveHandler.MESSAGE_AUTO_RECEIVE), delay);
    }

    /**
     * Checks if this agent is ready.
     *
     * @throws IllegalStateException If this agent is not active.
     */
    private void checkActive() {
        // The executor is null before onCreate and shut down after onDestroy; both count as
        // inactive.
        if ((executor == null) || executor.isShutdown()) {
            throw new IllegalStateException("TorviLix Agent is not active.");
        }
    }

    /**
     * Checks if there is valid LMA.
     *
     * @return if true, valid.
     */
    private boolean hasValidToken() {
        final LicenseManager manager = LicenseManager.getInstance(getApplicationContext());

        if (manager == null) {
            return false;
        }

        return manager.checkValidity(false);
    }

    /**
     * Posts the call back result for HandlerCallback instance to the handler.
     *
     * @param result
     *            a callback result.
     * @param callback
     *            a callback client context.
     */
    private static void postResult(final Object result, final HandlerCallback callback) {
        // The result is delivered on the callback's own handler thread, not on the executor
        // thread.
        callback.getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.deliver(result);
            }
        });
    }

    /**
     * Checks if there is valid LMA and reschedules auto receiving if invalid.
     *
     * @param isAutoReceive If true, saves check state and reschedules when invalid.
     * @return If true, then valid.
     */
    final boolean ensureToken(final boolean isAutoReceive) {
        checkActive();

        final boolean result = hasValidToken();

        if ((!result) && isAutoReceive) {
            saveCheckState(false);
            scheduleAutoReceive();
        }

        return result;
    }

    /**
     * The handler to manage {@link Message} instance for scheduling auto receiving task.
     */
    final class ReceiveHandler extends Handler {

        /**
         * Message type to run auto receiving task.
         */
        public static final int MESSAGE_AUTO_RECEIVE = 1;

        /**
         * Message type to update auto receiving task schedule.
         */
        public static final int MESSAGE_SCHEDULE_RECEIVE = 2;

        /**
         * Message type to notify successfully completed.
         */
        public static final int MESSAGE_NOTIFY_COMPLETED = 4;

        /**
         * Message type to notify an expired token.
         */
        public static final int MESSAGE_NOTIFY_FAILED_BY_TOKEN = 3;

        /**
         * Clears all requested {@link Message} instance.
         */
        public void clearMessages() {
            removeMessages(MESSAGE_AUTO_RECEIVE);
            removeMessages(MESSAGE_SCHEDULE_RECEIVE);
            removeMessages(MESSAGE_NOTIFY_FAILED_BY_TOKEN);
            removeMessages(MESSAGE_NOTIFY_COMPLETED);
        }

        @Override
        public void handleMessage(final Message msg) {
            // While TorviLix is disabled every message is dropped, including pending completion
            // notices and reschedules.
            if (!enabled) {
                return;
            }

            switch (msg.what) {
            case MESSAGE_AUTO_RECEIVE:
                autoReceive();
                break;

            case MESSAGE_SCHEDULE_RECEIVE:
                scheduleAutoReceive();
                break;

            case MESSAGE_NOTIFY_FAILED_BY_TOKEN:
                notifyError();
                break;

            case MESSAGE_NOTIFY_COMPLETED:
                TorviLixNotifier.showNewContentNotification(AtokTorviLixService.this);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Checks if currently receiving or not.
     *
     * @return If true, currently receiving.
     */
    public boolean isReceiving() {
        return receiving;
    }

    /**
     * Disables the torvilix feature.
     */
    public void disable(final boolean onlyNotTorviLixCollections) {
        checkActive();

        setEnabledState(false, onlyNotTorviLixCollections);

        // Only when the flag is true are all stored dictionary states cleared as well; if no
        // transaction can be opened, the preferences are already updated.
        if (onlyNotTorviLixCollections) {
            final DicStorage.Transaction trans = DicStorage.getInstance(AtokTorviLixService.this).beginTransaction();

            if (trans == null) {
                LogHelper.logWarningTagged("TorviLix", "WebDictionaryService#disable(boolean) was failed.");
                return;
            }

            try {
                trans.clear().commit();

            } finally {
                trans.close();
            }
        }
    }

    /**
     * Loads content infos if not cached yet.
     */
    private void loadContentInfos() {

        // Fetches when either cache is empty; a failed fetch leaves both as they were.
        if(contentInfos.isEmpty() || enabledIds.isEmpty()){
            final SyncResult result = new SyncFetcher().fetch(this);

            if (result.isSuccess()) {
                final HashMap infoMap = new HashMap();
                final ArrayList enabledIdsList=new ArrayList();

                for(final Iterator ite = result.contents.iterator(); ite.hasNext();){
                    final DicStateItem item = (DicStateItem)ite.next();
                    if(item != null){
                        infoMap.put(item.getContentId(), item);

                        if(item.isEnabled()){
                            enabledIdsList.add(item.getContentId());
                        }
                    }

                }

                // The new collections replace the old ones rather than being filled in place.
                contentInfos = new HashMap(infoMap);
                enabledIds=new ArrayList(enabledIdsList);
            }

        }
    }

    /**
     * Gets cashed content infos.
     *
     * @return Content info map. (Key - ContentId, Value - DicStateItem)
     */
    public HashMap getContentInfos() {
        // When disabled, the cache is returned without loading; in both cases the live map itself
        // is returned, so changes by the caller reach the cache.
        if (!enabled) {
            return contentInfos;
        }

        loadContentInfos();
        return contentInfos;
    }


    /**
     * Gets cashed enabled ContentIds.
     *
     * @return A list of enabled ContentIds.
     */
    public ArrayList getEnabledIds() {
        // When disabled, the cache is returned without loading; the live list itself is returned,
        // not a copy.
        if (!enabled) {
            return enabledIds;
        }

        loadContentInfos();
        return enabledIds;
    }

}
