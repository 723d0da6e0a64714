/*
 * Collects the customer's details on the form supplied by TutorialCustomerInfoFragment, validates
 * them locally and sends them with RegisterTask. The register button gathers the input into
 * customerInfo, clears earlier errors and calls submitCustomerInfo. submitCustomerInfo needs a
 * serial from the activity and a passing CarrierResolver.validateRegistration before the task
 * runs. The handler hands the result to handleResult. On success, handleResult stores customerInfo
 * as the pending record for the CREATE_CONFIRM screen. Otherwise it shows server validation errors
 * or a dialog, sometimes after moving to LOGIN or RE_INPUT_MAIL.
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

import java.util.Map;

import analytics2.Analytics;
import analytics2.EventHolder;
import app.net.ApiResult;
import app.purchase.ApiClient;
import app.purchase.BillingApi;
import app.purchase.CarrierResolver;
import app.purchase.RegisterTask;
import app.purchase.SubscriptionMessages;
import com.welralin.atokmobile2.pv.service.R;
import tutorial.Step;
import tutorial.StepFactory;
import tutorial.TutorialScreen;

public class InputCustomerInfoFragment extends TutorialCustomerInfoFragment {
    private final StepFactory navigator = getHelper();
    private TutorialActivity activity;

    /**
     * Set on every register click and read again in handleResult, so the record stored on success
     * is the one from the latest click.
     */
    PurchaseRecord customerInfo;
    private ApiClient session;
    private Context context2;

    private void bindRegisterButton(View root) {
        Button nextButton = (Button)root.findViewById(R.id.register_button);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customerInfo = collectInput(root);
                        clearErrorMessages();
                        submitCustomerInfo();
                    }
                }
        );
    }
    private void bindIntro(View root) {
        TextView intro = (TextView)root.findViewById(R.id.tutorial_input_customer_info_intro);
        intro.setText(getString(R.string.tutorial_register_account));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The event is sent only when the activity already has an account.
        if (activity.getAccount() != null) {
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_CREATE_JSACCOUNT), context2);
        }
    }

    public InputCustomerInfoFragment() {
    }

    public void submitCustomerInfo() {
        String serialNumber = activity.getSerial();
        if( TextUtils.isEmpty(serialNumber) ) {
            Step next = navigator.createStep(TutorialScreen.RE_INPUT_MAIL);
            activity.handleStepResult(next);
            showErrorDialog(getString(R.string.subscription_error_unknown));
            return;
        }

        String name = customerInfo.getName();
        String password = customerInfo.getTitle();
        String repassword = customerInfo.getDescription();
        String question = customerInfo.getUrl();
        String answer = customerInfo.getToken();
        String nickname = customerInfo.getLabel();
        String kana = customerInfo.getNote();
        String birthday = customerInfo.formatDate();
        String gender = customerInfo.getCode();

        // The repeat value from getDescription() is only checked here; it is never sent to the
        // server.
        ApiResult validateResult = CarrierResolver.validateRegistration(context2, name, password, repassword, question, answer, nickname, kana, birthday, gender);
        // status is unboxed as a Boolean. When it is false, value is treated as a Map handed to
        // showErrors, and no request is made.
        if ((Boolean) validateResult.status) {
            // Positional entries with the serial last, in the same order that
            // ConfirmCustomerInfoFragment uses.
            String[] inputEntries = new String[] {name, password, question, answer, nickname, kana, birthday, gender, serialNumber};
            RegisterTask task = new RegisterTask(context2, handler, session);
            task.execute(inputEntries);
        }
        else {
            showErrors((Map) validateResult.value);
        }
    }

    public void handleResult(int state, BillingApi.ContractConfirmResult result) {
        if (state == 0) {
            activity.setPendingData(customerInfo);
            Step next = navigator.createStep(TutorialScreen.CREATE_CONFIRM);
            activity.handleStepResult(next);
        }
        else {
            if (state == 8) {
                // Code 8 shows the server's validation details through showServerErrors instead of
                // a dialog.
                showServerErrors(context2, result.getValidation());
            }
            else if (state == 14) {
                // アカウントが既に有効な場合
                Step next = navigator.createStep(TutorialScreen.LOGIN);
                activity.handleStepResult(next);
                String message = SubscriptionMessages.getSubscriptionErrorMessage(context2, state);
                showErrorDialog(message);
            }
            else if (state == 33) {
                Step next = navigator.createStep(TutorialScreen.RE_INPUT_MAIL);
                activity.handleStepResult(next);
                String message = SubscriptionMessages.getSubscriptionErrorMessage(context2, state);
                showErrorDialog(message);
            }
            else {
                String message = SubscriptionMessages.getSubscriptionErrorMessage(context2, state);
                showErrorDialog(message);
            }
        }
    }

    /**
     * Only message type 0 is handled, carrying a ContractConfirmResult in obj and the state in
     * arg1.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                int resultCode = msg.arg1;
                BillingApi.ContractConfirmResult result = (BillingApi.ContractConfirmResult)msg.obj;
                handleResult(resultCode, result);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form view comes from the parent class, and the parent's helpers then supply the
        // activity, context and ApiClient.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        activity = getTutorialActivity();
        context2 = getAppContext();
        session = getSettings();
        bindIntro(view);
        bindRegisterButton(view);
        return view;
    }
}
