/*
 * Runs the tutorial's account login screen. A login tap with both fields filled stores the
 * credentials on TutorialActivity as a SkuInfo. It then starts CreateContractTask with the user
 * id, password, product id and the activity's purchase token, and the reply arrives on
 * resultHandler with what 3, where handleLoginResult maps its code to the next step or a dialog.
 * The register link jumps to INPUT_MAIL. The forgotten-password link starts ForgetPasswordUrlTask,
 * whose reply with what 6 either opens the returned link or shows an error.
 * licenseManager.errorCode is shared state: handleActivateResult writes it, and showErrorDialog
 * and createLinkedMessageView read it.
 */
package com.taltero.mobile.core.tutorial;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welralin.atokmobile2.pv.service.R;

import app.purchase.ApiClient;
import app.purchase.BillingApi.PurchaseValidationResult;
import app.purchase.CarrierResolver;
import app.purchase.CreateContractTask;
import app.purchase.SkuInfo;
import app.purchase.SubscriptionMessages;
import app.tutorial.TutorialFragment;
import analytics2.Analytics;
import analytics2.EventHolder;
import com.taltero.mobile.core.common.LinkClickMovement;
import com.taltero.mobile.core.common.LinkClickMovement.LinkClickListener;
import com.taltero.mobile.core.lma.ActivateLicenseActivity;
import com.taltero.mobile.core.lma.ForgetPasswordUrlTask;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.lma.LmaApi.ForgetPasswordUrlResult;
import com.taltero.mobile.core.lma.LmaUtils;
import dialogs.AlertDialogBuilder;
import tutorial.Step;
import tutorial.StepFactory;
import tutorial.TutorialScreen;
import tutorial.TutorialState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class TutorialLoginFragment extends TutorialFragment {
    private TutorialActivity activity;
    private Context context;
    private ApiClient accountTask;
    /**
     * Carries errorCode between calls: handleActivateResult sets it, and it is read later when the
     * error dialog is built.
     */
    private LicenseManager licenseManager;
    private Button loginButton;
    private final StepFactory navigator = getHelper();

    private void bindLoginButton(final View view) {
        this.loginButton = (Button) view.findViewById(R.id.login_button);
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView tv = (TextView) view.findViewById(R.id.usrid);
                String userId = tv.getText().toString();
                tv = (TextView) view.findViewById(R.id.password);
                String password = tv.getText().toString();
                // Both fields must be non-empty. The credentials are stored on the activity before
                // the task starts, so they stay there whatever the login result.
                if (userId.length() != 0 && password.length() != 0) {
                    activity.setLoginInfo(new SkuInfo(userId, password));
                    TutorialLoginFragment.this.startLogin(userId, password);
                } else {
                    TutorialLoginFragment.this
                            .showMessageDialog(context.getString(R.string.tutorial_error_no_input));
                }
            }
        });
    }

    /**
     * Used only for network errors, so that any web address in the license error message appears
     * as a tappable link instead of plain text.
     */
    private TextView createLinkedMessageView() {
        TextView view = new TextView(this.context);
        // Linkify.WEB_URLS
        view.setAutoLinkMask(1);
        String message = LicenseManager.errorMessage(this.licenseManager.errorCode, this.context);
        view.setText(message);
        return view;
    }

    private void bindLinkViews(View view) {
        TextView registerLink = (TextView) view.findViewById(R.id.tutorial_register_link);
        LinkClickMovement registerLinkMovement = new LinkClickMovement();
        // The listener ignores the tapped Uri, so any link in this text leads to INPUT_MAIL.
        registerLinkMovement.setListener(new LinkClickListener() {
            public void onLinkClick(TextView widget, Uri uri) {
                Step nextStep = TutorialLoginFragment.this.navigator
                        .createStep(TutorialScreen.INPUT_MAIL);
                activity.handleStepResult(nextStep);
            }
        });
        registerLink.setMovementMethod(registerLinkMovement);

        TextView forgetPasswordLink = (TextView) view.findViewById(R.id.login_forget_password_url);
        LinkClickMovement forgetPasswordMovement = new LinkClickMovement();
        // As with the register link, the tapped Uri is not used; any tap requests the
        // password-reset link.
        forgetPasswordMovement.setListener(new LinkClickListener() {
            public void onLinkClick(TextView widget, Uri uri) {
                TutorialLoginFragment.this.requestLicenseInfo();
            }
        });
        forgetPasswordLink.setMovementMethod(forgetPasswordMovement);
    }

    private void startLogin(String userId, String password) {
        CreateContractTask task = new CreateContractTask(this.context, this.resultHandler, this.accountTask, this.licenseManager);
        // The task receives its values in this order: user id, password, product id, purchase
        // token.
        task.execute(new String[]{userId, password, CarrierResolver.getProductId(), this.activity.getPurchaseToken()});
    }

    /**
     * Uses the no-argument Handler, which is bound to the creating thread's looper. Case 6 is the
     * last case, so it needs no break, and any other what value passes through the switch with no
     * effect.
     */
    private final Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    int loginResult = msg.arg1;
                    PurchaseValidationResult result = (PurchaseValidationResult) msg.obj;
                    TutorialLoginFragment.this.handleLoginResult(loginResult, result);
                    break;
                case 6:
                    int resultCode = msg.arg1;
                    ForgetPasswordUrlResult urlResult = (ForgetPasswordUrlResult) msg.obj;
                    TutorialLoginFragment.this.handleActivateResult(resultCode, urlResult);
            }
        }
    };

    private void requestLicenseInfo() {
        ForgetPasswordUrlTask task = new ForgetPasswordUrlTask(this.context, this.resultHandler,
                this.licenseManager, 6);
        task.executeOnPool(new String[0]);
    }

    private void handleLoginResult(int loginResult, PurchaseValidationResult result) {
        // Code 0 stores the account details, logs START_TRIAL for trial accounts, and then moves
        // to SHOW_SERIAL.
        if (loginResult == 0) {
            this.activity.setAccountData(result.getDetails());
            // START_TRIAL is logged only when isTrial() holds. The move to SHOW_SERIAL
            // happens either way.
            if (result.getDetails().isTrial()) {
                Analytics.getInstance().sendIfTutorialUnfinished(
                        new EventHolder(Analytics.EventType.START_TRIAL), activity);
            }
            Step nextStep = this.navigator.createStep(TutorialScreen.SHOW_SERIAL);
            this.activity.handleStepResult(nextStep);
        } else if (loginResult == 12) {
            // Code 12 leads to PROMPT_PROFILE without any dialog.
            Step nextStep = this.navigator.createStep(TutorialScreen.PROMPT_PROFILE);
            this.activity.handleStepResult(nextStep);
        } else if (loginResult == 11) {
            String message = this.context.getString(R.string.subscription_error_contract_exist);
            // Code 11 leaves the tutorial flow for the license activation screen in TUTORIAL mode
            // and passes it the contract-exists message.
            LicenseManager.startActivateLicenseWithMessage(this.activity, ActivateLicenseActivity.LaunchMode.TUTORIAL, 1, message);
        } else if (loginResult == 8) {
            // Starts from the unknown-error text and scans every value of every field entry; if
            // any value equals "jsaccount" or "password", message becomes the text for code 16.
            // Example: {a=[x], b=[password]} skips x, matches password and yields the code-16
            // text, while {a=[x]} keeps the unknown-error text.
            Map<String, ArrayList<String>> errors = result.getValidation().groupFieldsByKey();
            String message = getString(R.string.subscription_error_unknown);
            Iterator entries = errors.entrySet().iterator();
            nextEntry:
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                Iterator values = ((ArrayList) entry.getValue()).iterator();
                String errorMessage;
                do {
                    while (true) {
                        if (!values.hasNext()) {
                            // When an entry's values run out, control moves to the next entry, and
                            // the outer loop ends once no entries remain.
                            continue nextEntry;
                        }
                        errorMessage = (String) values.next();
                        if (errorMessage.equals("jsaccount") || errorMessage.equals("password")) {
                            break;
                        }
                    }
                    // After a match the do-while goes back into the inner loop, so the remaining
                    // values are still read; a further match sets the same text again.
                    message = SubscriptionMessages.getSubscriptionErrorMessage(context, 16);
                } while (true);
            }
            showMessageDialog(message);
        } else if (loginResult == 9) {
            // Codes 9 and 6 have fixed messages; every other code falls through to
            // SubscriptionMessages.
            showMessageDialog(getString(R.string.subscription_error_token_expired));
        } else if (loginResult == 6) {
            showMessageDialog(getString(R.string.subscription_error_unexpected));
        } else {
            showMessageDialog(SubscriptionMessages.getSubscriptionErrorMessage(this.context, loginResult));
        }
    }

    private void handleActivateResult(int resultCode, ForgetPasswordUrlResult result) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this.context);
        // On failure, the code from LmaUtils is stored on the shared licenseManager before
        // showErrorDialog runs, because that method chooses the dialog form from it.
        if (!LmaUtils.isSuccess(resultCode)) {
            long errorCode = LmaUtils.getItemId(resultCode);
            this.licenseManager.errorCode = errorCode;
            showErrorDialog(builder);
        } else {
            // Any exception from parsing the link or starting the activity, such as no installed
            // app being able to view it, becomes a fixed license error code and leads to the same
            // error dialog.
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(result.getLink()));
                // FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
            } catch (Exception e) {
                this.licenseManager.errorCode = 2147766273L;
                showErrorDialog(builder);
            }
        }
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this.context);
        builder.setTitle(this.context.getString(R.string.dialog_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sets the title, body and OK button on the given builder and shows it. The body is a linked
     * TextView for network errors and plain text otherwise.
     */
    private void showErrorDialog(AlertDialog.Builder builder) {
        String message;
        if (LicenseManager.isNetworkError(this.licenseManager.errorCode)) {
            TextView view = this.createLinkedMessageView();
            builder.setTitle(this.context.getString(R.string.dialog_title))
                    .setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            message = LicenseManager.errorMessage(this.licenseManager.errorCode, this.context);
            builder.setTitle(this.context.getString(R.string.dialog_title))
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onResume() {
        // TUTORIAL_NEW_LOGIN is sent only when the activity already holds a TutorialState;
        // activity was set in onCreateView, which runs before onResume.
        super.onResume();
        TutorialState account = activity.getAccount();
        if (account != null) {
            Analytics.getInstance().sendIfTutorialUnfinished(
                    new EventHolder(Analytics.EventType.TUTORIAL_NEW_LOGIN),
                    this.context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_login_account, container, false);
        // activity, context, accountTask and licenseManager must be set before the bind methods
        // run, because their listeners and tasks read these fields.
        activity = (TutorialActivity) requireActivity();
        context = requireContext();
        accountTask = ApiClient.getInstance();
        licenseManager = LicenseManager.getInstance(this.context);
        bindLoginButton(view);
        bindLinkViews(view);
        return view;
    }
}
