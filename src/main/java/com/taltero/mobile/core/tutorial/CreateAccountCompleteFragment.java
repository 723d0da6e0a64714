/*
 * Shows the account that was just created and, from the next button, starts CreateContractTask
 * using the purchase token held by the activity. onCreateView caches the activity, context,
 * ApiClient and LicenseManager. It then calls bindAccountInfo, which loads the login info that
 * setupNextButton relies on. The handler hands the task's result to handleResult. On success,
 * handleResult stores the details and moves to SHOW_SERIAL. Otherwise it opens license activation,
 * moves to the LOGIN step, or shows an error dialog.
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
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics2.Analytics;
import analytics2.EventHolder;
import app.purchase.ApiClient;
import app.purchase.BillingApi;
import app.purchase.CreateContractTask;
import app.purchase.CarrierResolver;
import app.purchase.SkuInfo;
import app.purchase.SubscriptionMessages;
import app.tutorial.TutorialFragment;
import com.taltero.mobile.core.common.LinkClickMovement;
import com.taltero.mobile.core.lma.ActivateLicenseActivity;
import com.taltero.mobile.core.lma.LicenseManager;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import tutorial.Step;
import tutorial.StepFactory;
import tutorial.TutorialScreen;

public class CreateAccountCompleteFragment extends TutorialFragment {
    private final StepFactory navigator = getHelper();
    private TutorialActivity activity;
    private SkuInfo account;
    private ApiClient session;
    private LicenseManager licenseManager;
    private Context context;

    /**
     * Only message type 3 is handled, carrying a PurchaseValidationResult in obj and the result
     * code in arg1.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 3: {
                    int resultCode = msg.arg1;
                    BillingApi.PurchaseValidationResult result = (BillingApi.PurchaseValidationResult) msg.obj;
                    handleResult(resultCode, result);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Only reachable through the next button, which setupNextButton wires up only when account is
     * non-null.
     */
    private void startRegistration() {
        CreateContractTask task = new CreateContractTask(context, handler, session, licenseManager);
        String price = account.getAmount();
        String subscriptionId = account.getCode();
        // The product id comes from CarrierResolver rather than from the account. The token is
        // whatever the activity holds at click time.
        String productId =  CarrierResolver.getProductId();
        String productToken = activity.getPurchaseToken();

        // 課金の為のAPI呼び出しを実行する
        task.execute(price, subscriptionId, productId, productToken);
    }

    /**
     * Sets the account field. setupNextButton must run after this method, because it decides from
     * that field whether the button works at all.
     */
    private void bindAccountInfo(View root) {
        account = activity.getLoginInfo();
        if (account != null) {
            TextView name = (TextView)root.findViewById(R.id.name);
            name.setText(account.getName());
            TextView mail = (TextView)root.findViewById(R.id.mail);
            mail.setText(account.getAmount());
            TextView userId = (TextView)root.findViewById(R.id.userid);
            String id = account.getLabel();
            // An id of exactly ten digits is grouped 2-4-4, so 0123456789 shows as 01-2345-6789.
            // Any other form is shown unchanged.
            Pattern pattern = Pattern.compile("^\\d{10}$");
            Matcher matcher = pattern.matcher(id);
            if (matcher.matches()) {
                StringBuilder builder =
                        new StringBuilder().append(id, 0, 2)
                                .append("-")
                                .append(id, 2, 6)
                                .append("-")
                                .append(id, 6, id.length());
                id = builder.toString();
            }
            userId.setText(id);
        }
    }

    private void setupNextButton(View root) {
        Button next = (Button)root.findViewById(R.id.next_button);
        // Without login info the button is disabled rather than just left without a listener, so
        // no registration can start.
        if (account != null) {
            next.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startRegistration();
                        }
                    }
            );
        }
        else {
            // 次へボタンを押せなくする
            next.setEnabled(false);
        }
    }

    private void setupSupportLink(View root) {
        TextView supportLink = (TextView)root.findViewById(R.id.support_desk_link);
        // A LinkClickMovement with no listener is attached to the support link.
        supportLink.setMovementMethod(new LinkClickMovement());
    }

    private void handleResult(int resultCode, BillingApi.PurchaseValidationResult result) {
        // Success stores the details on the activity. A trial also sends START_TRIAL before the
        // tutorial moves to SHOW_SERIAL.
        if(resultCode == 0) {
            activity.setAccountData(result.getDetails());

            // トライアルの場合にはアナリティクスを送る
            if (result.getDetails().isTrial()) {
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.START_TRIAL), activity);
            }
            Step next = navigator.createStep(TutorialScreen.SHOW_SERIAL);
            activity.handleStepResult(next);
        }
        else if (resultCode == 11) {
            // 契約済みなのでライセンス登録画面へ誘導
            LicenseManager.startActivateLicenseWithMessage(activity, ActivateLicenseActivity.LaunchMode.TUTORIAL, 1, context.getString(R.string.subscription_error_contract_exist));
        }
        else if (resultCode == 16) {
            // パスワードが異なる場合
            Step next = navigator.createStep(TutorialScreen.LOGIN);
            activity.handleStepResult(next);
            showErrorDialog(getString(R.string.subscription_error_incorrect_password));
        }
        // トークンの有効期限切れの場合
        else if (resultCode == 9) {
            showErrorDialog(getString(R.string.subscription_error_token_expired));
        }
        else {
            showErrorDialog(SubscriptionMessages.getSubscriptionErrorMessage(context, resultCode));
        }
    }

    private void showErrorDialog(String message) {
        AlertDialogBuilder.newBuilder(context)
                .setTitle(context.getString(R.string.dialog_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener(){
                            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                ).show();
    }

    public CreateAccountCompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_create_account_complete, container, false);
        activity = (TutorialActivity)getActivity();
        context = getContext();
        session = ApiClient.getInstance();
        licenseManager = LicenseManager.getInstance(context);
        bindAccountInfo(view);
        setupNextButton(view);
        setupSupportLink(view);
        return view;
    }
}
