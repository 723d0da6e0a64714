/*
 * Runs keyword-feed synchronisation as a bound Android service, moving all network and database
 * work onto one background thread and posting results back through Handlers. A sync checks or
 * renews the session, downloads the content list, applies updates, then records timestamps and
 * schedules the next automatic run. Automatic runs are timed by MSG_START_RETRY messages on the
 * main-thread handler: scheduleNextSync posts one, startReceiveIfReady checks preconditions and
 * submits a SyncTask, and each SyncTask ends by posting MSG_SCHEDULE_NEXT, closing the loop. The
 * volatile busy flag is set only while a SyncTask runs, and the public entry points refuse new
 * work while it is set. The oldInfos snapshot is shared between downloads and ModifiedInfosTask so
 * that the local database is rewritten only when content actually changed.
 */
package com.taltero.mobile.core.feed;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.express.BatchResult;
import app.express.ContentEntry;
import app.express.ContentRecord;
import app.express.ContentsLoader;
import app.express.ContentsResult;
import app.express.ContentsUpdater;
import app.express.FailureResult;
import app.express.FeedDatabase;
import app.express.FeedListener;
import app.express.FeedListenerList;
import app.express.FeedPrefs;
import app.express.FlaggedResult;
import app.express.HandlerCallback;
import app.express.CodeMapper;
import app.express.StatusResult;
import app.express.UpdatesResult;
import app.express.UpdaterMethod;
import app.express.UpdaterMethodFactory;

import app.feed.Credentials;
import app.feed.FeedClient;

import app.net.ApiResult;
import app.net.NetworkUtils;

import app.notification.NotificationCanceller;

import cloud.garrobex.AuthToken;
import cloud.garrobex.CloudUtils;
import cloud.garrobex.ShareSettings;

