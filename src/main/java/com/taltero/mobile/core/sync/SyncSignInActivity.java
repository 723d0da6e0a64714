/*
 * Signs the user in to the sync service from the shared account sign-in screen.
 * validateCredentials rejects empty fields with an error dialog. performSignIn then shows progress
 * and runs SyncAuthTask, which calls SyncRunner.login off the main thread. On success the result
 * handler enables sync, shows a toast, may submit a passport check, records cloud-service use and
 * finishes the activity. On failure it shows the error through the single errorDialog, which also
 * logs it to analytics. onDestroy dismisses the dialog and cancels any running task.
 */
package com.taltero.mobile.core.sync;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import analytics2.Analytics;
import analytics2.SatisfactionPrefs;

import app.express.FeedPrefs;
import app.passport.AsyncRunner;
import app.passport.PassportUtils;

import com.taltero.mobile.core.common.JustAccountSignInActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncRunner;
import com.welralin.atokmobile2.pv.service.R;

import torvilix.TorviLixPreferences;

public final class SyncSignInActivity extends JustAccountSignInActivity {

    /**
     * At most one error dialog is kept; showing a new one dismisses the previous one.
     */
    private Dialog errorDialog;
    private SyncAuthTask authTask;

    static void showErrorFromTask(SyncSignInActivity context, SyncError.MessageData data) {
        context.showErrorDialog(data);
    }

    private void setSignInLabels() {
        ((Button) findViewById(R.id.signin)).setText(getString(R.string.sync_signin));
        ((TextView) findViewById(R.id.signin_summary)).setText(getString(R.string.sync_signin_summary));
    }

    private void showErrorDialog(SyncError.MessageData messageData) {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        errorDialog = SyncErrorDialogs.createErrorDialog(this, messageData);
        errorDialog.show();

        // Logs the message and subtitle joined the same way the dialog shows them when a link is
        // present.
        Analytics.getInstance().logError(Analytics.EventType.ERROR_ACTIVATE_SYNC,
                messageData.message + "\n\n" + messageData.subtitle, null);
    }

    @Override
    protected void performSignIn(String email, String password) {
        Resources r = this.getResources();
        showProgress(r.getString(R.string.dialog_message_sync_auth_progress));

        // Cancels an earlier attempt so that only the newest task's result is handled.
        if (authTask != null) {
            authTask.cancel(true);
        }

        authTask = new SyncAuthTask() {
            @Override
            protected void onPostExecute(SyncError result) {
                super.onPostExecute(result);

                // The result arrives on the main thread after the background work, when the
                // activity may already be gone. In that case nothing is touched.
                if (hasBeenDestroyed()) return;
                dismissProgress();

                if (result.isSuccess()) {
                    SyncPreferences.enableSync();

                    Toast.makeText(getApplicationContext(), R.string.dialog_message_sync_signed_in, Toast.LENGTH_LONG).show();

                    // A passport check is submitted only when PassportUtils.shouldSample(false)
                    // returns true.
                    if (PassportUtils.shouldSample(false)) {
                        new AsyncRunner().submitCheck(null, SyncSignInActivity.this);
                    }
                    SatisfactionPrefs.setCloudServiceUsed(SyncSignInActivity.this, true);
                    finish();
                    return;
                }

                // Failures are converted with toMessageData(0) and shown through the shared dialog
                // path.
                showErrorFromTask(SyncSignInActivity.this, result.toMessageData(0));
            }
        };

        authTask.execute(email, password);
    }

    @Override
    protected boolean validateCredentials(String email, String password) {
        // Email is checked before password, so when both are empty only the empty-ID message
        // appears.
        if (email.length() == 0) {
            showErrorDialog(new SyncError.MessageData(getString(R.string.dialog_message_sync_error_id_empty)));
            return false;
        }
        if (password.length() == 0) {
            showErrorDialog(new SyncError.MessageData(getString(R.string.dialog_message_sync_error_pass_empty)));
            return false;
        }

        return true;
    }

    @Override
    protected String getSavedUserId() {
        // Fallback order is the license client user name, then the feed account user, then the
        // TorviLix user ID. The result can still be empty if none of them is set.
        String userName = LicenseManager.getInstance(getApplicationContext()).getClientUsername();
        if (TextUtils.isEmpty(userName)) {
            userName = FeedPrefs.getInstance(this).getJsUser();
            if (TextUtils.isEmpty(userName)) {
                userName = TorviLixPreferences.getInstance(this).getUserId();
            }
        }
        return userName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSignInLabels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (authTask != null) {
            authTask.cancel(true);
        }
    }

    /**
     * Static, so the task holds no activity reference of its own. The anonymous subclass in
     * performSignIn adds the result handling.
     */
    private abstract static class SyncAuthTask extends AsyncTask<String, Void, SyncError> {

        @Override
        protected SyncError doInBackground(String... params) {
            return authenticate(params);
        }

        private SyncError authenticate(String... params) {
            SyncError error = null;
            // Expects exactly an email and a password. Any other count, or an empty value, yields
            // SyncError.fromApplication(4) without calling login.
            if (params.length != 2) {
                return SyncError.fromApplication(4);
            }

            String email = params[0];
            String password = params[1];
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                return SyncError.fromApplication(4);
            }
            // A non-null error from login is returned as is. If login returns null or throws, the
            // finally block substitutes SyncError.fromApplication(4), after logging the exception
            // when there is one.
            try {
                error = SyncRunner.login(email, password);
                if (error != null) {
                    return error;
                }
            } catch (Exception e) {
                LogHelper.logWarningWithCause("SyncAuthenticationTask", "authenticate() was failed.", e);
            } finally {
                if (error == null) {
                    error = SyncError.fromApplication(4);
                }
            }
            return error;
        }
    }
}
