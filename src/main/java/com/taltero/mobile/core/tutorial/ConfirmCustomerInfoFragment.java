/*
 * Shows the pending customer record read-only for confirmation and sends it to the server with one
 * of two background tasks. onCreateView caches the activity, context and ApiClient before
 * bindFields fills the labels and bindButtons wires the register and fix buttons. The register
 * button uses RegisterTask2 when the activity's account is contracted and RegisterAccountTask
 * otherwise. Both tasks report through the shared handler, which routes by message type to
 * handleRegisterResult or handleCreateResult. Those methods either store the login info and
 * advance to CREATE_COMPLETE, or show an error dialog, sometimes after moving the tutorial to
 * LOGIN or RE_INPUT_MAIL.
 */
package com.taltero.mobile.core.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.purchase.ApiClient;
import app.purchase.BillingApi;
import app.purchase.CarrierResolver;
import app.purchase.RegisterAccountTask;
import app.purchase.RegisterTask2;
import app.purchase.SubscriptionMessages;
import app.tutorial.TutorialFragment;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import tutorial.Step;
import tutorial.StepFactory;
import tutorial.TutorialScreen;

public class ConfirmCustomerInfoFragment extends TutorialFragment {
    /**
     * Filled from getHelper() while the fragment is being constructed, so it is already set before
     * any view callback runs.
     */
    private final StepFactory navigator = getHelper();
    private TutorialActivity activity;
    private PurchaseRecord customerInfo;
    private ApiClient session;
    private Context context;

    /**
     * Receives the results of the tasks started by registerAccount and submitCustomerInfo. The
     * message's what tells which result type sits in obj, and any other value is ignored.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Type 4 carries a ContractResult in obj, with the result code in arg1.
                case 4:
                    int resultCode = msg.arg1;
                    BillingApi.ContractResult result = (BillingApi.ContractResult)msg.obj;
                    handleRegisterResult(resultCode, result);
                    break;
                // Type 2 carries a LightProfileResult. It reuses the resultCode variable declared
                // in the case above, since all cases of a switch share one scope.
                case 2:
                    resultCode = msg.arg1;
                    BillingApi.LightProfileResult result2 = (BillingApi.LightProfileResult)msg.obj;
                    handleCreateResult(resultCode, result2);
                    break;
                default:
                    break;
            }
        }
    };
    private void bindButtons(View root) {
        Button next = (Button)root.findViewById(R.id.register_button);
        next.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the pending record fresh from the activity at click time; it does
                        // not use the customerInfo field filled by bindFields.
                        PurchaseRecord input = activity.getPendingData();
                        // A contracted account goes through registerAccount, which sends eight
                        // entries and no serial. Any other account goes through
                        // submitCustomerInfo, which also requires the serial.
                        if (activity.getAccount().isContracted()) {
                            registerAccount(input);
                        }
                        else {
                            submitCustomerInfo(input);
                        }
                    }
                }
        );


        Button fix = (Button)root.findViewById(R.id.fix_button);
        fix.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Returns to the previous tutorial screen so the user can change the
                        // input.
                        activity.popHistory();
                    }
                }
        );
    }

    private void bindFields(View root) {
        TextView mail = (TextView)root.findViewById(R.id.mail_address);
        TextView password = (TextView)root.findViewById(R.id.password);
        TextView name = (TextView)root.findViewById(R.id.name);
        TextView kana = (TextView)root.findViewById(R.id.name_kana);
        TextView birthday = (TextView)root.findViewById(R.id.birthday);
        TextView questionRecord = (TextView)root.findViewById(R.id.security_question);
        TextView answer = (TextView)root.findViewById(R.id.security_question_answer);
        TextView sex = (TextView)root.findViewById(R.id.sex);

        // The pending record and its title, token and date must be non-null here, or the calls
        // below throw a NullPointerException.
        customerInfo = activity.getPendingData();
        mail.setText(customerInfo.getName());
        StringBuilder builder = new StringBuilder();
        // The getTitle() value is never shown in clear: it becomes one ● per character, so a
        // 5-character value shows as ●●●●●.
        for(int i=0; i<customerInfo.getTitle().length(); ++i) {
            builder.append('\u25cf');
        }
        password.setText(builder.toString());
        name.setText(customerInfo.getLabel());
        kana.setText(customerInfo.getNote());
        PurchaseRecord.YearMonthDay date = customerInfo.getDate();
        // No zero padding is applied: year 1990, month 4, day 7 shows as 1990/4/7.
        birthday.setText(String.format("%d/%d/%d", date.getYear(), date.getMonth(), date.getDay()));
        Integer resourceId = CarrierResolver.RemindQuestion.findTextIdByCode(customerInfo.getUrl());
        // When the code maps to no text resource, the question label keeps whatever text the
        // layout gave it.
        if (resourceId != null) {
            questionRecord.setText(context.getString(resourceId.intValue()));
        }

        builder = new StringBuilder();
        // The getToken() value is masked the same way, one ● per character.
        for(int i=0; i<customerInfo.getToken().length(); ++i) {
            builder.append('\u25cf');
        }
        answer.setText(builder.toString());
        sex.setText(CarrierResolver.Gender.codeToLabel(customerInfo.getCode()));
    }

    /**
     * Result code 0 means success: the returned account becomes the login info, and the tutorial
     * moves to CREATE_COMPLETE.
     */
    private void handleRegisterResult(int resultCode, BillingApi.ContractResult result) {
        if(resultCode == 0) {
            activity.setLoginInfo(result.getAccount());
            Step next = navigator.createStep(TutorialScreen.CREATE_COMPLETE);
            activity.handleStepResult(next);
        }
        else {
            // Code 8 carries validation details, so the message is built from those details rather
            // than from the code.
            if (resultCode == 8) {
                String message = SubscriptionMessages.getValidationMessage(context, result.getValidation());
                showErrorDialog(message);
            }
            else if (resultCode == 14
                    || resultCode == 16) {
                // 既に登録されているか Passwordが間違っている場合
                String message;
                // Codes 16 and 14 both send the user to the LOGIN step first and then show the
                // dialog. They differ only in the message text.
                if(resultCode == 16) {
                    message = getString(R.string.subscription_error_incorrect_password);
                }
                else {
                    message = getString(R.string.subscription_error_account_promoted);
                }
                Step next = navigator.createStep(TutorialScreen.LOGIN);
                activity.handleStepResult(next);
                showErrorDialog(message);
            }
            else {
                // Code 4 is shown with the message for code 31. Every other code maps to its
                // message directly.
                if (resultCode == 4) {
                    resultCode = 31;
                }
                String message = SubscriptionMessages.getSubscriptionErrorMessage(context, resultCode);
                showErrorDialog(message);
            }
        }
    }