import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.common.AbstractKeyboardStub;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.sync.AtokSyncIntentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class KeywordExpressService extends Service
{
    /**
     * The handler constants are the message "what" codes handled by ExpressHandler; clearMessages
     * removes all five kinds on destroy.
     */
    private static final int MSG_SCHEDULE_NEXT = 2;
    private static final int MSG_SHOW_EXPRESS_ERROR = 3;
    private static final int MSG_SHOW_MISSING_CONTENT = 4;
    private static final int MSG_SHOW_RECOVERY_NOTICE = 5;
    private static final int MSG_START_RETRY = 1;
    
    /**
     * Thirty minutes in milliseconds, used instead of the user's interval when the last automatic
     * attempt was skipped for lack of network or because another sync service was running.
     */
    private static final long SYNC_LONG_DELAY = 1800000;

    /**
     * Downloads the content list and, on success, replaces the oldInfos snapshot; runs on the
     * executor for startReceive and inline inside SyncTask with a null callback.
     */
    private final class ReceiveTask implements Callable<StatusResult>
    {
        /**
         * Cleared after the first delivery, so a task delivers its result to the callback at most
         * once.
         */
        private volatile KeywordExpressService.ReceiveCallback callback;
        
        ReceiveTask(KeywordExpressService.ReceiveCallback cb)
        {
            callback = cb;
        }
        
        /**
         * Builds a new map keyed by content id and publishes it in one assignment, so readers of
         * oldInfos never see a half-filled map; entries without a content record are skipped, and
         * a later duplicate id overwrites the earlier one.
         */
        private void buildInfoMap(List<ContentEntry> list)
        {
            HashMap localMap = new HashMap();
            Iterator<ContentEntry> localIterator = list.iterator();
            while(true)
            {
                if (!localIterator.hasNext())
                {
                    oldInfos = localMap;
                    return;
                }
                ContentEntry entry = localIterator.next();
                ContentRecord contentInfo = entry.getContent();
                if (contentInfo != null)
                {
                    localMap.put(contentInfo.getId(), contentInfo);
                }
            }
        }
        
        @Override
        public StatusResult call()
        {
            ContentsLoader loader;
            StatusResult status = null;
            try
            {
                loader = new ContentsLoader();
                // An empty stored session selects the legacy client name; requestSyncResult makes
                // the same choice, so both steps of a sync use one client identity.
                if (FeedPrefs.getInstance(KeywordExpressService.this).getJsSession().length() == 0)
                {
                    feedClient.setName("YOUR_LEGACY_APP_ID");
                }
                else
                {
                    feedClient.setName("YOUR_APP_ID");
                }
                status = loader.load(feedClient, KeywordExpressService.this);
                if (status.isSuccess())
                {
                    // The snapshot is rebuilt only on success, so a failed download keeps the
                    // previous snapshot for change detection.
                    buildInfoMap(status.items);
                }
            }
            finally
            {
                // A thrown exception leaves status null; the callback still receives
                // StatusResult(3), while the exception itself continues to the caller.
                if (status == null)
                {
                    status = new StatusResult(3);
                }
                if (callback != null)
                {
                    // Delivery happens on the callback's own Handler thread, not on the executor
                    // thread running this task.
                    postCallback(status, callback);
                }
                callback = null;
            }
            return status;
        }
    }
    
    /**
     * Marker type so startReceive callers pass a callback whose Handler receives the StatusResult.
     */
    public interface ReceiveCallback extends HandlerCallback
    {}
    
    /**
     * Created in onCreate, so it is bound to the looper of the thread that created the service;
     * all scheduling and notification work runs there, never on the executor.
     */
    final class ExpressHandler extends Handler
    {
        public void clearMessages()
        {
            removeMessages(MSG_START_RETRY);
            removeMessages(MSG_SCHEDULE_NEXT);
            removeMessages(MSG_SHOW_EXPRESS_ERROR);
            removeMessages(MSG_SHOW_MISSING_CONTENT);
            removeMessages(MSG_SHOW_RECOVERY_NOTICE);
        }
        
        @Override
        public void handleMessage(Message message)
        {
            // After onDestroy, any message still in flight is dropped so no sync starts and no
            // notification appears for a dead service.
            if (destroyed)
            {
                return;
            }
            switch (message.what)
            {
                case MSG_START_RETRY :
                {
                    startReceiveIfReady();
                    break;
                }
                case MSG_SCHEDULE_NEXT :
                {
                    scheduleNextSync();
                    break;
                }
                case MSG_SHOW_EXPRESS_ERROR :
                {
                    // arg1 carries the FlaggedResult code posted by a failed automatic SyncTask.
                    FeedNotifier.showErrorForCode(message.arg1, KeywordExpressService.this);
                    break;
                }
                case MSG_SHOW_MISSING_CONTENT :
                {
                    FeedNotifier.showNewGenresNotification(KeywordExpressService.this);
                    break;
                }
                case MSG_SHOW_RECOVERY_NOTICE :
                {
                    FeedNotifier.showReceivedNotification(KeywordExpressService.this);
                    break;
                }
            }
        }
    }

    /**
     * Same-process binding only: clients get the service object directly and call its methods.
     */
    public final class LocalBinder extends Binder
    {
        public KeywordExpressService getService()
        {
            return KeywordExpressService.this;
        }
    }
    
    /**
     * Persists a caller-supplied set of content records, but only when they differ from the last
     * known snapshot, then flags the dictionary for rebuilding.
     */
    private final class ModifiedInfosTask implements Runnable
    {
        private final HashMap infos;
        
        public ModifiedInfosTask(Map map)
        {
            // Copied at construction so later changes to the caller's map do not affect the queued
            // task.
            infos = new HashMap(map);
        }

        /**
         * Returns true as soon as one key is missing from the snapshot or one record differs; with
         * no snapshot yet it returns false, so nothing is saved before the first successful
         * download. Example: snapshot {a, b} and map {a} gives false, and the smaller size is only
         * logged.
         */
        private boolean hasModifiedInfos(Map map)
        {
            HashMap oldInfos = KeywordExpressService.this.oldInfos;
            if (oldInfos == null)
            {
                LogHelper.logWarningTagged(this, "containsModified : oldInfos is null");
                
                return false;
            }
            Iterator iterator = map.keySet().iterator();
            while (true)
            {
                if (!iterator.hasNext())
                {
                    if (map.size() < oldInfos.size())
                    {
                        LogHelper.logErrorTagged(this, "containsModified");
                        
                    }
                    return false;
                }
                Object  key = iterator.next();
                ContentRecord contentInfo2 = (ContentRecord)oldInfos.get(key);
                // A key absent from the snapshot counts as a new item and therefore as a
                // modification.
                if (contentInfo2 == null)
                {
                    return true;
                }
                ContentRecord contentInfo1 = (ContentRecord)map.get(key);
                if (isInfoChanged(contentInfo2, contentInfo1))
                {
                    return true;
                }
            }
        }
        
        private void markInfosChanged()
        {
            FeedPrefs.getInstance(KeywordExpressService.this).edit().setNeedRecreateDic(true).commit();
        }

        /**
         * Compares id, type, path (case-insensitive, so "A/x" equals "a/X"), title and enabled
         * state; any difference counts as a change.
         */
        private boolean isInfoChanged(ContentRecord oldInfo, ContentRecord newInfo)
        {
            if (!newInfo.getId().equals(oldInfo.getId()))
            {
                return true;
            }
            if (newInfo.getType() != oldInfo.getType())
            {
                return true;
            }
            if (!newInfo.getPath().equalsIgnoreCase(oldInfo.getPath()))
            {
                return true;
            }
            if (!newInfo.getTitle().equals(oldInfo.getTitle()))
            {
                return true;
            }
            if (!(newInfo.isEnabled() == oldInfo.isEnabled()))
            {
                return true;
            }
            return false;
        }
        
        @Override
        public void run()
        {
            // Skipping unchanged input avoids a database write and a needless dictionary rebuild.
            if (!hasModifiedInfos(infos))
            {
                return;
            }
            
            FeedDatabase.Editor voiceDbEditor = FeedDatabase.getInstance(KeywordExpressService.this).openEditor();
            
            // A null editor means the database could not be opened; the snapshot and the rebuild
            // flag are left untouched.
            if (voiceDbEditor == null)
            {
                LogHelper.logWarningTagged("Express", "Saving content infos was failed.");

                return;
            }
            try
            {
                Iterator iterator;
                for (iterator = infos.values().iterator(); iterator.hasNext();)
                {
                    ContentRecord contentInfo = (ContentRecord)iterator.next();
                    voiceDbEditor.insertContent(contentInfo);
                }
                
                // The snapshot and the rebuild flag are updated only after commit returns, so a
                // failed insert leaves them as they were.
                voiceDbEditor.commit();

                KeywordExpressService.this.oldInfos = new HashMap(infos);
                markInfosChanged();
            }
            finally
            {
                // Always closes the editor, including when an insert or the commit throws.
                voiceDbEditor.close();
            }
        }
    }

    /**
     * One full sync: session check, content download, then batch update, reporting each step to
     * the listeners and always finishing with bookkeeping and a reschedule.
     */
    private final class SyncTask implements Callable<FlaggedResult>
    {
        private final boolean isAutomatic;
        /**
         * Records the current step (1 session, 2 download, 3 update), so a failure result can
         * report where it stopped; for example, an exception inside runExpress yields
         * FlaggedResult(3, 3, automatic).
         */
        private volatile int phase;
        
        SyncTask(boolean automatic)
        {
            isAutomatic = automatic;
        }
        
        private StatusResult runFallbackReceive()
        {
            phase = 2;
            listers.notifyState(2);
            // Runs inline on this executor thread; submitting it to the single-thread executor
            // instead would wait behind this task.
            KeywordExpressService.ReceiveTask receiveTask = new KeywordExpressService.ReceiveTask(null);
            StatusResult statusResult = receiveTask.call();
            return statusResult;
        }

        private BatchResult runExpress(List items)
        {
            phase = 3;
            listers.notifyState(3);
            // Type 1 selects the update method; the listeners are passed on so per-item progress
            // reaches them.
            UpdaterMethod updaterMethod = UpdaterMethodFactory.create(1, KeywordExpressService.this);
            ContentsUpdater contentsUpdater = new ContentsUpdater(updaterMethod);
            BatchResult batchResult = contentsUpdater.update(items, feedClient, KeywordExpressService.this, listers);
            return batchResult;
        }

        /**
         * Validates or renews the session and returns a FailureResult whose success lets the sync
         * continue; on success the refreshed session is stored where the next run will read it.
         */
        private FailureResult requestSyncResult()
        {
            phase = 1;
            FeedPrefs voicePrefs = FeedPrefs.getInstance(KeywordExpressService.this);
            String jsSession = voicePrefs.getJsSession();

            listers.notifyState(1);
            FailureResult failureResult = null;

            try
            {
                int failureCode;
                // With no stored session the legacy route is used: take the license checker's
                // session key, then replace it with a fresh token if authentication returns status
                // 0.
                if (jsSession.length() == 0)
                {
                    feedClient.setName("YOUR_LEGACY_APP_ID");
                    jsSession = CloudLicenseChecker.getInstance().getSessionKey(KeywordExpressService.this).getValue();
                    ApiResult apiResult = CloudLicenseChecker.getInstance().requestAuth(KeywordExpressService.this);
                    if (((Integer)apiResult.status).intValue() == 0)
                    {
                        jsSession = ((AuthToken)apiResult.value).getToken();
                    }
                    failureCode = CodeMapper.toLegacyCode((Integer)apiResult.status);
                }
                else
                {
                    String jsUser = voicePrefs.getJsUser();
                    feedClient.setName("YOUR_APP_ID");
                    
                    feedClient.setCredentials(jsUser, jsSession);
                    // The modern route authenticates the client with the stored user and session,
                    // then maps the connection check to an error code.
                    failureCode = CodeMapper.toErrorCode(feedClient.checkConnection(jsUser));
                }
                // Code 101 is reported as 104, so both routes share one code for that outcome.
                if (failureCode == 101)
                {
                    failureCode = 104;
                }
                FailureResult failureResult1 = new FailureResult(failureCode);
                failureResult = failureResult1;
            }
            finally
            {
                // If an exception escaped the try, failureResult is still null; code 100 is used
                // for the preference handling here, and the exception then continues to call().
                if (failureResult == null)
                {
                    failureResult = new FailureResult(100);
                }
                if (failureResult.isSuccess())
                {
                    // The client name set above selects where the session is saved: the license
                    // checker's preferences for the legacy route, feed preferences for the other.
                    if ("YOUR_LEGACY_APP_ID".equals(feedClient.getName()))
                    {
                        CloudLicenseChecker.getInstance(KeywordExpressService.this).getPrefs().setSession(jsSession).apply();
                    }
                    else
                    {
                        Credentials credentials = (Credentials)feedClient.fetchStatus().value;
                        String session = credentials.getSessionKey();
                        FeedPrefs voicePrefs1 = FeedPrefs.getInstance(KeywordExpressService.this);
                        voicePrefs1.edit().setJsSession(session).commit();
                    }
                }
                else if (failureResult.isRetryable())
                {
                    // A retryable failure writes disable(false) so the feature stays switched on
                    // for the next attempt.
                    FeedPrefs voicePrefs1 = FeedPrefs.getInstance(KeywordExpressService.this);
                    voicePrefs1.edit().disable(false).commit();
                }
            }
            return failureResult;
        }

        @Override
        public FlaggedResult call()
        {
            // busy stays set until the finally block, which blocks startReceive, the submit
            // methods and scheduling for the whole sync.
            busy = true;
            this.phase = 1;
            StatusResult statusResult = null;
            FlaggedResult flaggedResult1 = null;
            FlaggedResult flaggedResult = null;
            try
            {
                // Listeners learn first whether this run is automatic or user-started.
                listers.notifyFlag(isAutomatic);
                FailureResult failureResult = requestSyncResult();
                if (failureResult.isSuccess())
                {
                    statusResult = runFallbackReceive();
                    if (statusResult.isSuccess())
                    {
                        // Only a successful download reaches the update step; each earlier failure
                        // returns a result built from that step's own status.
                        BatchResult batchResult = runExpress(statusResult.items);
                        FlaggedResult flaggedResult2 = FlaggedResult.fromListResult(batchResult, isAutomatic);
                        flaggedResult = flaggedResult2;
                    }
                    else
                    {
                        FlaggedResult flaggedResult2 = FlaggedResult.fromStatus(statusResult, isAutomatic);
                        flaggedResult = flaggedResult2;
                        // Returned as is; the finally block substitutes a fallback only for its own work.
                        return flaggedResult;
                    }
                }
                else
                {
                    FlaggedResult flaggedResult2 = FlaggedResult.fromList(failureResult, isAutomatic);
                    flaggedResult = flaggedResult2;
                    return flaggedResult;
                }
            }
            catch (Exception e)
            {
                LogHelper.logWarningWithCause("Express Agent", "receive() was failed.", e);

                // Exceptions from the steps are logged and turned into code 3 tagged with the
                // phase reached, rather than thrown to the Future.
                FlaggedResult flaggedResult2 = new FlaggedResult(phase, 3, isAutomatic);
                flaggedResult = flaggedResult2;
            }
            finally
            {
                busy = false;
                // A path that neither returned nor caught an exception still gets a code-3 result
                // for the current phase, so the code below always has a result.
                if (flaggedResult == null)
                {
                    flaggedResult = new FlaggedResult(phase, 3, isAutomatic);
                    flaggedResult1 = flaggedResult;
                }
                else
                {
                    flaggedResult1 = flaggedResult;
                }
                // Code 500 turns automatic sync off, so the scheduler stops posting runs until the
                // preference is re-enabled.
                if (flaggedResult1.code == 500)
                {
                    FeedPrefs voicePrefs = FeedPrefs.getInstance(KeywordExpressService.this);
                    if (voicePrefs.isAutoEnabled())
                    {
                        FeedPrefs.Editor commit = voicePrefs.edit();
                        FeedPrefs.Editor newEditor = commit.setAutoEnabled(false);
                        newEditor.commit();
                    }
                }
                // The completion time is always written, and the success time only on success;
                // both feed the next scheduling delay.
                saveSyncTimestamp(flaggedResult1.isSuccess());
                listers.notifyResult(flaggedResult1);
                getDefaultConfig();
                // Only automatic runs raise an error notification, posted to the main thread with
                // the result code in arg1; user-started runs report only through the listeners.
                if (isAutomatic && !flaggedResult1.isSuccess())
                {
                    Handler handler1 = KeywordExpressService.this.handler;
                    Handler handler2 = KeywordExpressService.this.handler;
                    Message obtainMessage = handler2.obtainMessage(3, flaggedResult1.code, 0);
                    handler1.sendMessageDelayed(obtainMessage, 1);
                }
                // statusResult is null if the sync stopped at the session step, so the
                // missing-content notice can only follow a download.
                if (statusResult != null)
                {
                    if (statusResult.hasMissingItem())
                    {
                        Handler handler1 = KeywordExpressService.this.handler;
                        Handler handler2 = KeywordExpressService.this.handler;
                        Message obtainMessage = handler2.obtainMessage(4);
                        handler1.sendMessageDelayed(obtainMessage, 1);
                    }
                }
                // A flagged result leads to a notification only when the user enabled
                // notify-on-receive.
                if (flaggedResult1.flagged)
                {
                    FeedPrefs voicePrefs2 = FeedPrefs.getInstance(KeywordExpressService.this);
                    if (voicePrefs2.isNotifyOnReceive())
                    {
                        Handler handler1 = KeywordExpressService.this.handler;
                        Handler handler2 = KeywordExpressService.this.handler;
                        Message obtainMessage = handler2.obtainMessage(5);
                        handler1.sendMessageDelayed(obtainMessage, 1);
                    }
                }
                // Posted in every case, so each finished sync, successful or not, arranges the
                // next automatic run.
                Handler handler1 = KeywordExpressService.this.handler;
                handler1.sendEmptyMessage(MSG_SCHEDULE_NEXT);
            }
            return flaggedResult1;
        }
    }

    /**
     * Receives state, flag, progress and result events from the executor thread; emptied on both
     * create and destroy.
     */
    private final FeedListenerList listers;

    private volatile FeedClient feedClient;
    /**
     * Last known content records keyed by id; replaced as a whole, never changed in place, and
     * null until the first successful download.
     */
    private volatile HashMap oldInfos;
    private volatile ExpressHandler handler;
    /**
     * True only while a SyncTask runs; read from several threads without locking, so it guards
     * against new work on a best-effort basis.
     */
    private volatile boolean busy;
    private LocalBinder binder;
    /**
     * A single thread, so sync, download, lookup and save tasks run one at a time in submission
     * order.
     */
    private ExecutorService executor;
    private boolean destroyed;
    
    public KeywordExpressService()
    {
        listers = new FeedListenerList();
    }

    private static AbstractKeyboardStub getDefaultConfig()
    {
        return null;
    }

    /**
     * Handles MSG_START_RETRY: checks each precondition in turn and submits an automatic sync only
     * if all pass.
     */
    private void startReceiveIfReady()
    {
        if (busy)
        {
            return;
        }
            
        FeedPrefs voicePrefs = FeedPrefs.getInstance(this);
        
        // A disabled feature or disabled auto-sync simply stops the chain; nothing is rescheduled.
        if ((!voicePrefs.isEnabled()) || (!voicePrefs.isAutoEnabled()))
        {
            return;
        }

        // Missing connectivity records an attempt with the retry flag, so the next try waits
        // SYNC_LONG_DELAY instead of the user interval.
        if (voicePrefs.isAutoWifiOnly())
        {
            if (!NetworkUtils.isWifiConnected(this))
            {
                markSyncAttempt();
                return;
            }
        }
        else
        {
            if (!NetworkUtils.isNetworkAvailable(this))
            {
                markSyncAttempt();
                return;
            }
        }
        
        // Without a valid license, checkSyncAllowed has already saved the timestamp and
        // rescheduled; error code 5 is then shown.
        if (!checkSyncAllowed(true))
        {
            FeedNotifier.showErrorForCode(5, this);
            return;
        }
        
        // Yields to another sync service that is already running, with the same long retry.
        if (SystemUtils.isServiceRunning(getApplicationContext(), AtokSyncIntentService.class.getCanonicalName()))
        {
            markSyncAttempt();
            return;
        }
        
        executor.submit(new SyncTask(true));
    }

    private boolean canSync()
    {
        LicenseManager licenseManager = LicenseManager.getInstance(getApplicationContext());
        // A null manager counts as no license.
        boolean hasLicense = (licenseManager != null) && licenseManager.checkValidity(false);

        return hasLicense;
    }

    /**
     * Public methods call this first; after onDestroy shuts the executor down, they throw
     * IllegalStateException instead of queueing work.
     */
    private void ensureActive()
    {
        if ((executor == null) || (executor.isShutdown()))
        {
            throw new IllegalStateException("Keyword Express Agent is not active.");
        }
    }

    /**
     * Synchronized so two writers do not interleave edits to the same preferences.
     */
    private synchronized void saveSyncTimestamp(boolean receiveSucceeded)
    {
        long completedAt = System.currentTimeMillis();
        FeedPrefs voicePrefs = FeedPrefs.getInstance(this);
        FeedPrefs.Editor editor = voicePrefs.edit();
        editor.setLastUpdateCompleted(completedAt);
        if (receiveSucceeded)
        {
            editor.setLastReceivedSucceed(completedAt);
        }
        // Any completed or aborted run clears the retry flag, so the following delay returns to
        // the user interval.
        editor.setRetryRequested(false);
        editor.commit();
    }

    /**
     * Setting the completion time to now makes scheduleNextSync count the long delay from this
     * moment.
     */
    private void markSyncAttempt()
    {
        FeedPrefs prefs = FeedPrefs.getInstance(this);
        FeedPrefs.Editor edit = prefs.edit();
        edit.setRetryRequested(true);
        edit.setLastUpdateCompleted(System.currentTimeMillis());
        edit.commit();
        scheduleNextSync();
    }
    
    /**
     * Hands data to the callback on the callback's Handler thread, keeping delivery off the
     * executor thread.
     */
    private static void postCallback(final Object data, final HandlerCallback handlerCallback)
    {
        Handler handler = handlerCallback.getHandler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                handlerCallback.deliver(data);
            }
        });
    }
    
    /**
     * Replaces any pending automatic run with one timed from the last completion; must be called
     * on an active service.
     */
    public void scheduleNextSync()
    {
        ensureActive();
        ExpressHandler handler = this.handler;
        // Removed before the busy check, so calling this during a sync cancels any pending start,
        // and the sync's own MSG_SCHEDULE_NEXT posts the next one.
        handler.removeMessages(MSG_START_RETRY);
        
        FeedPrefs voicePrefs = FeedPrefs.getInstance(this);

        if (busy)
        {
            return;
        }

        if ((!voicePrefs.isEnabled()) || (!voicePrefs.isAutoEnabled()))
        {
            return;
        }
        
        long interval;
        
        if (voicePrefs.isRetryRequested())
        {
            interval = SYNC_LONG_DELAY;
        }
        else
        {
            // Example: 3600 seconds gives an interval of 3,600,000 ms.
            interval = 1000 * voicePrefs.getAutoIntervalSeconds();
        }
        
        // With no recorded completion the run starts at once.
        long delay = 0;
        long lastCompleted = voicePrefs.getLastUpdateCompleted();
        // Example: interval 3,600,000 with the last run 600,000 ms ago gives dueAt 3,000,000, used
        // as the delay; an overdue run clamps to 0.
        if (lastCompleted > 0)
        {
            long dueAt = lastCompleted + interval - (System.currentTimeMillis());
            if (dueAt < 0)
            {
                dueAt = 0;
            }
            // A completion time in the future (clock moved back) makes dueAt exceed the interval;
            // the delay then stays 0 and the run starts immediately.
            if (dueAt <= interval)
            {
                delay = dueAt;
            }
        }

        Message message = Message.obtain(this.handler, MSG_START_RETRY);
        this.handler.sendMessageDelayed(message, delay);
    }
    
    void addListener(FeedListener listener)
    {
        listers.addListener(listener);
    }
    
    /**
     * With notifyOnSkip set, a missing license still counts as a finished run: the timestamp is
     * saved and the next run scheduled, so the automatic chain keeps going.
     */
    final boolean checkSyncAllowed(boolean notifyOnSkip)
    {
        ensureActive();
        boolean allowed = canSync();
        if (!allowed && notifyOnSkip)
        {
            saveSyncTimestamp(false);
            scheduleNextSync();
        }
        return allowed;
    }
    
    /**
     * Loads the update summary on the executor; returns null without queueing while a sync runs.
     */
    Future submitFetchInfo(final HandlerCallback receiveCallback)
    {
        if (busy)
        {
            return null;
        }
        return executor.submit(new Callable()
        {
            @Override
            public UpdatesResult call()
            {
                UpdatesResult result = null;
                try
                {
                    FeedDatabase database = FeedDatabase.getInstance(KeywordExpressService.this);
                    result = database.loadUpdates();
                }
                finally
                {
                    // A null or failed load still notifies the callback, with code 300 and an
                    // empty list.
                    if (result == null)
                    {
                        result = new UpdatesResult(300, 0, 0, new ArrayList());
                    }
                    postCallback(result, receiveCallback);
                }
                return result;
            }
        });
    }
    
    /**
     * Loads the words updated for one keyword since queryStartTime; the fallback result keeps that
     * start time so the caller can match it.
     */
    Future submitGetKeywordInfo(String keywordId, long queryStartTime, final HandlerCallback receiveCallback)
    {
        final String targetId = keywordId;
        final long startTime = queryStartTime;
        if (busy)
        {
            return null;
        }
        return executor.submit(new Callable()
        {
            @Override
            public ContentsResult call()
            {
                ContentsResult result = null;
                try
                {
                    FeedDatabase database = FeedDatabase.getInstance(KeywordExpressService.this);
                    result = database.loadUpdatedWords(targetId, startTime);
                }
                finally
                {
                    if (result == null)
                    {
                        result = new ContentsResult(300, startTime, 0, new ArrayList());
                    }
                    postCallback(result, receiveCallback);
                }
                return result;
            }
        });
    }

    /**
     * User-started sync; returns null while another sync runs, otherwise the Future of its
     * FlaggedResult.
     */
    Future submitSync()
    {
        ensureActive();
        if (busy)
        {
            return null;
        }
        return this.executor.submit(new SyncTask(false));
    }
    
    void removeListener(FeedListener listener)
    {
        listers.removeListener(listener);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
    
    /**
     * Sets up the binder, executor and client, then starts the automatic chain if enabled; the
     * executor must exist before scheduleNextSync, whose ensureActive checks it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        destroyed = false;
        binder = new LocalBinder();
        executor = Executors.newSingleThreadExecutor();
        String key = CloudUtils.getBetaKey(this);

        FeedPrefs voicePrefs2 = FeedPrefs.getInstance(this);
        String jsSession = voicePrefs2.getJsSession();
        String host;
        // The stored session decides the client name, matching the choice made before each
        // download and session check.
        if (jsSession.length() == 0) {
            host = "YOUR_LEGACY_APP_ID";
        }
        else {
            host = "YOUR_APP_ID";
        }

        // The feed server setting (host:port over plain http, a local server in tests) stands in
        // for the feed's own host when it is set.
        String server = voicePrefs2.getServer();
        ShareSettings settings = server.length() > 0
                ? new ShareSettings(server, "/feed/", host, -1, false, true, key)
                : new ShareSettings("keywords.example", "/feed/", host, -1, true, true, key);
        feedClient = new FeedClient(settings);

        // Built here, on the thread onCreate runs on, so scheduling messages are handled on that
        // thread.
        handler = new ExpressHandler();
        // Clears listeners left over from an earlier instance before clients bind.
        listers.clearListeners();
        FeedPrefs voicePrefs = FeedPrefs.getInstance(this);
        
        if ((!voicePrefs.isEnabled()) || (!voicePrefs.isAutoEnabled()))
        {
            return;
        }
        scheduleNextSync();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Set before clearing messages, so a message already being dispatched is ignored too.
        destroyed = true;
        handler.clearMessages();
        // Interrupts a running task and discards queued ones, then waits up to five seconds; an
        // interrupted wait is ignored and shutdown continues.
        executor.shutdownNow();
        try
        {
            boolean success = executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
            if (!success)
            {
                LogHelper.logWarningTagged(this, "Thread termination was timeout.");
            }
        }
        catch (InterruptedException ex)
        {
            
        }
        listers.clearListeners();
    }
    
    /**
     * Queues the save behind any running task, so it compares against the snapshot left by an
     * earlier download.
     */
    public void saveModifiedInfos(Map map)
    {
        ensureActive();
        executor.submit(new ModifiedInfosTask(map));
    }

    /**
     * Stores the disabled flag; disabling also clears notifications and wipes the feed database,
     * while enabling changes only the flag.
     */
    public void disable(boolean disabled)
    {
        ensureActive();
        
        FeedPrefs voicePrefs = FeedPrefs.getInstance(this);
        voicePrefs.edit().disable(disabled).commit();

        if (disabled)
        {
            NotificationCanceller.clearNotifications(this);
            
            // With no editor the database is left as it is, but the disabled flag has already been
            // committed above.
            FeedDatabase.Editor voiceDbEditor = FeedDatabase.getInstance(this).openEditor();
            
            if (voiceDbEditor == null)
            {
                LogHelper.logWarningTagged("Express", "KeywordExpressService#disable(boolean) was failed.");
                
                return;
            }
            
            try
            {
                voiceDbEditor.clearAll().commit();
            }
            finally
            {
                voiceDbEditor.close();
            }
        }
    }
    
    public boolean isBusy()
    {
        return busy;
    }
    
    /**
     * Returns null while a sync runs; otherwise queues a download whose result reaches
     * receiveCallback.
     */
    public Future startReceive(ReceiveCallback receiveCallback)
    {
        if (busy)
        {
            return null;
        }
        return executor.submit(new ReceiveTask(receiveCallback));
    }
}
