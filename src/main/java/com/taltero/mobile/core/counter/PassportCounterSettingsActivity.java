/*
 * Guides the user through turning a send setting on or off, using four screens tracked in step: 0
 * main, 1 sign-in, 2 complete, 3 done. onCreate picks the first screen from the tutorial extra,
 * the saved instance state or AppSetup flags. From the main screen, Next either disables send or
 * submits a check or register request through AsyncRunner. The result comes back through
 * signInCallback, which leads to enableSend and the complete screen or to an error dialog.
 * Finishing through finishWithRecentsRemoval sets a flag that onDestroy reads to start
 * PassportCounterSettingsRemoveRecentsActivity, and step and sendEnabled are saved for recreation.
 */
package com.taltero.mobile.core.counter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import analytics2.Analytics;
import app.express.HandlerCallback;
import app.passport.AsyncRunner;
import app.passport.PassportUtils;
import app.passport.ResultCode;
import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.startpage.StartPageActivity;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import setup.AppSetup;

import java.util.UUID;
import java.util.concurrent.Future;

public class PassportCounterSettingsActivity extends ThemedActivity {
    /**
     * The single alert dialog slot, shared by showError, showEnableCompleteDialog and
     * dismissCurrentDialog.
     */
    private Dialog currentDialog;
    private Handler handler;
    private EditText passwordField;
    private AsyncRunner passportClient;
    private ProgressDialog progressDialog;
    private Button signInButton;
    /**
     * At most one request is tracked; a new submit cancels the previous one, and handleResult
     * clears this field.
     */
    private Future pendingRequest;
    /**
     * Filled from the userName and password intent extras; null when launchWithCredentials was
     * given empty values.
     */
    private String presetUserName;
    private String presetPassword;
    /**
     * Read in onDestroy; when true, the empty removal activity is started after this one is torn
     * down.
     */
    boolean recentsRemovalPending = false;
    /**
     * Set in onDestroy so that a late sign-in result skips all UI work.
     */
    private boolean beingDestroyed;
    private EditText userIdField;
    /**
     * Current screen number, saved under nowStep and used by onCreate and the back key to pick a
     * screen.
     */
    int step;
    /**
     * Saved under isEnableSend so the main or complete screen can be rebuilt with the same value.
     */
    boolean sendEnabled;
    int tapCount;
    /**
     * Comes from the tutorial extra; when true, most exits finish directly, and completion shows a
     * dialog instead of the complete screen.
     */
    boolean tutorialMode;
    private final View.OnClickListener signInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            // Hides the keyboard, then validates and submits the typed values; the IME action
            // listener uses the same path.
            InputMethodManager inputMethodManager = PassportCounterSettingsActivity.this.getInputMethodManager();
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(paramView.getWindowToken(), 0);
            }
            String userId = PassportCounterSettingsActivity.this.userIdField.getText().toString();
            String password = PassportCounterSettingsActivity.this.passwordField.getText().toString();
            PassportCounterSettingsActivity.this.validateAndSignIn(userId, password);
        }
    };
    /**
     * Re-evaluates the sign-in button after every edit of either field, since both fields share
     * this watcher.
     */
    private final TextWatcher credentialsWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable text) {
            PassportCounterSettingsActivity.this.updateSignInButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    };
    private final CompoundButton.OnCheckedChangeListener passVisibilityListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The selection is captured first because setText resets the cursor; it is restored
            // after the input type switch.
            int selectionStart = PassportCounterSettingsActivity.this.passwordField.getSelectionStart();
            int selectionEnd = PassportCounterSettingsActivity.this.passwordField.getSelectionEnd();
            String passwordText = PassportCounterSettingsActivity.this.passwordField.getText().toString();
            PassportCounterSettingsActivity.this.passwordField.setText(passwordText);
            // Text input as visible password (145) or hidden password (129)
            PassportCounterSettingsActivity.this.passwordField.setInputType(isChecked ? 145 : 129);
            PassportCounterSettingsActivity.this.passwordField.setSelection(selectionStart, selectionEnd);
        }
    };
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // 2 is EditorInfo.IME_ACTION_GO. Both branches return false, so default editor
            // handling still runs.
            if (actionId == 2) {
                InputMethodManager inputMethodManager = PassportCounterSettingsActivity.this.getInputMethodManager();
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                String userId = PassportCounterSettingsActivity.this.userIdField.getText().toString();
                String password = PassportCounterSettingsActivity.this.passwordField.getText().toString();
                PassportCounterSettingsActivity.this.validateAndSignIn(userId, password);
                return false;
            }
            return false;
        }
    };
    private final SignInCallback signInCallback = new SignInCallback() {
        @Override
        public Handler getHandler() {
            return PassportCounterSettingsActivity.this.handler;
        }

        // Progress is dismissed and pendingRequest cleared on every outcome. After destruction, a
        // success still stores send as enabled without touching the screen, and a failure is
        // dropped. Otherwise, a success moves to the complete screen on the UI thread. Code 11
        // gets a fixed message, and any other code gets the text from
        // PassportUtils.getErrorMessage.
        public void handleResult(ResultCode resultCode) {
            PassportCounterSettingsActivity.this.dismissProgress();
            PassportCounterSettingsActivity.this.pendingRequest = null;
            if (PassportCounterSettingsActivity.this.isBeingDestroyed()) {
                if (resultCode.isSuccess()) {
                    PassportCounterSettingsActivity.this.enableSend(false);
                    return;
                }
                return;
            }
            if (resultCode.isSuccess()) {
                PassportCounterSettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PassportCounterSettingsActivity.this.enableSend(true);
                    }
                });
                return;
            }
            int code = resultCode.code;
            if (code == 11) {
                PassportCounterSettingsActivity passportCounterSettingsActivity = PassportCounterSettingsActivity.this;
                passportCounterSettingsActivity.showError(passportCounterSettingsActivity.getString(R.string.dml_register_message_error_auth_input));
            } else {
                PassportCounterSettingsActivity passportCounterSettingsActivity2 = PassportCounterSettingsActivity.this;
                passportCounterSettingsActivity2.showError(PassportUtils.getErrorMessage(passportCounterSettingsActivity2, code));
            }
        }

        @Override
        public void deliver(Object data) {
            // The delivered object is assumed to be a ResultCode; anything else would throw
            // ClassCastException.
            handleResult((ResultCode) data);
        }
    };

    /**
     * Adds nothing to HandlerCallback; it only names the callback type used here.
     */
    public interface SignInCallback extends HandlerCallback {
    }

    /**
     * Checks status without a user id or password. The Next button uses it only when
     * AppSetup.isAccountRegistered is true.
     */
    private void signIn() {
        // Cancels any earlier request before submitting, so only the newest result is expected.
        Future future = this.pendingRequest;
        if (future != null) {
            future.cancel(true);
        }
        Future submitCheck = this.passportClient.submitCheck(this.signInCallback, this);
        this.pendingRequest = submitCheck;
        // A null future means submission did not start, so a network error is shown instead of a
        // spinner.
        if (submitCheck != null) {
            showProgress(getString(R.string.dml_register_message_signing_in));
        } else {
            showError(getString(R.string.dml_register_message_error_network_unknown));
        }
    }

    private void validateAndSignIn(String userId, String password) {
        if (validateCredentials(userId, password)) {
            // No request is sent when validation fails; validateCredentials has already shown the
            // reason.
            signInWithCredentials(userId, password);
        }
    }

    private void signInWithCredentials(String userId, String password) {
        Future future = this.pendingRequest;
        if (future != null) {
            future.cancel(true);
        }
        // Same flow as signIn, but registers with the given id and password instead of a plain
        // check.
        Future submitRegister = this.passportClient.submitRegister(userId, password, this.signInCallback, this);
        this.pendingRequest = submitRegister;
        if (submitRegister != null) {
            showProgress(getString(R.string.dml_register_message_signing_in));
        } else {
            showError(getString(R.string.dml_register_message_error_network_unknown));
        }
    }

    private void dismissCurrentDialog() {
        Dialog dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void dismissProgress() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes a second call a no-op and lets showProgress start fresh.
            this.progressDialog = null;
        }
    }

    /**
     * Callers finish through here so that onDestroy launches the removal activity.
     */
    private void finishWithRecentsRemoval() {
        this.recentsRemovalPending = true;
        finish();
    }

    /**
     * Tries three sources in order and returns the first non-empty one: the LicenseManager client
     * username, then the CloudLicenseChecker account name, then SyncPreferences. The last value is
     * returned unchecked, and showSignInScreen calls length() on it.
     */
    private String loadSavedUserId() {
        String clientUsername = LicenseManager.getInstance(getApplicationContext()).getClientUsername();
        if (TextUtils.isEmpty(clientUsername)) {
            clientUsername = CloudLicenseChecker.getInstance(this).getAccountName();
            if (TextUtils.isEmpty(clientUsername)) {
                return SyncPreferences.getUserName();
            }
        }
        return clientUsername;
    }

    /**
     * True if either preset is empty; Next then opens the sign-in form instead of registering
     * straight away.
     */
    private boolean isCredentialsMissing() {
        return TextUtils.isEmpty(this.presetUserName) || TextUtils.isEmpty(this.presetPassword);
    }

    private boolean isBeingDestroyed() {
        return this.beingDestroyed;
    }

    /**
     * In tutorial mode, Cancel just finishes. If send was never configured, send is stored as
     * disabled, the disabled complete screen is shown, and a counter is submitted once. The
     * activity stays open in that case. If send was already configured, it finishes with no
     * change.
     */
    private void onCancelClicked() {
        if (this.tutorialMode) {
            finishWithRecentsRemoval();
            return;
        }
        if (!AppSetup.isSendConfigured(this)) {
            disableSend();
            if (!AppSetup.isCounterSubmitted(this)) {
                new AsyncRunner().submitCounter(0, 2, this);
                return;
            }
            return;
        }
        finishWithRecentsRemoval();
    }

    private void showCompleteScreen(boolean isEnableSend) {
        if (this.tutorialMode) {
            // Tutorial path: records the tutorial-finished flag synchronously, then shows the
            // dialog whose dismissal opens the start page.
            final SharedPreferences preferences = getSharedPreferences(getString(R.string.prefname_eternal), 0);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean(getString(R.string.pref_finish_mypassport_setting_in_tutoirlal), true);
            edit.commit();
            showEnableCompleteDialog();
            return;
        }
        // Setting step to 2 lets a recreated activity return to this screen with the same
        // sendEnabled value.
        this.step = 2;
        this.sendEnabled = isEnableSend;
        setContentView(R.layout.counter_settings_complete);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        Button button = (Button) findViewById(R.id.complete);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the passport as activated before finishing, so the next plain launch opens
                // the done screen.
                PassportCounterSettingsActivity.this.finishAfterCompletion();
            }
        });
        // Disabled variant: the button reads Close, the summary changes and the image is hidden.
        if (!isEnableSend) {
            button.setText(R.string.close);
            TextView textView = (TextView) findViewById(R.id.complete_summary);
            textView.setText(getString(R.string.counter_complete_disable_summary));
            ((ImageView) findViewById(R.id.imageView)).setVisibility(View.GONE);
        }
    }

    /**
     * Shown when the passport is already activated; OK finishes without changing any setting.
     */
    private void showDoneScreen() {
        this.step = 3;
        setContentView(R.layout.counter_settings_complete);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        Button button = (Button) findViewById(R.id.complete);
        button.setText(R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PassportCounterSettingsActivity.this.finishWithRecentsRemoval();
            }
        });
        TextView textView = (TextView) findViewById(R.id.complete_summary);
        textView.setText(getString(R.string.counter_completed_summary));
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);
    }

    /**
     * Sets the sign-in button and summary text on the freshly inflated sign-in layout.
     */
    private void updateSignInLabels() {
        Button button = (Button) findViewById(R.id.signin);
        button.setText(getString(R.string.counter_signin));
        TextView textView = (TextView) findViewById(R.id.signin_summary);
        textView.setText(getString(R.string.counter_signin_summary));
    }

    /**
     * Step 0. The checkbox listener keeps sendEnabled in step with the box so a rotation preserves
     * the choice.
     */
    private void showMainScreen(boolean paramBoolean) {
        this.step = 0;
        this.sendEnabled = paramBoolean;
        setContentView(R.layout.counter_settings_main);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        CheckBox checkBox = (CheckBox) findViewById(R.id.sendCheckBox);
        checkBox.setChecked(paramBoolean);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PassportCounterSettingsActivity.this.sendEnabled = isChecked;
            }
        });
        Button button = (Button) findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PassportCounterSettingsActivity.this.onCancelClicked();
            }
        });
        Button button2 = (Button) findViewById(R.id.next);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the box is checked and no account is registered: with presets missing it
                // opens the sign-in form, otherwise it registers with the presets. If the box is
                // checked and an account is registered, it runs a check with no credentials. If
                // the box is unchecked, it disables send and submits a counter once.
                if (((CheckBox) PassportCounterSettingsActivity.this.findViewById(R.id.sendCheckBox)).isChecked()) {
                    if (!AppSetup.isAccountRegistered(PassportCounterSettingsActivity.this)) {
                        if (PassportCounterSettingsActivity.this.isCredentialsMissing()) {
                            PassportCounterSettingsActivity.this.showSignInScreen();
                            return;
                        }
                        PassportCounterSettingsActivity passportCounterSettingsActivity = PassportCounterSettingsActivity.this;
                        passportCounterSettingsActivity.validateAndSignIn(passportCounterSettingsActivity.presetUserName, PassportCounterSettingsActivity.this.presetPassword);
                        return;
                    }
                    PassportCounterSettingsActivity.this.signIn();
                    return;
                }
                PassportCounterSettingsActivity.this.disableSend();
                if (!AppSetup.isCounterSubmitted(PassportCounterSettingsActivity.this)) {
                    new AsyncRunner().submitCounter(0, 1, PassportCounterSettingsActivity.this);
                }
            }
        });
        // The count restarts whenever the main screen is rebuilt, so taps do not carry over
        // between screens.
        this.tapCount = 0;
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // Ten taps on the image show the device UUID
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PassportCounterSettingsActivity.this.tapCount++;
                // On the tenth tap, the count returns to 0 and the UUID appears through showError,
                // which also logs it to Analytics.
                if (PassportCounterSettingsActivity.this.tapCount >= 10) {
                    PassportCounterSettingsActivity.this.tapCount = 0;
                    UUID uuid = AppSetup.loadUuid(PassportCounterSettingsActivity.this);
                    String msg = uuid != null ? uuid.toString() : "uuid is null";
                    PassportCounterSettingsActivity.this.showError(msg);
                }
            }
        });
    }

    /**
     * Step 1. The field and button references are reassigned on each inflation, so the listeners
     * are attached to the current views.
     */
    private void showSignInScreen() {
        this.step = 1;
        setContentView(R.layout.counter_settings_signin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // Tutorial mode hides the toolbar and shows the tutorial header in its place.
        if (this.tutorialMode) {
            findViewById(R.id.tutorial_header).setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(toolbar);
        }
        this.userIdField = (EditText) findViewById(R.id.usrid);
        this.passwordField = (EditText) findViewById(R.id.password);
        this.signInButton = (Button) findViewById(R.id.signin);
        this.userIdField.addTextChangedListener(this.credentialsWatcher);
        this.passwordField.addTextChangedListener(this.credentialsWatcher);
        this.passwordField.setOnEditorActionListener(this.editorActionListener);
        CheckBox checkBox = (CheckBox) findViewById(R.id.passVisibility);
        this.signInButton.setOnClickListener(this.signInClickListener);
        Button button = (Button) findViewById(R.id.cancel);
        checkBox.setOnCheckedChangeListener(this.passVisibilityListener);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PassportCounterSettingsActivity.this.onCancelClicked();
            }
        });
        // A known id is filled in and focus moves to the password field.
        String savedUserId = loadSavedUserId();
        if (savedUserId.length() > 0) {
            this.userIdField.setText(savedUserId);
            this.passwordField.requestFocus();
        }
        // Runs after prefilling, so a restored id alone still leaves the button disabled until a
        // password is typed.
        updateSignInButtonState();
        dismissCurrentDialog();
        updateSignInLabels();
    }

    private void showError(String message) {
        // Null or empty messages are ignored, so no dialog is shown and nothing is logged.
        if (message == null || message.length() == 0) {
            return;
        }
        dismissCurrentDialog();
        // Any previous dialog is dismissed first, so only one alert shows at a time.
        this.currentDialog = AlertDialogBuilder.newBuilder(this).setTitle(R.string.counter_title).setMessage(message).setPositiveButton(R.string.ok, null).create();
        this.currentDialog.show();
        Analytics.getInstance().logError(Analytics.EventType.ERROR_ACTIVATE_MY_PASSPORT, message, null);
    }

    /**
     * Dismissing this dialog in any way starts StartPageActivity and finishes this one.
     */
    private void showEnableCompleteDialog() {
        this.currentDialog = AlertDialogBuilder.newBuilder(this).setTitle(R.string.counter_title).setMessage(getString(R.string.counter_complete_enable_summary)).setPositiveButton(R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent(PassportCounterSettingsActivity.this, StartPageActivity.class);
                PassportCounterSettingsActivity.this.startActivity(intent);
                PassportCounterSettingsActivity.this.finishWithRecentsRemoval();
            }
        }).create();
        this.currentDialog.show();
    }

    private void showProgress(String message) {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Replaces any existing spinner. The last argument false makes it non-cancelable, so only
        // the result handler or onDestroy removes it.
        this.progressDialog = ProgressDialog.show(this, "", message, false, false);
    }

    /**
     * Same as launchWithCredentials with no presets, so Next will show the sign-in form when no
     * account is registered.
     */
    public static void launch(Context context) {
        launchWithCredentials(context, null, null);
    }

    /**
     * Throws for a null context. It resets the activated flag so onCreate shows the main screen
     * rather than the done screen, and it puts extras only for non-empty presets.
     */
    public static void launchWithCredentials(Context context, String presetUserName, String presetPassword) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        AppSetup.setPassportActivated(context, false);
        Intent intent = new Intent(context, PassportCounterSettingsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK allows a launch from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(presetUserName)) {
            intent.putExtra("userName", presetUserName);
        }
        if (!TextUtils.isEmpty(presetPassword)) {
            intent.putExtra("password", presetPassword);
        }
        context.startActivity(intent);
    }

    private void updateSignInButtonState() {
        // Enabled only when both fields hold at least one character.
        boolean isEnabled = this.userIdField.length() > 0 && this.passwordField.length() > 0;
        this.signInButton.setEnabled(isEnabled);
    }

    /**
     * The checks run in order: empty id, then empty password, then the registration check on
     * passportClient. The first failure shows its message and returns false.
     */
    private boolean validateCredentials(String userId, String password) {
        if (userId.length() == 0) {
            showError(getString(R.string.dml_register_message_error_id_empty));
            return false;
        }
        if (password.length() == 0) {
            showError(getString(R.string.dml_register_message_error_pass_empty));
            return false;
        }
        if (this.passportClient != null && !this.passportClient.checkRegistered(this)) {
            showError(getString(R.string.dml_register_message_error_invalid_license));
            return false;
        }
        return true;
    }

    private void disableSend() {
        // Stores send as disabled and always shows the disabled variant of the complete screen.
        AppSetup.setSendEnabled(this, false);
        showCompleteScreen(false);
    }

    /**
     * With showComplete false, as used after destruction, only the stored setting and the counter
     * submission happen. The counter is sent only if none was submitted before.
     */
    private void enableSend(boolean showComplete) {
        AppSetup.setSendEnabled(this, true);
        if (showComplete) {
            showCompleteScreen(true);
        }
        if (!AppSetup.isCounterSubmitted(this)) {
            new AsyncRunner().submitCounter(1, 0, this);
        }
    }

    private void finishAfterCompletion() {
        AppSetup.setPassportActivated(this, true);
        finishWithRecentsRemoval();
    }

    InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Priority order: the tutorial extra, then the saved step, then AppSetup flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dismissCurrentDialog();
        // The Handler binds to the looper of the thread running onCreate, and signInCallback hands
        // it to AsyncRunner.
        this.handler = new Handler();
        this.passportClient = new AsyncRunner();
        this.beingDestroyed = false;
        this.presetUserName = getIntent().getStringExtra("userName");
        this.presetPassword = getIntent().getStringExtra("password");
        boolean tutorial = getIntent().getBooleanExtra("tutorial", false);
        this.tutorialMode = tutorial;
        boolean sendEnabled = true;
        // Tutorial mode locks portrait and always opens the sign-in screen, ignoring saved
        // state.
        if (tutorial) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            showSignInScreen();
            return;
        }
        // Restore: 1 opens sign-in, 2 opens complete, 3 opens done, and 0 or any other value opens
        // the main screen. For example, after a rotation on the disabled complete screen, nowStep
        // is 2 and isEnableSend is false, so showCompleteScreen(false) runs.
        if (savedInstanceState != null) {
            int step = savedInstanceState.getInt("nowStep");
            boolean savedSendEnabled = savedInstanceState.getBoolean("isEnableSend");
            if (step != 0) {
                if (step != 1) {
                    if (step != 2) {
                        if (step != 3) {
                            showMainScreen(savedSendEnabled);
                            return;
                        } else {
                            showDoneScreen();
                            return;
                        }
                    }
                    showCompleteScreen(savedSendEnabled);
                    return;
                }
                showSignInScreen();
                return;
            }
            showMainScreen(savedSendEnabled);
            return;
        }
        // If not yet activated, the box starts checked unless a stored send setting exists, in
        // which case it uses that value.
        if (!AppSetup.isPassportActivated(this)) {
            if (AppSetup.isSendConfigured(this)) {
                sendEnabled = AppSetup.isSendEnabled(this);
            }
            showMainScreen(sendEnabled);
        } else {
            showDoneScreen();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before teardown so a result arriving later skips screen changes.
        this.beingDestroyed = true;
        dismissProgress();
        dismissCurrentDialog();
        super.onDestroy();
        // Runs after super.onDestroy and starts the removal activity with no transition animation.
        if (this.recentsRemovalPending) {
            Intent intent = new Intent(this, PassportCounterSettingsRemoveRecentsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is KeyEvent.KEYCODE_BACK. On the sign-in screen outside tutorial mode, Back returns to
        // the main screen with the box checked and consumes the event. In every other case, the
        // removal flag is set and default Back handling finishes the activity.
        if (keyCode == 4) {
            if (this.tutorialMode) {
                finishWithRecentsRemoval();
            } else {
                if (this.step == 1) {
                    showMainScreen(true);
                    return true;
                }
                this.recentsRemovalPending = true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate to choose and rebuild the screen.
        outState.putInt("nowStep", this.step);
        outState.putBoolean("isEnableSend", this.sendEnabled);
        super.onSaveInstanceState(outState);
    }
}
