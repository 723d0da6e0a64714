/*
 * Runs a multi-screen license activation flow inside one activity, swapping layouts through
 * showStep and recording the shown layout in currentStep. There are two paths. In the first, the
 * user signs in with an account, picks one of the returned contracts' serials and has it checked
 * and activated. In the second, the user types a 10-character and an 8-character serial part plus
 * a register key, confirms the test result and activates. Each check is started as a task given
 * messageHandler, and its outcome is handled as a Message whose what value picks the callback that
 * shows an error dialog or advances the step. The serial parts, register key, saved credentials,
 * contract list and per-serial status cache are fields shared across the steps, and both paths end
 * in completeActivation, which writes the result into the LicenseManager settings before the
 * tutorial is launched.
 */
package com.taltero.mobile.core.lma;

import analytics2.Analytics;
import analytics2.EventHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.common.FeatureAccess;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.common.LinkClickMovement;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.taltero.mobile.core.tutorial.TutorialTopActivity;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import network.api.ApiClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance holds the whole flow's state, so rebuilding the layout with setContentView keeps
 * every field value, while every view reference and listener must be looked up and bound again by
 * the step's setup method.
 */
public class ActivateLicenseActivity extends ThemedActivity {

    /**
     * Read from the "mode" Serializable extra in onCreate; a missing extra or any value that is
     * not a LaunchMode leaves NORMAL, and only TUTORIAL changes orientation, Back behaviour and
     * error display.
     */
    public enum LaunchMode {
        TUTORIAL,
        NORMAL;
    }

    /**
     * ステータス格納
     */
    public class SerialStatus {

        /**
         * Cached result of one serial's check, created only in handleYearlyLicenseInfo: firstPart
         * and secondPart hold the period begin and end strings taken from the response (both empty
         * when the contract has no serial detail), and premium holds the check's enabled flag,
         * which picks the guidance text.
         */
        private String firstPart;

        public String getSecondPart() {
            return secondPart;
        }

        public String getFirstPart() {
            return firstPart;
        }

        public boolean isPremium() {
            return premium;
        }

        private String secondPart;
        private boolean premium;

        SerialStatus(String firstPart, String secondPart, boolean premium) {
            this.firstPart = firstPart;
            this.secondPart = secondPart;
            this.premium = premium;
        }
    }

    /**
     * Shared LicenseManager instance obtained in onCreate; besides persisting the activation it
     * carries errorCode, which showResultDialog and the error reports read, so a caller sets
     * errorCode before showing a dialog or relies on the value a task left there.
     */
    private LicenseManager licenseSettings;

    /**
     * serialPart1 is the first 10 characters and serialPart2 the next 8 of the serial being
     * handled; every task is sent their concatenation, so they are always assigned together, as
     * applySerial, the select step's next button and saveSerialParts do.
     */
    String serialPart1;
    String serialPart2;
    /**
     * Whole serial string; it can be longer than serialPart1 + serialPart2 when a contract's
     * serial has more than 18 characters, because applySerial and the select step keep the full
     * value here while the parts take only the first 18.
     */
    String fullSerial;
    /**
     * Register key sent with the serial, typed by the user on the serial input step or copied from
     * the contract's online key on the select step.
     */
    String registerKey;
    /**
     * Holds the enabled or active flag of the most recent check (handler case 5 or
     * handleTestActivationResult); completeActivation stores it as the serial's premium flag.
     */
    boolean contractAgreed;
    /**
     * Layout resource id of the screen now shown; onKeyDown switches on it to decide where Back
     * leads.
     */
    int currentStep;
    /**
     * Credentials kept in memory by saveCredentials so the sign-in fields can be refilled when the
     * user comes back to that step; savedUserName also becomes the stored client user name after a
     * login-based activation, and savedPassword is handed on to the tutorial.
     */
    String savedUserName;
    String savedPassword;
    /**
     * Contract list from the last successful sign-in or typed-serial test; the select step builds
     * its spinner from it, and completeActivation looks up the activated serial in it.
     */
    LmaApi.ContractList licenseList;
    /**
     * Raw map from serial string to SerialStatus; an entry means that serial's check has finished,
     * so updateLicenseRow can show its details without starting another task. Entries are added
     * and replaced but never removed here.
     */
    private HashMap serialStatusMap = new HashMap();
    /**
     * Assigned only by setupSigninStep; the editor action, the next button and the EULA result
     * read them, and each of those runs on or after the sign-in step.
     */
    private EditText userIdField;
    private EditText passwordField;
    /**
     * Set on any Back press; onDestroy starts ActivateLicenseRemoveRecentsActivity only when it is
     * true.
     */
    boolean leaveRequested = false;

    /**
     * True only when launched in TUTORIAL mode; Back on the sign-in step then goes to
     * TutorialTopActivity instead of the default handling.
     */
    private boolean fromTutorial = false;
    /**
     * Request codes for LicenseActivity: 1 marks an EULA shown before a login, 2 one shown before
     * a serial check, so onActivityResult can resume the matching action after agreement.
     */
    private int eulaRequestCode = 1;
    private int serialEulaRequestCode = 2;
    /**
     * Set just after the EULA screen is requested so the next onResume skips the login-screen
     * analytics event; onResume clears it every time it runs.
     */
    private boolean returnedFromEula = false;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the activity and its callbacks may update views. Each case casts msg.obj to one
     * task's result type, so a task must post the result type its case expects.
     */
    private final Handler messageHandler = new Handler(){

        @Override
        public final void handleMessage(Message msg) {
            switch(msg.what) {
                // Case 0: the LmaTestTask started by startSerialLicenseCheck for a typed serial.
                case 0: {
                    LmaTestTask.TestResult result = (LmaTestTask.TestResult) msg.obj;
                    handleTestActivateResult(result);
                    break;
                }
                // Case 1: the ActivationTask from startContractCheck; the outcome is read from
                // licenseSettings.passportLicense rather than from the message.
                case 1: {
                    handleActivationResult();
                    break;
                }
                // Case 2: the sign-in outcome, with the result code in arg1 and the contract list
                // in obj.
                case 2: {
                    int resultCode = msg.arg1;
                    LmaApi.ContractList contractList = (LmaApi.ContractList) msg.obj;
                    handleSigninResult(resultCode, contractList);
                    break;
                }
                // Cases 3 and 4 both come from startActivationTask, which picks 3 when
                // LicenseManager.isUnknownSerial accepts the serial and 4 otherwise.
                case 3: {
                    int resultCode = msg.arg1;
                    TestActivationTask.TestResult result = (TestActivationTask.TestResult) msg.obj;
                    handleMonthlyLicenseResult(resultCode, result);
                    break;
                }
                case 4: {
                    int resultCode = msg.arg1;
                    TestActivationTask.TestResult result = (TestActivationTask.TestResult) msg.obj;
                    handleYearlyLicenseInfo(resultCode, result);
                    break;
                }
                // Case 5: the LicenseCheckTask for the serial chosen after sign-in; contractAgreed
                // is updated before the result is handled, so completeActivation later stores this
                // check's enabled flag as the premium flag.
                case 5: {
                    int resultCode = msg.arg1;
                    LicenseCheckTask.CheckLicenseResult result = (LicenseCheckTask.CheckLicenseResult) msg.obj;
                    boolean isActive = result.enabled;
                    LicenseInfo periodInfo = result.license;
                    setContractAgreed(isActive);
                    handleSelectedSerialActivation(resultCode, isActive, periodInfo);
                    break;
                }
                // Case 6: the password-reset link requested by startLicenseFetch.
                case 6: {
                    int resultCode = msg.arg1;
                    LmaApi.ForgetPasswordUrlResult periodInfo = (LmaApi.ForgetPasswordUrlResult) msg.obj;
                    onForgetPasswordResult(ActivateLicenseActivity.this, resultCode, periodInfo);
                    break;
                }
            }
        }
    };
    /**
     * Switches the password field between masked and visible input when the visibility checkbox
     * changes.
     */
    private final CompoundButton.OnCheckedChangeListener passVisibilityListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // Selection is captured before setText because resetting the text moves the cursor; it
            // is restored after the input type change so the user's caret and selection stay where
            // they were.
            int start = passwordField.getSelectionStart();
            int end = passwordField.getSelectionEnd();
            passwordField.setText(passwordField.getText().toString());

