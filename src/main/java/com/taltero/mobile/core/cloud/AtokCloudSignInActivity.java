/*
 * Signs the user into a cloud account, then fetches content for up to three bound local services
 * and lets the user pick which ones to enable. onCreate binds the keyword feed, dictionary lookup
 * and cloud prediction services, and their connections fill in the service fields later.
 * performSignIn starts the sign-in. On success, signInCallback starts a worker thread running
 * awaitAndShowResult, which starts each licensed, bound service's fetch and blocks on readyLatch.
 * Each service callback records an error string or saves its content. Once all three counts are
 * gone, the services dialog is posted to mainHandler, onPrepareDialog hides unusable boxes, and
 * the OK listener enables the checked services and finishes.
 */
package com.taltero.mobile.core.cloud;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import analytics2.Analytics;
import app.cloud.dic.CloudErrors;
import quatetix.SyncBatch;
import cloud.garrobex.ApiStatus;
import cloud.garrobex.CloudUtils;
import dialogs.AlertDialogBuilder;
import app.express.ContentEntry;
import app.express.ContentRecord;
import app.express.FeedPrefs;
import app.express.StatusResult;
import feeddata.GenreItem;
import setup.AppSetup;
import app.torvilix.ErrorMessages;
import sync.SyncResult;

import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.common.JustAccountSignInActivity;
import com.taltero.mobile.core.counter.PassportCounterSettingsActivity;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.taltero.mobile.core.torvilix.AtokTorviLixService;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * ATOKクラウドサービスへサインインし、利用するサービスを有効化する画面
 */
public final class AtokCloudSignInActivity extends JustAccountSignInActivity {

    /** サービス選択ダイアログのID */
    private static final int SERVICES_DIALOG_ID = 1;

    /**
     * One count per service. A count is taken either by that service's result callback or by
     * awaitAndShowResult when the service is not started, so await returns only when every service
     * is settled.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(3);

    /**
     * Pending service fetches, kept so onDestroy can cancel them; each callback sets its own field
     * back to null when it runs.
     */
    private Future feedFuture;
    private Future torviLixFuture;
    private Future cloudDicFuture;

    /**
     * Pending sign-in request; performSignIn cancels it before starting another, and the sign-in
     * callback clears it.
     */
    private Future signInFuture;

    /**
     * At most one error dialog is kept; showErrorDialog dismisses the previous one before
     * replacing it.
     */
    private Dialog errorDialog;

    private KeywordExpressService keywordExpressService;

    private AtokTorviLixService torviLixService;

    private Handler mainHandler;

    private CloudLicenseChecker cloudSignInClient;

    private AtokCloudDicService cloudDicService;

    /**
     * A non-null value is the message for a failed fetch, written by that service's callback;
     * onPrepareDialog reads it to hide the checkbox and show the message. It stays null when the
     * fetch worked or was not started.
     */
    private volatile String feedError = null;

    private volatile String torviLixError = null;

    private volatile String cloudDicError = null;