    /**
     * The entries are positional, so reordering them changes which value lands in which slot.
     * getCode() ends the array, and no serial is sent, unlike submitCustomerInfo.
     */
    private void registerAccount(PurchaseRecord input) { // 既にアカウントが有効な場合
        String[] inputEntries = new String[] {
                input.getName(),
                input.getTitle(),
                input.getUrl(),
                input.getToken(),
                input.getLabel(),
                input.getNote(),
                input.formatDate(),
                input.getCode()
        };

        // The outcome comes back later as a message to handler, type 4 or 2, rather than as a
        // return value.
        RegisterTask2 task = new RegisterTask2(context, handler, session);
        task.execute(inputEntries);
    }

    /**
     * Handles the non-contracted path much like handleRegisterResult does. The differences: code
     * 14 uses the mapped server message, code 33 sends the user back to RE_INPUT_MAIL, and code 16
     * has no special case here.
     */
    public void handleCreateResult(int resultCode, BillingApi.LightProfileResult result) {
        if (resultCode == 0) {
            activity.setLoginInfo(result.getAccount());
            Step next = navigator.createStep(TutorialScreen.CREATE_COMPLETE);
            activity.handleStepResult(next);
        }
        else {
            if (resultCode == 8) {
                String message = SubscriptionMessages.getValidationMessage(context, result.getValidation());
                showErrorDialog(message);
            }
            else if (resultCode == 14) {
                // 既にアカウントが存在する場合
                Step next = navigator.createStep(TutorialScreen.LOGIN);
                activity.handleStepResult(next);
                String message = SubscriptionMessages.getSubscriptionErrorMessage(context, resultCode);
                showErrorDialog(message);
            }
            else if (resultCode == 33) {
                Step next = navigator.createStep(TutorialScreen.RE_INPUT_MAIL);
                activity.handleStepResult(next);
                String message = SubscriptionMessages.getSubscriptionErrorMessage(context, resultCode);
                showErrorDialog(message);
            }
            else {
                if (resultCode == 4) {
                    resultCode = 31;
                }
                String message = SubscriptionMessages.getSubscriptionErrorMessage(context, resultCode);
                showErrorDialog(message);
            }
        }
    }

    /**
     * Without a serial from the activity, no request is made. The tutorial goes back to
     * RE_INPUT_MAIL and shows the unknown-error message. TextUtils.isEmpty treats null and an
     * empty string alike.
     */
    public void submitCustomerInfo(PurchaseRecord input) { // アカウント情報の登録
        String serialNumber = activity.getSerial();
        if( TextUtils.isEmpty(serialNumber) ) {
            Step next = navigator.createStep(TutorialScreen.RE_INPUT_MAIL);
            activity.handleStepResult(next);
            showErrorDialog(getString(R.string.subscription_error_unknown));
            return;
        }

        // Uses the same positional order as registerAccount, with the serial appended as the ninth
        // entry.
        String[] inputEntries = new String[] {
                input.getName(),
                input.getTitle(),
                input.getUrl(),
                input.getToken(),
                input.getLabel(),
                input.getNote(),
                input.formatDate(),
                input.getCode(),
                serialNumber
        };

        RegisterAccountTask task = new RegisterAccountTask(context, handler, session);
        task.execute(inputEntries);
    }

    /**
     * The dialog has a single OK button that only dismisses it; no follow-up action is attached.
     */
    public void showErrorDialog(String msg) {
        AlertDialogBuilder.newBuilder(context)
                .setTitle(context.getString(R.string.dialog_title))
                .setMessage(msg)
                .setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener(){
                            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                ).show();
    }

    public ConfirmCustomerInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        View view = inflater.inflate(R.layout.tutorial_confirm_customer_info, container, false);
        // These three fields must be set before bindFields and bindButtons run, because both read
        // activity, context and session.
        activity = (TutorialActivity)getActivity();
        context = getContext();
        session = ApiClient.getInstance();
        bindFields(view);
        bindButtons(view);
        return view;
    }
}