            int flags = InputType.TYPE_CLASS_TEXT;
            int variant = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            if(isChecked) {
                // When checked, the visible-password variation is combined with the password one;
                // when unchecked only the password variation is used, which masks the text again.
                variant = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            }
            passwordField.setInputType(flags | variant);
            passwordField.setSelection(start, end);

        }
    };

    /**
     * Attached to the password field so the keyboard action repeats the next button: open the EULA
     * if it is not yet agreed, otherwise validate the fields and log in.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

            // actionId 2 is EditorInfo.IME_ACTION_GO; any other action is ignored here.
            if (actionId == 2) {
                InputMethodManager inputManager = getInputMethodManager();
                if(inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                Context context = getApplicationContext();
                if(!FeatureAccess.isAgreed(context)) {
                    Intent intent = new Intent(ActivateLicenseActivity.this, LicenseActivity.class);
                    // The login is not started on this path; onActivityResult starts it after the
                    // EULA returns RESULT_OK with request code 1.
                    startActivityForResult(intent, getEulaRequestCode(ActivateLicenseActivity.this));
                    setReturnedFromEula(ActivateLicenseActivity.this, true);
                    Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SHOW_EULA_ON_LOGIN_CONTRACTED), ActivateLicenseActivity.this);
                } else {
                    String userName = getUserIdField(ActivateLicenseActivity.this).getText().toString();
                    String userPassword = getPasswordField(ActivateLicenseActivity.this).getText().toString();
                    if(validateCredentials(userName, userPassword)) {
                        loginWithCredentials(ActivateLicenseActivity.this, userName, userPassword);
                    }
                }

            }
            // Returning false lets the framework continue its own handling of the action as well.
            return false;
        }
    };


    /***
     * 認証を行う
     * @param userName
     * @param userPassword
     */
    private void activateWithCredentials(String userName, String userPassword) {
        // Credentials are saved before the task starts so a later return to the sign-in step can
        // refill them and completeActivation can store the user name.
        saveCredentials(userName, userPassword);

        // The sign-in outcome is handled by case 2, handleSigninResult, which stores the contract
        // list and shows the serial select step.
        ServerStatusTask task = new ServerStatusTask(this, this.messageHandler, licenseSettings);
        task.executeOnPool(new String[] {userName, userPassword});
    }

    /***
     * シリアルの情報をセットする
     * @param contract
     */
    private void applySerial(LmaApi.ContractList.Contract contract) {
        // Serials shorter than 18 characters are ignored and no check starts. Example:
        // "123456789012345678" gives serialPart1 "1234567890" and serialPart2 "12345678", and the
        // contract's online key becomes registerKey before startActivationTask runs.
        String newSerial = contract.getSerial();
        if(newSerial != null && newSerial.length() >= 18) {
            fullSerial = newSerial;
            serialPart1 = fullSerial.substring(0, 10);
            serialPart2 = fullSerial.substring(10, 18);
            registerKey = contract.getOnlineKey();
            startActivationTask();
        }
    }

    /***
     * チュートリアル画面を開始する
     */
    private void launchTutorialAndFinish() {
        // The tutorial is launched only when LicenseManager reports the activation complete; the
        // activity finishes in every case.
        if(licenseSettings.isComplete()) {
            Intent intent = new Intent(this, TutorialActivity.class);
            String userName = "";
            String password = "";
            // User name and password are passed only when a client user name is stored, which
            // completeActivation does for login-based activations; otherwise both extras are empty
            // strings.
            if(licenseSettings.getClientUsername().length() != 0) {
                userName = licenseSettings.getClientUsername();
                password = savedPassword;
            }

            intent.putExtra("userName", userName);
            intent.putExtra("password", password);
            intent.putExtra("login_contracted", true);
            startActivity(intent);
        }
        finish();
    }

    /***
     * パスワード再設定ページのURLを取得する
     */
    private void startLicenseFetch() {
        // The 6 matches the handler case that calls handleForgetPasswordError with the returned
        // result, so the reset page opens only after that result arrives.
        ForgetPasswordUrlTask task = new ForgetPasswordUrlTask(this, this.messageHandler, licenseSettings, 6);
        task.executeOnPool(new String[0]);
    }


    /**
     * Builds the dialog body for network errors; auto-link mask 1 turns web addresses in the error
     * message into tappable links, which a plain dialog message does not do.
     */
    private TextView createErrorTextView() {
        TextView text = new TextView(this);
        text.setAutoLinkMask(1);
        text.setText(LicenseManager.errorMessage(licenseSettings.errorCode, this));
        return text;
    }

    /**
     * Reveals the link that switches from sign-in to typing a serial; whatever is in the account
     * fields is saved first, so Back from the serial step, which shows sign-in with updateUserName
     * false, refills it.
     */
    private void setupSerialLink() {
        TextView link = findViewById(R.id.activate_serial_link);
        link.setVisibility(View.VISIBLE);
        link.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String userName = getUserIdField(ActivateLicenseActivity.this).getText().toString();
                String userPassword = getPasswordField(ActivateLicenseActivity.this).getText().toString();
                ActivateLicenseActivity.this.saveCredentials(userName, userPassword);

                // updateUserName true makes setupSerialInputStep prefill the serial stored in
                // licenseSettings rather than the parts held in memory.
                showStepFromDialog(ActivateLicenseActivity.this, R.layout.lma_activate_step1, true);
                EventHolder evt = new EventHolder(Analytics.EventType.TUTORIAL_INPUT_SERIAL);
                Analytics.getInstance().sendIfTutorialUnfinished(evt, ActivateLicenseActivity.this);
            }
        });
    }

    /**
     * Passes a null message so the reported text is derived from the error code.
     */
    private void reportActivationError(String api, Long error) {
        reportActivationErrorWithMessage(api, error, ((String) null));
    }

    /**
     * Sends one ERROR_ACTIVATE_LICENSE event carrying the message, the code as a decimal string
     * and the task name; a null message is replaced by LicenseManager's text for the code.
     */
    private void reportActivationErrorWithMessage(String api, Long error, String message) {
        Analytics analytics = Analytics.getInstance();
        EventHolder params = new EventHolder(Analytics.EventType.ERROR_ACTIVATE_LICENSE);
        if(message == null) {
            message = LicenseManager.errorMessage(error, this);
        }

        // Messages are cut to their first 100 characters before sending; a 150-character message
        // keeps characters 0 to 99, and shorter ones are sent whole.
        if(message.length() > 100) {
            message = message.substring(0, 100);
        }

        analytics.addParam(params, "error_message", message);
        analytics.addParam(params, "error_code", Long.toString(error));
        analytics.addParam(params, "task", api);
        analytics.sendEvent(params);
    }

    /**
     * On a failed result code, stores the item id derived from it as errorCode, shows a dialog and
     * logs the error; on success opens the returned link with ACTION_VIEW.
     */
    private void handleForgetPasswordError(int resultCode, LmaApi.ForgetPasswordUrlResult periodInfo) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        if( !LmaUtils.isSuccess(resultCode)) {
            licenseSettings.errorCode = LmaUtils.getItemId(resultCode);
            showResultDialog(builder, "Just アカウントの入力");
            Analytics.getInstance().logError(Analytics.EventType.ERROR_FORGET_PASSWORD_LINK, LicenseManager.errorMessage(licenseSettings.errorCode, this), licenseSettings.errorCode);
            return;
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(periodInfo.getLink()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity(intent);
            } catch(Exception e) {
                licenseSettings.errorCode = 2147766273L;
                showResultDialog(builder, "Just アカウントの入力");
                Analytics.getInstance().logError(Analytics.EventType.ERROR_FORGET_PASSWORD_LINK, LicenseManager.errorMessage(licenseSettings.errorCode, this), licenseSettings.errorCode);
            }
        }
    }


    //****************************
    //
    // 以下、状態遷移について
    //
    //*****************************


    /**
     * ステータスを変更する
     * @param step
     * @param updateUserName
     */
    private void showStep(int step, boolean updateUserName) {
        // Each step is a separate layout, so setContentView replaces every view and the matching
        // setup method rebinds all listeners; currentStep is set first so Back handling always
        // follows the layout now shown.
        currentStep = step;
        setContentView(step);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The toolbar becomes the support action bar only when SystemUtils.isAtLeastApi35 is
        // false; in either case it is hidden right after and the tutorial header is shown instead.
        if(!SystemUtils.isAtLeastApi35()) {
            setSupportActionBar(toolbar);
        }
        findViewById(R.id.tutorial_header).setVisibility(View.VISIBLE);
        ImageView stepBar = (ImageView) findViewById(R.id.tutorial_step_bar);
        toolbar.setVisibility(View.GONE);
        updateStepIndicator(stepBar, step);

        // updateUserName matters only for the sign-in and serial input steps; for serial input it
        // chooses between the serial stored in settings (true) and the in-memory parts (false).
        switch(step) {
            case R.layout.lma_activate_step2 : {
                setupConfirmStep();
                break;
            }
            case R.layout.lma_activate_step3 : {
                setupActivatedSerialStep();
                break;
            }
            case R.layout.lma_activate_step1 : {
                setupSerialInputStep(updateUserName);
                break;
            }
            case R.layout.lma_activate_step4 : {
                setupActivatedStep();
                break;
            }
            case R.layout.lma_activate_signin_step1 : {
                setupSigninStep(updateUserName);
                break;
            }
            case R.layout.lma_activate_signin_step2 : {
                setupSerialSelectStep(updateUserName);
                break;
            }
            // Reached after a chosen serial passes its activation check; setupActivatedSigninStep
            // records the activation as login-based.
            case R.layout.lma_activate_singin_step3 : {
                setupActivatedSigninStep();
            }
            default : {
                break;
            }
        }
    }

    /***
     * ダイアログをポップする
     * @param builder
     * @param title
     */
    private void showResultDialog(AlertDialog.Builder builder, String title) {
        // Network errors get a TextView body with clickable links, other errors a plain message;
        // both read licenseSettings.errorCode, never a code passed in.
        if(LicenseManager.isNetworkError(licenseSettings.errorCode)) {
            TextView text = createErrorTextView();
            builder
                    .setTitle(title)
                    .setIcon(R.drawable.icon_atok)
                    .setView(text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            String message = LicenseManager.errorMessage(licenseSettings.errorCode, this);
            builder
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.icon_atok)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Static accessors taking the activity as an argument, used from the anonymous listeners.
     */
    static int getEulaRequestCode(ActivateLicenseActivity app) {
        return app.eulaRequestCode;
    }

    static int getSerialEulaRequestCode(ActivateLicenseActivity app) {
        return app.serialEulaRequestCode;
    }

    /**
     * Fills the product, period and guidance rows for a spinner position. Position 0 is the
     * unselected placeholder, so the contract is at list index position-1; for example position 2
     * shows contract index 1.
     */
    private void updateLicenseRow(int selectedPosition) {
        TextView title1 = null;
        TextView value1 = null;
        TextView title2 = null;
        TextView value2 = null;
        TextView value3 = null;

        LmaApi.ContractList contractList = licenseList;
        title1 = (TextView) findViewById(R.id.lma_title_license);
        value1 = (TextView) findViewById(R.id.lma_val_license);
        title2 = (TextView) findViewById(R.id.lma_title_startcomplete);
        value2 = (TextView) findViewById(R.id.lma_val_startcomplete);
        value3 = (TextView) findViewById(R.id.lma_val_guidance);

        // Returns without change when the detail rows are not in the current layout.
        if(value1 == null || value2 == null || value3 == null) {
            return;
        }


        // No contract list, the placeholder, or a position past the list end clears the rows.
        if(contractList == null || selectedPosition == 0 || selectedPosition > contractList.getContracts().size()) {
            title1.setVisibility(View.GONE);
            value1.setText(null);
            title2.setVisibility(View.GONE);
            value2.setText(null);
            value3.setText(null);
            return;
        }
        LmaApi.ContractList.Contract selectedContract = (LmaApi.ContractList.Contract) contractList.getContracts().get(selectedPosition-1);

        // First selection of a serial: rows are cleared and applySerial starts its check. When
        // that check's callback caches a SerialStatus it calls this method again with the same
        // position, and that second pass reaches the code below.
        if(!serialStatusMap.containsKey(selectedContract.getSerial())){
            title1.setVisibility(View.GONE);
            value1.setText(null);
            title2.setVisibility(View.GONE);
            value2.setText(null);
            value3.setText(null);
            this.applySerial(selectedContract);
            return;
        }

        //選択されたシリアルのステータスを取得する
        SerialStatus serialStatus = (SerialStatus) serialStatusMap.get(selectedContract.getSerial());

        title1.setVisibility(View.VISIBLE);
        value1.setText(selectedContract.getProduct());

        title2.setVisibility(View.VISIBLE);
        // For serials LicenseManager.isUnknownSerial accepts, the period text comes from the
        // cached begin and end strings; for others it comes from the contract itself.
        if(LicenseManager.isUnknownSerial(selectedContract.getSerial())) {
            value2.setText(LmaUtils.formatPeriodText(serialStatus.getFirstPart(), serialStatus.getSecondPart()));
        } else {
            value2.setText(LmaUtils.getPeriodText(selectedContract));
        }

        // Guidance text depends on the premium flag cached from the serial's check.
        if(serialStatus.isPremium()) {
            value3.setText(getString(R.string.lma_serial_guidance));
        } else {
            value3.setText(getString(R.string.lma_serial_guidance_not_premium));
        }
    }


    //****************************
    //
    // 以下、UI関連(SetupXXXXX)
    //
    //*****************************


    void setupSigninStep(boolean updateUserName) {
        // Stores the field references in fields because the editor action, the EULA result and the
        // next button read them later; the remaining views are bound only for this layout.
        setTitle("Just アカウントの入力");
        userIdField = (EditText)findViewById(R.id.usrid);
        passwordField = (EditText)findViewById(R.id.password);

        // The same private IME options string is set on both fields, so the input method receives
        // it for each of them.
        userIdField.setPrivateImeOptions("com.welralin.atokmobile2.pv.service.ActivateLicenseEdit");
        passwordField.setPrivateImeOptions("com.welralin.atokmobile2.pv.service.ActivateLicenseEdit");
        passwordField.setOnEditorActionListener(editorActionListener);

        CheckBox passVisibility = (CheckBox) findViewById(R.id.passVisibility);
        passVisibility.setOnCheckedChangeListener(this.passVisibilityListener);


        // An error_message extra equal to the existing-token string is shown inline here; onCreate
        // shows any other message as a dialog in tutorial mode instead.
        String errorMessage = getIntent().getStringExtra("error_message");
        if(errorMessage != null && errorMessage.length() != 0) {
               if(errorMessage.equals(getString(R.string.existing_token_message))) {
                findViewById(R.id.existing_token_message).setVisibility(View.VISIBLE);
            }
        }
        setupSerialLink();

        Button nextButton = (Button)findViewById(R.id.lma_btn_next);
        nextButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // キーボードを隠す
                        InputMethodManager inputManager = getInputMethodManager();
                        if(inputManager != null) {
                            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        //EULA同意が未だ場合は、同意画面を表示する。
                        Context context = getApplicationContext();
                        // Without EULA agreement the login is deferred: LicenseActivity opens with
                        // request code 1, and onActivityResult resumes the login after RESULT_OK.
                        if(!FeatureAccess.isAgreed(context)) {
                            Intent intent = new Intent(ActivateLicenseActivity.this, LicenseActivity.class);
                            startActivityForResult(intent, getEulaRequestCode(ActivateLicenseActivity.this));
                            setReturnedFromEula(ActivateLicenseActivity.this, true);
                            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SHOW_EULA_ON_LOGIN_CONTRACTED), ActivateLicenseActivity.this);

                            return;
                        }

                        String userName = getUserIdField(ActivateLicenseActivity.this).getText().toString();
                        String userPassword = getPasswordField(ActivateLicenseActivity.this).getText().toString();
                        if(validateCredentials(userName, userPassword)) {
                            loginWithCredentials(ActivateLicenseActivity.this, userName, userPassword);
                        }
                    }
                }
        );

        // true prefills a default user name and moves focus to the password when one is found;
        // false restores the in-memory credentials saved before leaving this step, focusing the
        // password when the name is not empty.
        if(updateUserName) {
            String userName = getDefaultUserName();
            if(userName.length() > 0) {
                userIdField.setText(userName);
                passwordField.requestFocus();
            }
        } else {
            String userName = savedUserName;
            String userPassword = savedPassword;
            userIdField.setText(userName);
            passwordField.setText(userPassword);
            if(!TextUtils.isEmpty(userName))
                passwordField.requestFocus();
        }
        // 外部リンクの設定
        TextView tvExternalLink = (TextView) findViewById(R.id.signin_forget_password_url);
        LinkClickMovement linkMovement = new LinkClickMovement();
        // Any link tap in the reset text calls startLicenseFetch to request the reset URL; the
        // tapped URI itself is not opened here.
        linkMovement.setListener(new LinkClickMovement.LinkClickListener() {

            @Override
            public void onLinkClick(TextView tv, Uri uri) {
                onForgetPasswordClicked(ActivateLicenseActivity.this);
            }
        });
        tvExternalLink.setMovementMethod(linkMovement);
    }

    void setupSerialSelectStep(boolean updateUserName) {
        // Position 0 of the spinner is a placeholder; updateLicenseRow and the next button take
        // every later position as contract index plus one.
        setTitle("シリアルナンバーの選択");
        final LmaApi.ContractList contractList = licenseList;
        EventHolder evt = new EventHolder(Analytics.EventType.TUTORIAL_LOGIN_SELECT_SERIAL);
        Analytics.getInstance().sendIfTutorialUnfinished(evt, this);

        List<String> displaySerial = new ArrayList<String>();
        //最初の一行目は未選択の項目
        displaySerial.add(getString(R.string.lma_serial_unselected));

        if(contractList != null) {
            for (LmaApi.ContractList.Contract contract : (List<LmaApi.ContractList.Contract>) contractList.getContracts()) {

                String serial = contract.getSerial();

                if(serial != null) {

                    // 18桁のチェック
                    Pattern serialPattern = Pattern.compile("^\\d{18}$");
                    Matcher matcher = serialPattern.matcher(serial);
                    if (matcher.matches()) {
                        // ハイフンをつける
                        serial = serial.substring(0, 10) + "-" + serial.substring(10, serial.length());
                    }
                    displaySerial.add(serial);
                }
            }
        }
        Spinner serialSpinner = (Spinner) findViewById(R.id.spinner_serial);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, displaySerial);
        serialSpinner.setAdapter(adapter);
        serialSpinner.setSelection(0);
        serialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long row) {
                Spinner spinner = (Spinner) adapter;
                int selectedPosition = spinner.getSelectedItemPosition();
                ActivateLicenseActivity.updateLicenseDetail(ActivateLicenseActivity.this, selectedPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Button nextButton = (Button)findViewById(R.id.lma_btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // キーボードを隠す
                InputMethodManager inputManager = getInputMethodManager();
                if(inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                //시리얼 넘버 선택
                int selectedPosition = serialSpinner.getSelectedItemPosition();
                LmaApi.ContractList contractList = licenseList;
                String serial = "";
                //ダイアログ表示
                if(contractList == null || selectedPosition <= 0 || selectedPosition > contractList.getContracts().size()) {
                    AlertDialog.Builder contractErrorDialog = AlertDialogBuilder.newBuilder(ActivateLicenseActivity.this);
                    contractErrorDialog.setTitle("シリアルナンバーの選択");
                    contractErrorDialog
                            .setMessage(R.string.lma_error_message_serial_not_selected)
                            .setIcon(R.drawable.icon_atok)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }

                LmaApi.ContractList.Contract selectedContract = (LmaApi.ContractList.Contract) contractList.getContracts().get(selectedPosition-1);
                serial = selectedContract.getSerial();

                // A null serial or one shorter than 18 characters does nothing. Otherwise the
                // parts and key are stored as in applySerial and the LicenseCheckTask starts;
                // handler case 5 then activates the serial or reports the failure.
                if(serial != null) {
                    if(serial.length() >= 18) {
                        fullSerial = serial;
                        serialPart1 = fullSerial.substring(0, 10);
                        serialPart2 = fullSerial.substring(10, 18);
                        registerKey = selectedContract.getOnlineKey();
                        startSerialActivation();
                    }
                }
            }
        });
    }

    /**
     * ログイン成功後の、有効化成功画面
     */
    void setupActivatedSigninStep() {
        // Activation is recorded as soon as this step is shown, before the user taps next; true
        // marks it login-based so the saved user name is stored.
        completeActivation(true);


        setTitle("有効化");
        Button nextButton = (Button)findViewById(R.id.lma_btn_next);
        nextButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                proceedToTutorial(ActivateLicenseActivity.this);
            }
        });
    }

    /**
     * reuseStoredSerial true prefills from the serial stored in settings, false from the in-memory
     * parts and key.
     */
    void setupSerialInputStep(boolean reuseStoredSerial) {
        setTitle("シリアルナンバーの入力");
        EditText edtSerial1 = (EditText) findViewById(R.id.lma_serial1);
        edtSerial1.requestFocus();
        edtSerial1.setSelection(0);
        edtSerial1.addTextChangedListener(new TextWatcher() {
            // Auto-advance for the 10-character first part: onTextChanged notes whether the edit
            // ended at position 10, and afterTextChanged moves focus to the second part only if
            // the text really changed and is now 10 long. Typing the tenth digit gives start 9 and
            // count 1, so pos is 10 and focus moves.
            final int maxLength = 10;

            String previousText = "";

            boolean lengthReached = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                int pos = start + count;
                lengthReached = (pos == maxLength);
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!previousText.equals(s.toString())) {
                    if (lengthReached && s.toString().length() == maxLength) {
                        EditText edtSerial2 = (EditText) findViewById(R.id.lma_serial2);
                        edtSerial2.requestFocus();
                        edtSerial2.setSelection(0);
                    }
                }
            }
        });

        EditText edtSerial2 = (EditText) findViewById(R.id.lma_serial2);
        edtSerial2.addTextChangedListener(new TextWatcher() {
            // Same rule for the 8-character second part, moving focus on to the register key
            // field.
            final int maxLength = 8;

            String previousText = "";

            boolean lengthReached = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                int pos = start + count;
                lengthReached = (pos == maxLength);
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!previousText.equals(s.toString()))
                {
                    if (lengthReached && s.toString().length() == maxLength){
                        EditText edtRegisterKey = (EditText) findViewById(R.id.lma_registerkey);
                        edtRegisterKey.requestFocus();
                        edtRegisterKey.setSelection(0);
                    }
                }
            }
        });

        EditText edtRegisterKey = (EditText) findViewById(R.id.lma_registerkey);
        // AllCaps upper-cases any letters typed or pasted into the register key.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.AllCaps();
        edtRegisterKey.setFilters(filterArray);
        Button nextButton = (Button)findViewById(R.id.lma_btn_next);
        nextButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Context ctx = getApplicationContext();
                        // Without EULA agreement the check waits: request code 2 makes
                        // onActivityResult validate the fields and start the check after
                        // RESULT_OK.
                        if(!FeatureAccess.isAgreed(ctx)) {
                            Intent intent = new Intent(ActivateLicenseActivity.this, LicenseActivity.class);
                            startActivityForResult(intent, getSerialEulaRequestCode(ActivateLicenseActivity.this));
                            setReturnedFromEula(ActivateLicenseActivity.this, true);
                            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SHOW_EULA_ON_INPUT_SERIAL), ActivateLicenseActivity.this);
                            return;
                        }

                        if(!validateSerialInput()) {
                            return;
                        }

                        // キーボードを隠す
                        InputMethodManager inputManager = getInputMethodManager();
                        if(inputManager != null) {
                            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        // validateSerialInput has already stored the parts, key and fullSerial
                        // that this task sends.
                        startSerialLicenseCheck();
                    }
                }
        );

        // The watchers are already attached, so setting a 10-character first part here moves focus
        // to the second field, and an 8-character second part then moves it to the key. The stored
        // serial needs at least 10 characters; everything after the tenth goes into the second
        // field.
        if(reuseStoredSerial) {

            String storedSerial = licenseSettings.getSerialNo(false);
            if(storedSerial != null && !TextUtils.isEmpty(storedSerial)) {

                String serial1 = storedSerial.substring(0, 10);
                edtSerial1.setText(serial1);

                String serial2 = storedSerial.substring(10, storedSerial.length());
                edtSerial2.setText(serial2);
            }
        } else {

            // Restores the parts and key kept in memory, for example after Back from the confirm
            // step or after an activation error dialog.
            edtSerial1 = (EditText) findViewById(R.id.lma_serial1);
            if(serialPart1 != null) {
                edtSerial1.setText(serialPart1);
            }

            edtSerial2 = (EditText) findViewById(R.id.lma_serial2);
            if(serialPart2 != null) {
                edtSerial2.setText(serialPart2);
            }

            edtRegisterKey = (EditText) findViewById(R.id.lma_registerkey);

            if(registerKey != null) {
                edtRegisterKey.setText(registerKey);
            }
        }
    }

    /**
     * Confirm step after a successful typed-serial test; next starts the ActivationTask whose
     * outcome handler case 1 passes to handleActivationResult.
     */
    void setupConfirmStep() {
        setTitle("有効化");
        Button okButton = (Button)findViewById(R.id.lma_btn_next);
        okButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                startContractCheck();
            }
        });
        Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_CONFIRM_CONTRACT), this);
    }

    /**
     * Serial-path success step; like the login version it records the activation on display,
     * marked not login-based so no user name is stored.
     */
    void setupActivatedSerialStep() {
        completeActivation(false);
        setTitle("有効化");
        Button nextButton = (Button) findViewById(R.id.lma_btn_next);
        nextButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                proceedToTutorial(ActivateLicenseActivity.this);
            }
        });
    }

    /**
     * Shown from onCreate when activation is already complete; it records nothing and only leads
     * on to the tutorial.
     */
    void setupActivatedStep() {
        setTitle("有効化");
        Button nextButton = (Button) findViewById(R.id.lma_btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                proceedToTutorial(ActivateLicenseActivity.this);
            }
        });
    }


    //****************************
    //
    // 以下、モデル処理
    //
    //*****************************

    /***
     * シリアルを選択する
     */
    void startActivationTask() {
        // The local fullSerial hides the field and holds only the 18 characters of the two parts.
        String fullSerial = serialPart1 + serialPart2;

        int taskId;
        // Task id 3 routes the outcome to handleMonthlyLicenseResult and 4 to
        // handleYearlyLicenseInfo; the monthly handler checks license and serial status first and
        // then calls the yearly one, so both end by caching a SerialStatus.
        if(LicenseManager.isUnknownSerial(fullSerial)) {
            taskId = 3;
        } else {
            taskId = 4;
        }

        String[] serialInfo = {fullSerial, registerKey};

        TestActivationTask task = new TestActivationTask(this, this.messageHandler, licenseSettings, taskId);
        task.executeOnPool(serialInfo);
    }

    boolean isContractAgreed() {
        return this.contractAgreed;
    }

    void setContractAgreed(boolean agreed) {
        contractAgreed = agreed;
    }

    /**
     * Only the sign-in layout shows the account indicator; every other step shows the serial
     * indicator.
     */
    void updateStepIndicator(ImageView atokExProImage, int step) {
        if (step == R.layout.lma_activate_signin_step1) {
            atokExProImage.setImageResource(R.drawable.stepindicator_account);
        }
        else {
            atokExProImage.setImageResource(R.drawable.stepindicator_serial_number);
        }
    }

    /***
     * 購読状況を確認する
     */
    void startSerialLicenseCheck() {
        // Id 0 sends the outcome to handleTestActivateResult through the handler.
        LmaTestTask task = new LmaTestTask(this, this.messageHandler, licenseSettings, 0);
        task.executeOnPool(new String[] { serialPart1+serialPart2, registerKey });
    }

    /***
     * 有効化タスクを開始する
     */
    void startContractCheck() {
        // Id 1: handleActivationResult reads the outcome from licenseSettings.passportLicense, not
        // from the message.
        ActivationTask task = new ActivationTask(this, this.messageHandler, licenseSettings, 1);
        task.executeOnPool(new String[] { serialPart1+serialPart2, registerKey });
    }

    /***
     * 選択されたシリアルのライセンスを確認する
     */
    void startSerialActivation() {
        // Id 5: the handler sets contractAgreed from the result and then calls
        // handleSelectedSerialActivation.
        LicenseCheckTask task = new LicenseCheckTask(this, this.messageHandler, licenseSettings, 5);
        task.executeOnPool(new String[] { serialPart1+serialPart2, registerKey });
    }

    private void reEnableContract() {
        // Logs a contract change only when a client serial is already stored; completeActivation
        // calls this before overwriting that serial, so fromType is the previous contract and
        // toType the new one.
        String clientSerialNo = licenseSettings.getClientSerialNo();
        if(clientSerialNo.length() == 0) {
            return;
        }

        Analytics.ContractType fromType = Analytics.ContractType.fromContractName(clientSerialNo);
        Analytics.ContractType toType = Analytics.ContractType.fromContractName(this.fullSerial);

        Analytics analytics = Analytics.getInstance();
        EventHolder evt = new EventHolder(Analytics.EventType.RE_ENABLE_CONTRACT);
        Analytics.ScreenSource route = Analytics.ScreenSource.fromSourceName(getIntent().getStringExtra("route"));

        analytics.logContractChange(evt, fromType, toType, route);
    }

    /**
     * Persists the activation: status 0, serial, product id, contract details from licenseList,
     * user name only for login-based runs, premium flag from contractAgreed, then the complete
     * flag. It expects licenseList to hold a contract for fullSerial, since the lookup result is
     * used directly.
     */
    void completeActivation(boolean isLoginBased) {
        // Must run before setClientSerialNo, which replaces the serial it compares against.
        reEnableContract();

        licenseSettings.setClientStatus(0);
        licenseSettings.setClientSerialNo(fullSerial);
        String productId = licenseSettings.resolveProductId(fullSerial);
        licenseSettings.setClientProductId(productId);

        LmaApi.ContractList.Contract contract = licenseList.findContract(fullSerial);
        licenseSettings.setClientProduct(contract.getProduct());
        licenseSettings.setClientShortName(contract.getShortName());
        licenseSettings.setClientStartComplete(contract.getStartComplete());
        licenseSettings.setClientQueryKey(contract.getQueryKey());

        // Serial-based activation stores null, replacing any user name stored earlier.
        licenseSettings.setClientUsername(isLoginBased ? savedUserName : null);

        licenseSettings.setSerialPremium(this.isContractAgreed());
        LicenseManager.saveCompleteFlag(this, true);
        licenseSettings.markPassportActivated();
        licenseSettings.cancelNotification();

        // アナリティクスに契約時の状態を報告

        Analytics.ContractType contractType = Analytics.ContractType.fromContractName(fullSerial);
        Analytics analytics = Analytics.getInstance();
        Analytics.ScreenSource route = Analytics.ScreenSource.fromSourceName(getIntent().getStringExtra("route"));

        // The stored expiration string is parsed into a time value for the analytics event.
        String endDateStr = licenseSettings.getLicenseExpiration();
        long endDate = DateUtils2.parseDate(endDateStr);
        // Login-based and serial-based activations differ only in the event type logged.
        if(isLoginBased) {
            EventHolder evt = new EventHolder(Analytics.EventType.TUTORIAL_PASSPORT_ACTIVATED_LOGIN);
            analytics.logContractWithPeriod(evt, contractType, this, route, endDate);
            return;
        }

        EventHolder evt = new EventHolder(Analytics.EventType.TUTORIAL_PASSPORT_ACTIVATED_SERIAL);
        analytics.logContractWithPeriod(evt, contractType, this, route, endDate);
    }


    //****************************
    //
    // 以下、共通モデル処理
    //
    //*****************************

    String getDefaultUserName() {
        // Falls back from the stored client user name to the cloud checker's name and then the
        // sync preferences' name, keeping the first non-empty one; the result can still be empty,
        // which the caller checks by length.
        String user = licenseSettings.getClientUsername();
        if(TextUtils.isEmpty(user)) {
            user = CloudLicenseChecker.getInstance(this).getUserName();
            if(TextUtils.isEmpty(user)) {
                user = SyncPreferences.getUserName();
            }
        }
        return user;
    }

    boolean validateCredentials(String userName, String userPassword) {
        boolean valid;
        // Both fields must be non-empty; otherwise a no-input dialog is shown and false returned.
        // No other format check is made.
        if(userName == null || userName.length() == 0 || userPassword == null || userPassword.length() == 0) {
            AlertDialogBuilder.newBuilder(this)
                    .setTitle("Just アカウントの入力")
                    .setMessage(getString(R.string.tutorial_error_no_input))
                    .setIcon(R.drawable.icon_atok)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            valid = false;
        } else {
            valid = true;
        }

        return valid;
    }

    void saveCredentials(String userName, String password) {
        savedUserName = userName;
        savedPassword = password;
    }

    /**
     * fullSerial is always part1 + part2 here, e.g. "1234567890" and "12345678" give
     * "123456789012345678".
     */
    void saveSerialParts(String part1, String part2, String registerKey) {
        this.serialPart1 = part1;
        this.serialPart2 = part2;
        this.registerKey = registerKey;
        this.fullSerial = part1+part2;
    }


    /**
     * Accepts exactly 10 and 8 characters and a non-empty key, and stores them only then. On
     * failure both messages are appended when both checks fail, serial text first, then key text.
     */
    boolean validateSerialInput() {
        String serial1 = ((EditText) findViewById(R.id.lma_serial1)).getEditableText().toString();
        String serial2 = ((EditText) findViewById(R.id.lma_serial2)).getEditableText().toString();
        String registerKey = ((EditText) findViewById(R.id.lma_registerkey)).getEditableText().toString();

        if(serial1.length() == 10 && serial2.length() == 8 && registerKey.length() > 0) {
            saveSerialParts(serial1, serial2, registerKey);
            return true;
        } else {

            // ダイアログ表示
            StringBuilder errorMessage = new StringBuilder();
            if( serial1.length() != 10 || serial2.length() != 8 ) {
                errorMessage.append(getString(R.string.lma_check_serial_key_bad_serial));
            }
            if(registerKey.length() == 0) {
                errorMessage.append(getString(R.string.lma_check_serial_key_bad_key));
            }

            AlertDialogBuilder.newBuilder(this)
                    .setTitle("シリアルナンバーの入力")
                    .setMessage(errorMessage.toString())
                    .setIcon(R.drawable.icon_atok)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            return false;
        }
    }

    InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    //****************************
    //
    // 以下、コールバック
    //
    //*****************************

    void handleYearlyLicenseInfo(int resultCode, TestActivationTask.TestResult result) {
        // Caches a SerialStatus for the serial just checked and refreshes its row; on failure the
        // API result code becomes errorCode for the dialog and the report.
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        if(!ApiClient.isSuccess(resultCode)) {
            licenseSettings.errorCode = ApiClient.resultCode(resultCode);
            showResultDialog(builder, "シリアルナンバーの選択");
            reportActivationError("get_license_ex_info_yearly", licenseSettings.errorCode);
        } else {
            // The serial is rebuilt from the parts and compared with each contract's serial; the
            // match's list index plus one is its spinner position, passed to updateLicenseRow.
            String serial = serialPart1 + serialPart2;
            LmaApi.ContractList contractList = licenseList;
            for(int index=0; index<contractList.getContracts().size(); ++index) {
                LmaApi.ContractList.Contract contract = (LmaApi.ContractList.Contract) contractList.getContracts().get(index);
                if(contract.getSerial().equals(serial)) {
                    String firstPart = "";
                    String secondPart = "";
                    // Period begin and end are read from the response only when the contract has
                    // serial detail; otherwise both stay empty strings.
                    if (contract.hasSerial()) {
                        LicenseInfo info = result.license;
                        firstPart = info.findSerial(serial).begin;
                        secondPart = info.findSerial(serial).end;
                    }
                    serialStatusMap.put(serial, new SerialStatus(firstPart, secondPart, result.enabled));
                    updateLicenseRow(index+1);
                    break;
                }
            }
        }
    }

    /**
     * Checks run in order: missing response, status class, overall license status, then this
     * serial's status; only when all pass does it call handleYearlyLicenseInfo to cache and
     * display.
     */
    void handleMonthlyLicenseResult(int resultCode, TestActivationTask.TestResult result) {

        LicenseInfo periodInfo = result.license;

        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        // No response: the dialog and report use whatever errorCode is already in licenseSettings.
        if(periodInfo == null) {
            showResultDialog(builder, "シリアルナンバーの選択");
            reportActivationError("get_license_ex_info_monthly", licenseSettings.errorCode);
        } else {
            int statusCode = Integer.parseInt(periodInfo.serverStatus.code);
            // Integer division keeps the hundreds digit, so codes 200 to 299 count as success;
            // "204" gives 2, "404" gives 4.
            if(statusCode / 100 == 2) {
                long ltms_status = periodInfo.getLicenseStatus();
                // A status of 1 is the only value treated as passing; any other value shows its
                // message and is reported.
                if( ltms_status != 1L) {
                    String errMsg = LicenseManager.simpleErrorMessage(ltms_status, this);
                    builder
                            .setTitle("シリアルナンバーの選択")
                            .setMessage(errMsg)
                            .setIcon(R.drawable.icon_atok)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    reportActivationErrorWithMessage("get_license_ex_info_monthly", ltms_status, errMsg);
                } else {
                    // The serial status is looked up by the field fullSerial.
                    long ltms_serial_status = periodInfo.getSerialStatus(this.fullSerial);
                    if(ltms_serial_status != 1L) {
                        String errMsg = LicenseManager.simpleErrorMessage(ltms_serial_status, this);
                        builder
                                .setTitle("シリアルナンバーの選択")
                                .setMessage(errMsg)
                                .setIcon(R.drawable.icon_atok)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        reportActivationErrorWithMessage("get_license_ex_info_monthly", ltms_serial_status, errMsg);
                    } else {
                        handleYearlyLicenseInfo(resultCode, result);
                    }
                }
            } else {
                long ltms_status = periodInfo.getServerErrorCode();
                // One specific server error code goes through showResultDialog, which shows
                // licenseSettings.errorCode; every other code is shown with its own message. Both
                // are reported with the server code.
                if(ltms_status == 2147766273L) {
                    showResultDialog(builder, "シリアルナンバーの選択");
                } else {
                    String errMsg = LicenseManager.errorMessage(ltms_status, this);
                    builder
                            .setTitle("シリアルナンバーの選択")
                            .setMessage(errMsg)
                            .setIcon(R.drawable.icon_atok)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                reportActivationError("get_license_ex_info_monthly", ltms_status);
            }
        }
    }

    /**
     * Same checks as the monthly handler, titled for the serial input step; when everything
     * passes, handleTestActivationResult takes over.
     */
    void handleTestActivateResult(LmaTestTask.TestResult result) {
        LicenseInfo periodInfo = result.response;
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        if(periodInfo == null) {
            showResultDialog(builder, "シリアルナンバーの入力");
            reportActivationError("test_activate", licenseSettings.errorCode);
        } else {
            int status = Integer.parseInt(periodInfo.serverStatus.code);
            if (status / 100 == 2) {
                long check_status = periodInfo.getLicenseStatus();
                if( check_status != 1L) {
                    String errMessage = LicenseManager.simpleErrorMessage(check_status, this);
                    builder
                            .setTitle("シリアルナンバーの入力")
                            .setMessage(errMessage)
                            .setIcon(R.drawable.icon_atok)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    reportActivationError("test_activate", check_status);
                } else {
                    long ltms_serial_status = periodInfo.getSerialStatus(this.fullSerial);
                    if(ltms_serial_status != 1L) {
                        String errMsg = LicenseManager.simpleErrorMessage(ltms_serial_status, this);
                        builder
                                .setTitle("シリアルナンバーの入力")
                                .setMessage(errMsg)
                                .setIcon(R.drawable.icon_atok)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        reportActivationError("test_activate", ltms_serial_status);
                    } else {
                        handleTestActivationResult(result);
                    }
                }
            } else {
                long ltms_status = periodInfo.getServerErrorCode();
                if(ltms_status == 2147766273L) {
                    showResultDialog(builder, "シリアルナンバーの入力");
                } else {
                    String errMsg = LicenseManager.errorMessage(ltms_status, this);
                    builder
                            .setTitle("シリアルナンバーの入力")
                            .setMessage(errMsg)
                            .setIcon(R.drawable.icon_atok)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }

                reportActivationError("test_activate", ltms_status);
            }
        }
    }

    /**
     * contractAgreed is set from the result before branching, so it holds this test's flag even
     * when the test fails. An inactive result shows the message for a fixed error code.
     */
    void handleTestActivationResult(LmaTestTask.TestResult result) {

        int resultCode = result.status;
        boolean isActive = result.isActive;
        setContractAgreed(isActive);
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        if(!ApiClient.isSuccess(resultCode)) {
            licenseSettings.errorCode = ApiClient.resultCode(resultCode);
            showResultDialog(builder, "シリアルナンバーの入力");
            reportActivationError("get_license_ex_info_monthly", licenseSettings.errorCode);
        } else if(isActive) {
            handleMonthlyLicenseInfo(result);
        } else{
            String errorMessage = LicenseManager.errorMessage(2147766555L, this);
            builder
                    .setTitle("シリアルナンバーの入力")
                    .setMessage(errorMessage)
                    .setIcon(R.drawable.icon_atok)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            reportActivationError("get_license_ex_info_monthly", licenseSettings.errorCode);
        }
    }

    /**
     * Last step of the typed-serial test: on success stores the returned contract list, premium
     * flag and license response, then shows the confirm layout and fills its serial, product and
     * period views.
     */
    void handleMonthlyLicenseInfo(LmaTestTask.TestResult result) {
        // periodInfo is a pair: status is the Integer result code, value is the contract list for
        // the serial.
        int resultCode = ((Integer)result.periodInfo.status).intValue();
        LmaApi.ContractList resourceList = (LmaApi.ContractList) result.periodInfo.value;
        LicenseInfo periodInfo = result.response;
        boolean contracted = isContractAgreed();
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        if(!LmaUtils.isSuccess(resultCode)) {
            licenseSettings.errorCode = LmaUtils.getItemId(resultCode);
            showResultDialog(builder, "シリアルナンバーの入力");
            reportActivationError("get_license_ex_info_monthly", licenseSettings.errorCode);
        } else {
            // licenseList is replaced here so completeActivation can later find the typed serial
            // in it.
            licenseList = resourceList;
            licenseSettings.setSerialPremium(contracted);
            licenseSettings.setPassportLicense(periodInfo);

            // The views below belong to the confirm layout, so showStep must run before they are
            // looked up.
            showStep(R.layout.lma_activate_step2, false);
            // Shown as the two parts joined by a hyphen, e.g. "1234567890-12345678".
            String serial = serialPart1 + "-" + serialPart2;
            TextView serialText = (TextView) findViewById(R.id.lma_val_serial);
            serialText.setText(serial);
            TextView licenseText = (TextView) findViewById(R.id.lma_val_license);

            LmaApi.ContractList.Contract selectedContract = licenseList.findContract(fullSerial);
            if (selectedContract != null) {
                licenseText.setText(selectedContract.getProduct());
            }
            TextView startCompleteView = (TextView) findViewById(R.id.lma_val_startcomplete);
            // Period text follows the same rule as updateLicenseRow: begin and end from the
            // response for serials isUnknownSerial accepts, the contract's own period otherwise; a
            // missing entry leaves the view empty.
            if(LicenseManager.isUnknownSerial(fullSerial)) {
                LicenseInfo.License.Serial serialDetail = periodInfo.findSerial(fullSerial);
                if (serialDetail != null) {
                    String firstPart = serialDetail.begin;
                    String secondPart = serialDetail.end;
                    startCompleteView.setText(LmaUtils.formatPeriodText(firstPart, secondPart));
                }
            } else {
                LmaApi.ContractList.Contract selectContract = licenseList.findContract(fullSerial);
                if (selectContract != null) {
                    startCompleteView.setText(LmaUtils.getPeriodText(selectContract));
                }
            }
        }
    }

    /**
     * Validates the activation response for the serial chosen after sign-in; a pass stores it with
     * replacePassport and shows the success step, which records the activation.
     */
    void handleSelectedSerialResult(LicenseInfo periodInfo) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        if(periodInfo == null) {
            showResultDialog(builder, "有効化");
            reportActivationError("activated_selected_serial", licenseSettings.errorCode);
        } else {
            int statusCode = Integer.parseInt(periodInfo.serverStatus.code);
            if(statusCode / 100 == 2) {
                long license_status = periodInfo.getLicenseStatus();
                if( license_status != 1L) {
                    String errMessage = LicenseManager.errorMessage(license_status, this);
                    builder
                            .setTitle("有効化")
                            .setMessage(errMessage)
                            .setIcon(R.drawable.icon_atok)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Acknowledging the error returns to the sign-in layout with
                                    // the saved credentials instead of only closing the dialog.
                                    showStep(R.layout.lma_activate_signin_step1, false);
                                }
                            }).show();
                    reportActivationError("activated_selected_serial", license_status);
                } else {
                    licenseSettings.replacePassport(periodInfo);
                    showStep(R.layout.lma_activate_singin_step3, false);
                }
            } else {
                long serverError = periodInfo.getServerErrorCode();
                if(serverError == 2147766273L) {
                    showResultDialog(builder, "有効化");
                } else {
                    String errMessage = LicenseManager.errorMessage(serverError, this);
                    builder
                            .setTitle("有効化")
                            .setMessage(errMessage)
                            .setIcon(R.drawable.icon_atok)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showStep(R.layout.lma_activate_signin_step1, false);
                                }
                            }).show();
                }

                reportActivationError("activated_selected_serial", serverError);
            }
        }
    }

    void handleSigninResult(int resultCode, LmaApi.ContractList resourceList) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        // Failure derives errorCode from the result code; success keeps the contract list and
        // moves to the select step.
        if(!LmaUtils.isSuccess(resultCode)) {
            licenseSettings.errorCode = LmaUtils.getItemId(resultCode);
            showResultDialog(builder, "Just アカウントの入力");
            reportActivationError("auth_user", licenseSettings.errorCode);
        } else {
            licenseList = resourceList;
            showStep(R.layout.lma_activate_signin_step2, true);
        }
    }

    void handleActivationResult() {
        // Uses the response held in licenseSettings.passportLicense; success shows the serial-path
        // success step, and error dialogs lead back to serial input with the in-memory parts.
        LicenseInfo periodInfo = licenseSettings.passportLicense;
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        if(periodInfo == null) {
            showResultDialog(builder, "有効化");
            reportActivationError("activate", licenseSettings.errorCode);
        } else {
            int statusCode = Integer.parseInt(periodInfo.serverStatus.code);
            if(statusCode / 100 == 2) {
                long license_status = periodInfo.getLicenseStatus();
                if( license_status != 1L) {
                    String errMessage = LicenseManager.errorMessage(license_status, this);
                    builder
                            .setTitle("有効化")
                            .setMessage(errMessage)
                            .setIcon(R.drawable.icon_atok)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showStep(R.layout.lma_activate_step1, false);
                                }

                            }).show();

                    reportActivationError("activate", license_status);
                } else {
                    showStep(R.layout.lma_activate_step3, false);
                }
            } else {
                long serverError = periodInfo.getServerErrorCode();
                if(serverError == 2147766273L) {
                    showResultDialog(builder, "有効化");
                } else {
                    String errMessage = LicenseManager.errorMessage(serverError, this);
                    builder
                            .setTitle("有効化")
                            .setMessage(errMessage)
                            .setIcon(R.drawable.icon_atok)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showStep(R.layout.lma_activate_step1, false);
                                }

                            }).show();
                }
                reportActivationError("activate", serverError);
            }
        }
    }

    void handleSelectedSerialActivation(int statusCode, boolean isSuccessful, LicenseInfo periodInfo) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        // Three outcomes: a failed call, an inactive serial, and an active one; only the active
        // one reaches handleSelectedSerialResult.
        if(!ApiClient.isSuccess(statusCode)) {
            licenseSettings.errorCode = ApiClient.resultCode(statusCode);
            showResultDialog(builder, "有効化");
            reportActivationError("activated_selected_serial", licenseSettings.errorCode);
        } else if (isSuccessful) {
            handleSelectedSerialResult(periodInfo);
        } else {
            String errMessage = LicenseManager.errorMessage(2147766555L, this);
            builder
                    .setTitle("有効化").setMessage(errMessage)
                    .setIcon(R.drawable.icon_atok)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    }).show();
            reportActivationErrorWithMessage("activated_selected_serial", 2147766555L, errMessage);
        }
    }

    //****************************
    //
    // 以下、ライフサイクル
    //
    //*****************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes what the EULA interrupted: login for request code 1, serial check for code 2.
        // Any result other than RESULT_OK does nothing and the user stays on the same step.
        if(requestCode ==eulaRequestCode && resultCode == Activity.RESULT_OK) {
            String userName = getUserIdField(this).getText().toString();
            String userPassword = getPasswordField(this).getText().toString();
            if (validateCredentials(userName, userPassword)) {

                loginWithCredentials(this, userName, userPassword);
            }
        }
        else if(requestCode == serialEulaRequestCode && resultCode == Activity.RESULT_OK)
        {
            if(validateSerialInput())
            {
                startSerialLicenseCheck();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static wrappers taking the activity as an argument, used from the anonymous listeners and
     * the handler.
     */
    static EditText getUserIdField(ActivateLicenseActivity app) {
        return app.userIdField;
    }

    static EditText getPasswordField(ActivateLicenseActivity app) {
        return app.passwordField;
    }

    static void setReturnedFromEula(ActivateLicenseActivity app, boolean fromEula) {
        app.returnedFromEula = fromEula;
    }

    static void loginWithCredentials(ActivateLicenseActivity app, String username, String password) {
        app.activateWithCredentials(username, password);
    }

    static void proceedToTutorial(ActivateLicenseActivity app) {
        app.launchTutorialAndFinish();
    }

    static void onForgetPasswordClicked(ActivateLicenseActivity app) {
        app.startLicenseFetch();
    }

    static void onForgetPasswordResult(ActivateLicenseActivity app, int resultCode, LmaApi.ForgetPasswordUrlResult periodInfo) {
        app.handleForgetPasswordError(resultCode, periodInfo);
    }

    static void showStepFromDialog(ActivateLicenseActivity app, int step, boolean updateUserName) {
        app.showStep(step, updateUserName);
    }

    static void updateLicenseDetail(ActivateLicenseActivity app, int selectedPosition) {
        app.updateLicenseRow(selectedPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LaunchMode mode = LaunchMode.NORMAL;
        setContentView(R.layout.lma_activate_signin_step1);
        licenseSettings = LicenseManager.getInstance(getApplicationContext());
        Intent intent = getIntent();
        if(intent != null) {

            Serializable extra = intent.getSerializableExtra("mode");
            if(extra != null) {

                if(extra instanceof LaunchMode) {

                    mode = (LaunchMode) extra;
                }
            }
        }

        // Tutorial mode locks portrait and shows any error_message except the existing-token text
        // as a dialog; setupSigninStep shows that one inline.
        if(mode == LaunchMode.TUTORIAL) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            fromTutorial = true;
            String errorMessage = intent.getStringExtra("error_message");
            if(errorMessage != null && errorMessage.length() != 0) {

                if(!errorMessage.equals(getString(R.string.existing_token_message))) {

                    AlertDialogBuilder.newBuilder(this)
                            .setTitle("有効化")
                            .setMessage(errorMessage)
                            .setIcon(R.drawable.icon_atok)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }

        // An incomplete activation starts at sign-in with a default user name prefilled; a
        // completed one goes straight to the done step.
        if (!licenseSettings.isComplete()) {
            this.showStep(R.layout.lma_activate_signin_step1, true);
        }
        else {
            this.showStep(R.layout.lma_activate_step4, false);
        }

        insetsHelper.install(this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only after a Back press, opens a helper activity in a new task and turns off the
        // transition animation.
        if(leaveRequested) {
            Intent intent = new Intent(this, ActivateLicenseRemoveRecentsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity(intent);
            //遷移アニメーションを無効にする
            this.overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key code 4 is KeyEvent.KEYCODE_BACK; every other key gets the default handling.
        if(keyCode == 4) {
            // Set on every Back press, including ones that only move to an earlier step.
            leaveRequested = true;

            switch (currentStep) {
                // From sign-in, tutorial launches go back to TutorialTopActivity; other launches
                // use the default Back handling.
                case R.layout.lma_activate_signin_step1: {
                    if (fromTutorial) {
                        Intent intent = new Intent(this, TutorialTopActivity.class);
                        intent.putExtra("route", this.getIntent().getStringExtra("route"));
                        startActivity(intent);
                        finish();
                        break;
                    }
                    return super.onKeyDown(keyCode, event);
                }
                // Serial select and serial input both go back to sign-in with the saved
                // credentials.
                case R.layout.lma_activate_signin_step2:
                case R.layout.lma_activate_step1: {
                    showStep(R.layout.lma_activate_signin_step1, false);
                    break;
                }
                // Success steps finish only after the user confirms; No leaves the step shown.
                case R.layout.lma_activate_singin_step3:
                case R.layout.lma_activate_step3: {
                    new AlertDialogBuilder();
                    AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
                    builder.setMessage(R.string.tutorial_interruption_confirm)
                            .setCancelable(true)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                    break;
                }
                // Confirm goes back to serial input with the in-memory parts and key.
                case R.layout.lma_activate_step2: {
                    showStep(R.layout.lma_activate_step1, false);
                    break;
                }
            }
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
        // Every case above except the default Back handling consumes the key; a step with no case,
        // such as step4, also consumes it without changing the screen.
        return true;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The login-screen event is sent on each resume except the first one after the EULA was
        // opened.
        if(!returnedFromEula) {

            EventHolder evt = new EventHolder(Analytics.EventType.TUTORIAL_LOGIN_CONTRACTED);
            Analytics.getInstance().sendIfTutorialUnfinished(evt, this);
        }
        returnedFromEula = false;
    }
}
