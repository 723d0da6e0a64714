/*
 * Asks for the six-digit confirmation number sent to the pending mail address and checks it with
 * ValidateNumberTask. onCreateView caches the activity, context and ApiClient, shows the address
 * from the pending record, and wires the buttons and two help links. The next button checks the
 * number's format locally before starting the task. The handler passes the task's result to
 * handleResult. On success, handleResult stores a new pending record and serial and moves to
 * CREATE_ACCOUNT. Otherwise it routes to RE_INPUT_MAIL or LOGIN, or stays here, and shows an error
 * dialog.
 */
package com.taltero.mobile.core.tutorial;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics2.Analytics;
import analytics2.EventHolder;
import app.purchase.ApiClient;
import app.purchase.BillingApi;
import app.purchase.SubscriptionMessages;
import app.purchase.ValidateNumberTask;
import app.tutorial.TutorialFragment;
import com.taltero.mobile.core.common.LinkClickMovement;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import tutorial.Step;
import tutorial.StepFactory;
import tutorial.TutorialScreen;

public class ConfirmNumberFragment extends TutorialFragment {
    private final StepFactory navigator = getHelper();
    private TutorialActivity activity;
    /**
     * Starts empty and stays empty when the activity has no pending record; in that case the task
     * is sent an empty address.
     */
    private String mailAddress = "";
    private ApiClient session;
    private Context context;

    public ConfirmNumberFragment() {
    }

    /**
     * The activity parameter shadows the field of the same name. Both hold the value taken from
     * getActivity() in onCreateView.
     */
    private void bindListeners(View root, final TutorialActivity activity) {
        Button nextButton = (Button)root.findViewById(R.id.next_button);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText field = (EditText)root.findViewById(R.id.confirm_number);
                        String number = field.getText().toString();
                        // Requires exactly six digits 0-9 and nothing else: 012345 passes, while
                        // 12345, 1234567 and 12 345 fail. A failing value never reaches the
                        // server.
                        Pattern pattern = Pattern.compile("^\\d{6}$");
                        Matcher mattcher = pattern.matcher(number);

                        if (mattcher.matches()) {
                            startConfirmTask(number);
                        }
                        else {
                            showErrorDialog(getString(R.string.subscription_error_illegal_confirmation_number));
                        }
                    }
                }
        );

        Button mailButton = (Button)root.findViewById(R.id.resend_mail_button);
        mailButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lets the user go back and enter the address again instead of a number.
                        Step next = navigator.createStep(TutorialScreen.RE_INPUT_MAIL);
                        activity.handleStepResult(next);
                    }
                }
        );

        TextView helpButton1 = (TextView)root.findViewById(R.id.attention1);
        // The tapped link's URI is ignored; tapping only opens a local dialog with a fixed title
        // and text.
        LinkClickMovement movement1 = new LinkClickMovement();
        movement1.setListener(
                new LinkClickMovement.LinkClickListener() {
                    @Override
                    public void onLinkClick(TextView textView, Uri uri) {
                        showDialog(getString(R.string.dialog_title_confirm_number_attention1), getString(R.string.tutorial_confirm_number_attention1));
                    }
                }
        );
        helpButton1.setMovementMethod(movement1);

        TextView helpButton2 = (TextView)root.findViewById(R.id.attention2);
        LinkClickMovement movement2 = new LinkClickMovement();
        movement2.setListener(
                new LinkClickMovement.LinkClickListener() {
                    @Override
                    public void onLinkClick(TextView textView, Uri uri) {
                        showDialog(getString(R.string.dialog_title_confirm_number_attention2), getString(R.string.tutorial_confirm_number_attention2));
                    }
                }
        );
        helpButton2.setMovementMethod(movement2);
    }

    /**
     * On code 0, the pending record is rebuilt holding only the returned mail address. The
     * invitation id is kept as the serial, which the customer-info screens check before
     * registering.
     */
    private void handleResult(int resultCode, BillingApi.ConfirmationResult result) {
        if(resultCode == 0) {
            PurchaseRecord data = new PurchaseRecord(result.getMailAddress());
            activity.setPendingData(data);
            activity.setSerial(result.getInvitateId());
            Step next = navigator.createStep(TutorialScreen.CREATE_ACCOUNT);
            activity.handleStepResult(next);
        }
        else if(resultCode == 35) {
            PurchaseRecord data = new PurchaseRecord(result.getMailAddress());
            activity.setPendingData(data);
            Step next = navigator.createStep(TutorialScreen.RE_INPUT_MAIL);
            activity.handleStepResult(next);
            showErrorDialog(getString(R.string.subscription_error_expired_confirmation_number));
        }
        else if (resultCode == 14) {
            // 既にアカウントが存在する場合
            Step next = navigator.createStep(TutorialScreen.LOGIN);
            activity.handleStepResult(next);
            showErrorDialog(SubscriptionMessages.getSubscriptionErrorMessage(context, resultCode));
        }
        else {
            showErrorDialog(SubscriptionMessages.getSubscriptionErrorMessage(context, resultCode));
        }
    }

    private void showDialog(String title, String message) {
        AlertDialogBuilder.newBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener(){
                            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                ).show();
    }

    /**
     * Uses the shared dialog title; showDialog takes its title from the caller so the help links
     * can pass their own.
     */
    private void showErrorDialog(String message) {
        showDialog(getString(R.string.dialog_title), message);
    }

    private void startConfirmTask(String confirmNumber) {
        // The address goes first and the number second; the result comes back through handler.
        new ValidateNumberTask(context, handler, session).execute(mailAddress, confirmNumber);
    }

    /**
     * Only message type 8 is handled. It carries a ConfirmationResult in obj and the result code
     * in arg1.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 8) {
                int resultCode = msg.arg1;
                BillingApi.ConfirmationResult result = (BillingApi.ConfirmationResult)msg.obj;
                handleResult(resultCode, result);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Sends the TUTORIAL_CONFIRM_NUMBER event on every resume, subject to the
        // sendIfTutorialUnfinished condition.
        Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_CONFIRM_NUMBER), getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_confirm_number, container, false);
        activity = (TutorialActivity)getActivity();
        context = getContext();
        session = ApiClient.getInstance();

        TextView textView = (TextView)view.findViewById(R.id.mailaddress);
        PurchaseRecord record = activity.getPendingData();
        // Guards against a missing record; the address label then keeps its layout text.
        if(record != null) {
            mailAddress = record.getName();
            textView.setText(mailAddress);
        }
        bindListeners(view, activity);
        return view;
    }
}