    /**
     * Read from the "tutorial" intent extra; it changes the layout in onCreate and what happens on
     * OK and on cancel.
     */
    boolean tutorialMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Toolbar _toolbar = (Toolbar) findViewById(R.id.tool_bar);
        tutorialMode = getIntent().getBooleanExtra("tutorial", false);
        // Tutorial mode locks portrait, shows the tutorial header and hides the toolbar instead of
        // using it as the action bar.
        if (tutorialMode) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            final View header = findViewById(R.id.tutorial_header);
            header.setVisibility(View.VISIBLE);
            _toolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(_toolbar);
        }

        final Intent _keywordExpressIntent =
                new Intent(getApplicationContext(), KeywordExpressService.class);

        // Binding is asynchronous: the service fields stay null until the matching connection
        // reports in, which is why awaitAndShowResult checks them for null.
        bindService(_keywordExpressIntent, keywordExpressConnection, Context.BIND_AUTO_CREATE);

        final Intent _torviLixIntent =
                new Intent(getApplicationContext(), AtokTorviLixService.class);

        bindService(_torviLixIntent, torviLixConnection, Context.BIND_AUTO_CREATE);

        final Intent _cloudDicIntent =
                new Intent(getApplicationContext(), AtokCloudDicService.class);
        bindService(_cloudDicIntent, cloudDicConnection, Context.BIND_AUTO_CREATE);

        dismissErrorDialog();
        // A plain Handler uses the looper of the current thread, the UI thread in onCreate; every
        // callback hands it to its service through getHandler, and awaitAndShowResult posts the
        // dialog on it.
        mainHandler = new Handler();
        cloudSignInClient = CloudLicenseChecker.getInstance(this);
        addManualLink();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only SERVICES_DIALOG_ID is built here; any other id goes to the base class.
        switch (id) {
            case SERVICES_DIALOG_ID: {
                break;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }

        // Not cancelable, so the dialog can only be closed through OK.
        final AlertDialog.Builder _dialogBuilder = AlertDialogBuilder.newBuilder(this)
                .setTitle(getString(R.string.atok_cloud_service))
                .setCancelable(false);

        final LayoutInflater _inflater = LayoutInflater.from(this);
        final View _content = _inflater.inflate(R.layout.dlg_cloud_signin, null);
        _dialogBuilder.setPositiveButton(R.string.ok,okClickListener);
        _dialogBuilder.setView(_content);

        return _dialogBuilder.create();
    }

    private final DialogInterface.OnClickListener okClickListener =  new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface aDialog, int whichButton) {
            // The checkbox fields are null until onPrepareDialog has run, hence the null checks;
            // each checked box enables its service, and the feed is enabled by committing its
            // preferences and scheduling its next sync.
            if ((feedCheckBox != null)&&(feedCheckBox.isChecked())) {
                //キーワードExpressの有効化
                FeedPrefs
                        .getInstance(AtokCloudSignInActivity.this)
                        .edit().enable().commit();
                keywordExpressService.scheduleNextSync();
            }
            if ((torviLixCheckBox != null)&&(torviLixCheckBox.isChecked())) {
                //ATOKクラウド辞典検索の有効化
                torviLixService.setEnabledState(true, true);
            }
            if ((cloudDicCheckBox != null)&&(cloudDicCheckBox.isChecked())) {
                //ATOKクラウド推測変換の有効化
                cloudDicService.setCloudEnabled(true, true);
            }
            if ((nantokaDicCheckBox != null)&&(nantokaDicCheckBox.isChecked())) {
                //なんとか推測辞典の有効化
                cloudDicService.setNantokEnabled(true, true);
            }

            // In tutorial mode the credentials go back to the caller as "userName" and "password"
            // extras with RESULT_OK. Otherwise the counter settings screen is opened with the same
            // credentials, but only when sending is not configured and the counter is available.
            // finish runs in every case.
            if (tutorialMode) {
                final Intent i = new Intent();
                i.putExtra("userName", getUserIdText());
                i.putExtra("password", getPasswordText());
                setResult(RESULT_OK, i);
            } else if (!AppSetup.isSendConfigured(AtokCloudSignInActivity.this) && AppSetup.isCounterAvailable(AtokCloudSignInActivity.this)) {
                PassportCounterSettingsActivity.launchWithCredentials(
                        AtokCloudSignInActivity.this, getUserIdText(), getPasswordText());
            }

            finish();
        }
    };

    @Override
    protected String getSavedUserId() {
        // Falls back in order: the cloud checker's user id, then the license manager's client
        // username, then the sync preferences user id. TextUtils.isEmpty treats null and "" alike,
        // so the result can still be empty when all three are.
        CloudLicenseChecker checker = CloudLicenseChecker.getInstance(this);
        String currentUserId = checker.getUserId();
        if (TextUtils.isEmpty(currentUserId)) {
            currentUserId = LicenseManager
                    .getInstance(getApplicationContext()).getClientUsername();
            if (TextUtils.isEmpty(currentUserId)) {
                currentUserId = SyncPreferences.getUserId();
            }
        }
        return currentUserId;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // This runs each time the dialog is shown, so boxes are looked up again and hidden from
        // the current license state and error fields.
        if (id == SERVICES_DIALOG_ID) {
            CloudLicenseChecker checker = CloudLicenseChecker.getInstance(this);

            feedCheckBox = (CheckBox) dialog.findViewById(R.id.FeedBox);
            torviLixCheckBox = (CheckBox) dialog.findViewById(R.id.TorviLixBox);
            cloudDicCheckBox = (CheckBox) dialog.findViewById(R.id.CloudDicBox);
            nantokaDicCheckBox = (CheckBox) dialog.findViewById(R.id.NantokaDicBox);
            if (!checker.isKeywordExpressAvailable()) {
                feedCheckBox.setVisibility(View.GONE);
                feedCheckBox.setChecked(false);
            }
            // A licensed lookup box is hidden only if the bound service reports zero content
            // infos; if that service is not bound the box stays visible.
            if (checker.isTorviLixAvailable()) {
                if (torviLixService != null && torviLixService.getContentInfos().size() == 0) {
                    torviLixCheckBox.setVisibility(View.GONE);
                    torviLixCheckBox.setChecked(false);
                }
            } else {
                torviLixCheckBox.setVisibility(View.GONE);
                torviLixCheckBox.setChecked(false);
            }
            if (!checker.isCloudDicAvailable()) {
                // 「推測変換」「なんとか辞典」の選択肢はどちらも表示しない
                cloudDicCheckBox.setVisibility(View.GONE);
                cloudDicCheckBox.setChecked(false);
                nantokaDicCheckBox.setVisibility(View.GONE);
                nantokaDicCheckBox.setChecked(false);
            }

            // An error overrides the license checks: the box is unchecked, disabled and hidden,
            // the message is shown, and the error is logged to analytics.
            if (feedError != null) {
                TextView error = (TextView) dialog.findViewById(R.id.FeedError);
                error.setText("ATOKキーワードExpress:" + feedError);
                error.setVisibility(View.VISIBLE);
                feedCheckBox.setChecked(false);
                feedCheckBox.setEnabled(false);
                feedCheckBox.setVisibility(View.GONE);
                Analytics.getInstance().logError(Analytics.EventType.ERROR_ACTIVATE_CLOUD_SERVICE, "ATOKキーワードExpress:" + feedError, null);
            }

            if (torviLixError != null) {
                TextView error = (TextView) dialog.findViewById(R.id.TorviLixError);
                error.setText("ATOKクラウド辞典検索:" + torviLixError);
                error.setVisibility(View.VISIBLE);
                torviLixCheckBox.setChecked(false);
                torviLixCheckBox.setEnabled(false);
                torviLixCheckBox.setVisibility(View.GONE);
                Analytics.getInstance().logError(Analytics.EventType.ERROR_ACTIVATE_CLOUD_SERVICE, "ATOKクラウド辞典検索:" + torviLixError, null);
            }

            // A single cloudDicError hides both the prediction box and the nantoka dictionary box.
            if (cloudDicError != null) {
                TextView error = (TextView) dialog.findViewById(R.id.CloudDicError);
                error.setText("ATOKクラウド推測変換:" + cloudDicError);
                error.setVisibility(View.VISIBLE);
                // 「推測変換」「なんとか辞典」はどちらも同じサービスで処理されるため、エラーも共通
                cloudDicCheckBox.setChecked(false);
                cloudDicCheckBox.setEnabled(false);
                cloudDicCheckBox.setVisibility(View.GONE);
                nantokaDicCheckBox.setChecked(false);
                nantokaDicCheckBox.setEnabled(false);
                nantokaDicCheckBox.setVisibility(View.GONE);
                Analytics.getInstance().logError(Analytics.EventType.ERROR_ACTIVATE_CLOUD_SERVICE, "ATOKクラウド推測変換:" + cloudDicError, null);
            }
        }
    }

    private final KeywordExpressService.ReceiveCallback keywordExpressCallback
            = new KeywordExpressService.ReceiveCallback() {
        @Override
        public void deliver(Object result) {
            handleResult((StatusResult) result);
        }

        private void updateGenres(List<ContentEntry> entries) {
            List<GenreItem> genreItems = new ArrayList<GenreItem>();
            for (ContentEntry e : entries) {
                GenreItem g = GenreItem.from(e, true);
                genreItems.add(g);
            }
            keywordExpressService.saveModifiedInfos(toMap(genreItems));
        }

        public void handleResult(StatusResult result) {
            // The future is cleared and the latch counted down before the destroyed check, so the
            // waiting thread is released even when the screen is gone.
            feedFuture = null;
            readyLatch.countDown();
            if (hasBeenDestroyed()) {
                return;
            }
            // On success each entry becomes a GenreItem marked checked and is saved; on failure
            // only the message is stored, for onPrepareDialog.
            if(result.isSuccess()) {
                updateGenres(result.items);
            } else {
                feedError = feeddata.ErrorMessages.describe(result, AtokCloudSignInActivity.this);
            }
        }

        // Builds a raw map keyed by genre id; if two items share an id, the later record replaces
        // the earlier one.
        private HashMap toMap(final List<GenreItem> genreItems) {
            final HashMap results = new HashMap(genreItems.size());

            for (final GenreItem genreItem : genreItems) {
                final ContentRecord contentRecord = new ContentRecord(genreItem.id,
                        genreItem.source, genreItem.revision, genreItem.title, genreItem.checked);
                results.put(genreItem.id, contentRecord);
            }

            return results;
        }

        @Override
        public Handler getHandler() {
            return mainHandler;
        }
    };

    private final AtokTorviLixService.Callback torviLixCallback
            = new AtokTorviLixService.Callback() {
        @Override
        public void deliver(Object result) {
            handleResult((SyncResult) result);
        }

        public void handleResult(SyncResult result) {
            torviLixFuture = null;
            readyLatch.countDown();
            // When the screen is gone, the lookup service is still turned off before returning,
            // after the latch has been counted down.
            if (hasBeenDestroyed()) {
                // 一応オフにしてみるだけ
                torviLixService.disable(true);
                return;
            }
            // Status 0 with non-empty contents and error code 0 stores the contents. Status 0 with
            // empty contents or a non-zero error code turns the service off but records no
            // message, so no error text appears for it. Any other status turns it off and records
            // a message.
            if(result.statusCode == 0) {
                if (!result.contents.isEmpty() && result.errorCode == 0) {
                    torviLixService.updateContentInfos(result.contents);
                } else {
                    torviLixService.disable(true);
                }
            } else {
                torviLixService.disable(true);
                final String reason = ErrorMessages.getErrorMessageFor(AtokCloudSignInActivity.this, result);
                torviLixError = reason;
            }
        }

        @Override
        public Handler getHandler() {
            return mainHandler;
        }
    };

    private final AtokCloudDicService.ReceiveCallback cloudDicCallback
            = new AtokCloudDicService.ReceiveCallback() {
        @Override
        public void deliver(Object result) {
            handleResult((SyncBatch) result);
        }

        public void handleResult(SyncBatch result) {
            cloudDicFuture = null;
            readyLatch.countDown();
            if (hasBeenDestroyed()) {
                cloudDicService.disable(true);
                return;
            }
            // A batch that does not need syncing counts as failure: the service is turned off and
            // a message is derived from the batch kind. That message covers both the prediction
            // and nantoka choices.
            if(!result.needsSync()) {
                cloudDicService.disable(true);
                final String reason = CloudErrors.errorMessage(
                        AtokCloudSignInActivity.this, result.getKind());
                cloudDicError = reason;
            }
        }

        @Override
        public Handler getHandler() {
            return mainHandler;
        }
    };

    private final CloudLicenseChecker.SignInCallback signInCallback
            = new CloudLicenseChecker.SignInCallback() {
        @Override
        public void deliver(final Object result) {
            handleResult((ApiStatus) result);
        }

        // The future is cleared first; if the screen is gone only the progress indicator is
        // dismissed.
        public void handleResult(final ApiStatus status) {
            signInFuture = null;
            if (hasBeenDestroyed()) {
                dismissProgress();
                return;
            }
            if (status.isSuccess()) {
                // awaitAndShowResult blocks on the latch, so it runs on its own thread rather than
                // on the handler's thread, where the service callbacks are delivered.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        awaitAndShowResult();
                    }
                }).start();

            } else {
                dismissProgress();

                final int code = status.code;
                switch (code) {
                    // Code 11 gets the credential-input message; every other code is mapped
                    // through CloudUtils, and showErrorDialog skips it if the mapped message is
                    // null or empty.
                    case 11:
                        showErrorDialog(
                                AtokCloudSignInActivity.this.getString(
                                        R.string.cloud_activate_message_error_auth_input)
                        );
                        break;
                    default: {
                        final String message = CloudUtils.getErrorMessage(
                                AtokCloudSignInActivity.this, code);
                        showErrorDialog(message);
                        break;
                    }
                }
            }
        }
        @Override
        public Handler getHandler() {
            return mainHandler;
        }
    };

    private void awaitAndShowResult() {
        CloudLicenseChecker checker = CloudLicenseChecker.getInstance(this);

        // Only the services the license allows are started here.
        // A service not started (not licensed, not bound, or busy) sends no callback, so its count
        // is taken off here.
        Future _feed = null;
        Future _torviLix = null;
        Future _cloudDic = null;
        // For example, with only the feed licensed and bound, the lookup and prediction counts are
        // taken right here and await waits only for the feed callback.
        if (checker.isKeywordExpressAvailable() && keywordExpressService != null) {
            _feed = keywordExpressService.startReceive(keywordExpressCallback);
            feedFuture = _feed;
        }
        if (_feed == null) {
            readyLatch.countDown();
        }
        if (checker.isTorviLixAvailable() && torviLixService != null) {
            _torviLix = torviLixService.submitReceive(torviLixCallback);
            torviLixFuture = _torviLix;
        }
        if (_torviLix == null) {
            readyLatch.countDown();
        }
        if (checker.isCloudDicAvailable() && cloudDicService != null) {
            _cloudDic = cloudDicService.receiveAllAsync(cloudDicCallback);
            cloudDicFuture = _cloudDic;
        }
        if (_cloudDic == null) {
            readyLatch.countDown();
        }
        try {
            readyLatch.await();
        } catch (InterruptedException ex) {
            // 中断されても結果ダイアログは表示する
        } finally {
            // Posted from finally so the dialog is shown on the handler's thread after a normal
            // wait or an interrupt. It is skipped if the screen was destroyed in the meantime.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (hasBeenDestroyed()) {
                        return;
                    }
                    showDialog(SERVICES_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Adds an appendix below the content layout with a single bold link. Inflating with attach set
     * to true returns the parent layout, and the link view is then found inside it.
     */
    private void addManualLink() {
        final LinearLayout _content = (LinearLayout) findViewById(R.id.content);
        final LayoutInflater _inflater = getLayoutInflater();
        final View _appendix = _inflater.inflate(R.layout.cloud_signin_appendix, _content, true);
        final TextView _link = (TextView) _appendix.findViewById(R.id.link);

        final SpannableString _manualString = new SpannableString(getString(R.string.cloud_activate_signin_what_cloudime));
        final int _length = _manualString.length();

        // Both spans cover the whole string, from 0 to its length, so all the text is bold and
        // opens the manual link.
        _manualString.setSpan(new StyleSpan(Typeface.BOLD), 0, _length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        _manualString.setSpan(new URLSpan("http://www.vendor.example/jp/users/android/manual.html"), 0, _length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        _link.setText(_manualString);
        // Without LinkMovementMethod the URLSpan would be drawn but taps would not open it.
        _link.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All three services are unbound here, because onCreate binds all three unconditionally.
        unbindService(keywordExpressConnection);
        unbindService(torviLixConnection);
        unbindService(cloudDicConnection);
        dismissErrorDialog();
        // Pending requests are cancelled with interruption allowed; callbacks that still arrive
        // check hasBeenDestroyed and stop early.
        if (signInFuture != null) {
            signInFuture.cancel(true);
        }
        if (feedFuture != null) {
            feedFuture.cancel(true);
        }
        if (torviLixFuture != null) {
            torviLixFuture.cancel(true);
        }
        if (cloudDicFuture != null) {
            cloudDicFuture.cancel(true);
        }
    }

    @Override
    protected void performSignIn(String userId, String password) {
        // Only one sign-in runs at a time; any earlier request is cancelled before a new one
        // starts.
        if (signInFuture != null) {
            signInFuture.cancel(true);
        }
        signInFuture = cloudSignInClient.signIn(userId, password, signInCallback, AtokCloudSignInActivity.this);

        // A null future means no request was started, so no progress is shown and a generic
        // network error is shown instead.
        if (signInFuture != null) {
            showProgress(getString(R.string.cloud_activate_message_signing_in));
        } else {
            showErrorDialog(getString(R.string.cloud_activate_message_error_network_unknown));
        }
    }

    @Override
    protected boolean validateCredentials(String userId, String password) {
        // Checks run in order and stop at the first failure, which shows its own message: empty
        // id, empty password, then license. The license check is skipped while cloudSignInClient
        // is null.
        if (userId.length() == 0) {
            showErrorDialog(getString(R.string.cloud_activate_message_error_id_empty));
            return false;
        }
        if (password.length() == 0) {
            showErrorDialog(getString(R.string.cloud_activate_message_error_pass_empty));
            return false;
        }
        if (cloudSignInClient != null && !cloudSignInClient.hasValidLicense(this)) {
            showErrorDialog(getString(R.string.cloud_activate_message_error_invalid_license));
            return false;
        }
        return true;
    }

    @Override
    protected void cancelSignIn() {
        // Outside tutorial mode, cancelling may open the counter settings without credentials,
        // under the same condition as OK. In tutorial mode the screen finishes. The base cancel
        // runs in both cases.
        if (!tutorialMode) {
            if (!AppSetup.isSendConfigured(this) && AppSetup.isCounterAvailable(this)) {
                PassportCounterSettingsActivity.launch(this);
            }
        } else {
            finish();
        }
        super.cancelSignIn();
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    private void showErrorDialog(String message) {
        // Null or empty messages are ignored, so no blank dialog is shown and nothing is logged.
        if (message == null || message.length() == 0) {
            return;
        }
        dismissErrorDialog();
        errorDialog =
                AlertDialogBuilder.newBuilder(this)
                        .setTitle(R.string.cloud_activate_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .create();
        errorDialog.show();
        Analytics.getInstance().logError(Analytics.EventType.ERROR_ACTIVATE_CLOUD_SERVICE, message, null);
    }

    private final ServiceConnection keywordExpressConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection stores the local service on connect and clears it on disconnect;
            // code that reads the field must allow for null.
            keywordExpressService = ((KeywordExpressService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            keywordExpressService = null;
        }
    };

    private final ServiceConnection torviLixConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            torviLixService = ((AtokTorviLixService.LocalBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            torviLixService = null;
        }
    };

    private final ServiceConnection cloudDicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cloudDicService = ((AtokCloudDicService.LocalBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cloudDicService = null;
        }
    };

    /**
     * 有効化するサービスの選択チェックボックス
     */
    private CheckBox feedCheckBox;
    /**
     * These are assigned in onPrepareDialog from the services dialog and stay null until it is
     * first shown; the OK listener reads them.
     */
    private CheckBox torviLixCheckBox;
    private CheckBox cloudDicCheckBox;
    private CheckBox nantokaDicCheckBox;
}
