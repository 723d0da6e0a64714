/*
 * Shows the customer-info form with the mail address and password taken from the login info held
 * by TutorialActivity, locked against editing, and with the password note and confirmation fields
 * hidden. onCreateView must first set activity, context3 and accountTask, then call
 * bindFormFields, which loads existingAccount, and only then bindRegisterButton, which reads it. A
 * register tap collects the form into formData, checks it locally, and on success starts
 * RegisterConfirmTask. Its reply comes back through resultHandler to handleRegisterResult, which
 * picks the next tutorial step or an error dialog.
 */
package com.taltero.mobile.core.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import com.welralin.atokmobile2.pv.service.R;

import app.purchase.ApiClient;
import app.purchase.BillingApi.PromotedConfirmResult;
import app.purchase.CarrierResolver;
import app.purchase.RegisterConfirmTask;
import app.purchase.SkuInfo;
import app.purchase.SubscriptionMessages;
import app.net.ApiResult;
import tutorial.Step;
import tutorial.StepFactory;
import tutorial.TutorialScreen;

public class TutorialCreateAccountFragment extends TutorialCustomerInfoFragment {
    private TutorialActivity activity;
    private ApiClient accountTask;
    private Context context3;
    private SkuInfo existingAccount;
    /**
     * Kept as a field because handleRegisterResult runs later from the handler and passes this
     * same record to setPendingData when the result code is 0.
     */
    PurchaseRecord formData;
    private final StepFactory navigator = getHelper();

    private void bindRegisterButton(final View view) {
        Button button = (Button) view.findViewById(R.id.register_button);
        // Without login info there is nothing to register with, so the button stays disabled and
        // gets no listener.
        if (this.existingAccount != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // formData is replaced on each tap, so the record handed on after a reply is
                    // the one from the latest tap.
                    formData = collectInput(view);
                    clearErrorMessages();
                    registerAccount(formData);
                }
            });
        } else {
            button.setEnabled(false);
        }
    }

    private void bindFormFields(View view) {
        TextView desc = (TextView) view.findViewById(R.id.tutorial_input_customer_info_intro);
        desc.setText(getString(R.string.tutorial_promote_profile_desc));

        EditText mailAddress = (EditText) view.findViewById(R.id.mail_address);
        // Turning off focus and removing the background makes the two fields read as fixed text,
        // so the account used here cannot be changed on this screen.
        mailAddress.setEnabled(false);
        mailAddress.setFocusable(false);
        mailAddress.setBackground(null);
        EditText password = (EditText) view.findViewById(R.id.password);
        password.setEnabled(false);
        password.setFocusable(false);
        password.setBackground(null);

        View passwordNote = view.findViewById(R.id.tutorial_password_note);
        passwordNote.setVisibility(View.GONE);
        View checkPassword =  view.findViewById(R.id.check_password);
        checkPassword.setVisibility(View.GONE);
        View checkPasswordTitle =  view.findViewById(R.id.input_title_check_password);
        checkPasswordTitle.setVisibility(View.GONE);

        // A null result leaves both fields empty, and through bindRegisterButton it also disables
        // the register button.
        this.existingAccount = this.activity.getLoginInfo();
        if (this.existingAccount != null) {
            mailAddress.setText(existingAccount.getValue());
            password.setText(this.existingAccount.getCode());
        }
    }

    private void registerAccount(PurchaseRecord formData) {
        String rule = formData.getName();
        String name = formData.getTitle();
        String companyName = formData.getUrl();
        String department = formData.getToken();
        String zipcode = formData.getLabel();
        String address = formData.getNote();
        String phoneNumber = formData.formatDate();
        String emailAddress = formData.getCode();
        // Only the six values from companyName on are checked here; rule and name go to the task
        // unchecked. status is read as a Boolean, and when it is false, value is read as a map of
        // field errors for showErrors.
        ApiResult result = CarrierResolver.validateCustomerInfo(this.context3, companyName, department,
                zipcode, address, phoneNumber, emailAddress);
        if ((Boolean) result.status) {
            RegisterConfirmTask task = new RegisterConfirmTask(this.context3, this.resultHandler, this.accountTask);
            // The task receives its arguments in this array order, which follows the local
            // variables above rather than the getter names.
            task.execute(new String[]{rule, name, companyName, department, zipcode, address, phoneNumber, emailAddress});
        } else {
            showErrors((Map) result.value);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the fragment; messages whose what is not 1 are ignored.
     */
    private final Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                int resultCode = msg.arg1;
                PromotedConfirmResult result = (PromotedConfirmResult) msg.obj;
                TutorialCreateAccountFragment.this.handleRegisterResult(resultCode, result);
            }
        }
    };

    private void handleRegisterResult(int resultCode, PromotedConfirmResult result) {
        if (resultCode == 0) {
            this.activity.setPendingData(this.formData);
            // For code 0, formData is stored on the activity before the move, so the
            // CREATE_CONFIRM step can read it.
            Step nextStep = this.navigator.createStep(TutorialScreen.CREATE_CONFIRM);
            this.activity.handleStepResult(nextStep);
        } else if (resultCode == 8) {
            this.showServerErrors(this.context3, result.getValidation());
        } else if (resultCode == 16 || resultCode == 14) {
            // For 16 or 14 the flow returns to LOGIN first and the dialog is shown afterwards; the
            // two codes differ only in the message text.
            String message = resultCode == 16 ? getString(R.string.subscription_error_incorrect_password) : getString(R.string.subscription_error_account_promoted);
            Step nextStep = this.navigator.createStep(TutorialScreen.LOGIN);
            this.activity.handleStepResult(nextStep);
            this.showErrorDialog(message);
        } else {
            // Any other code, including ones not listed above, gets its text from
            // SubscriptionMessages.
            this.showErrorDialog(SubscriptionMessages.getSubscriptionErrorMessage(this.context3, resultCode));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.activity = this.getTutorialActivity();
        this.context3 = this.getAppContext();
        this.accountTask = this.getSettings();
        this.bindFormFields(view);
        this.bindRegisterButton(view);
        return view;
    }
}
