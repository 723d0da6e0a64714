/*
 * Collects a mail address for the tutorial's sign-up path and submits it with
 * SendInvitationMailTask, together with the mail_opt_in flag. The flag travels in the fragment's
 * arguments, so onCreateView reads it again whichever constructor built the instance. If the
 * activity holds pending data, that data prefills the field. The task's reply arrives on
 * resultHandler with what 7. handleSubmitResult checks the outer result code and then the inner
 * result, and either stores a new PurchaseRecord and moves to CONFIRM_NUM, moves to LOGIN, or
 * shows a dialog.
 */
package com.taltero.mobile.core.tutorial;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.welralin.atokmobile2.pv.service.R;

import app.purchase.ApiClient;
import app.purchase.BillingApi.SendMailResult;
import app.purchase.SendInvitationMailTask;
import app.purchase.SubscriptionMessages;
import app.tutorial.TutorialFragment;
import analytics2.Analytics;
import analytics2.EventHolder;
import dialogs.AlertDialogBuilder;
import tutorial.Step;
import tutorial.StepFactory;
import tutorial.TutorialScreen;

public class TutorialMailInputFragment extends TutorialFragment {
    private TutorialActivity activity;
    private Context context;
    private ApiClient accountTask;
    private final StepFactory navigator = getHelper();
    /**
     * Set from the arguments in onCreateView, which overwrites both the initial false and the
     * constructor's assignment.
     */
    public boolean mailOptIn = false;

    /**
     * Used by the system to recreate the fragment; onCreateView takes the flag from the arguments.
     */
    public TutorialMailInputFragment() {
    }

    /**
     * Writing the flag into the arguments keeps it when the system recreates the fragment through
     * the no-argument constructor.
     */
    public TutorialMailInputFragment(boolean optIn) {
        this.mailOptIn = optIn;
        Bundle args = new Bundle();
        args.putBoolean("mail_opt_in", optIn);
        setArguments(args);
    }

    private void bindViews(final View view) {
        Button registerButton = (Button) view.findViewById(R.id.send_mail_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText text = (EditText) view.findViewById(R.id.mailaddress);
                String mail = text.getText().toString();
                // Only an empty string is rejected locally; an address whose reply carries inner
                // result 1 gets the illegal-address message.
                if (mail.length() == 0) {
                    TutorialMailInputFragment.this.showMessageDialog(TutorialMailInputFragment.this
                            .getString(R.string.tutorial_error_no_input_mail));
                } else {
                    TutorialMailInputFragment.this.startSendMail(mail);
                }
            }
        });

        // If the activity already holds a PurchaseRecord, such as the one stored after a
        // successful send, its getName value prefills the field.
        PurchaseRecord data = activity.getPendingData();
        if (data != null) {
            EditText text = (EditText) view.findViewById(R.id.mailaddress);
            text.setText(data.getName());
        }
    }

    private final Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Only what 7 is handled; other messages are ignored.
            if (msg.what == 7) {
                int resultCode = msg.arg1;
                SendMailResult result = (SendMailResult) msg.obj;
                TutorialMailInputFragment.this.handleSubmitResult(resultCode, result);
            }
        }
    };

    private void handleSubmitResult(int resultCode, SendMailResult result) {
        if (resultCode == 0) {
            // With an outer code of 0, the inner result picks the branch; any other outer code
            // goes straight to SubscriptionMessages.
            switch (result.getResult()) {
                case 0:
                    PurchaseRecord pending = new PurchaseRecord(result.getMailAddress());
                    activity.setPendingData(pending);
                    Step nextStep = TutorialMailInputFragment.this.navigator
                            .createStep(TutorialScreen.CONFIRM_NUM);
                    activity.handleStepResult(nextStep);

                    break;
                case 1:
                    showMessageDialog(getString(R.string.subscription_error_illegal_mailaddress));
                    break;
                case 2:
                    // Inner result 2 goes back to LOGIN and then shows the text
                    // SubscriptionMessages gives for code 14.
                    Step step = navigator.createStep(TutorialScreen.LOGIN);
                    activity.handleStepResult(step);
                    showMessageDialog(SubscriptionMessages.getSubscriptionErrorMessage(context, 14));
                    break;
                default:
                    showMessageDialog(getString(R.string.subscription_error_unknown));
            }
        } else {
            showMessageDialog(SubscriptionMessages.getSubscriptionErrorMessage(context, resultCode));
        }
    }

    private void startSendMail(String mail) {
        SendInvitationMailTask task = new SendInvitationMailTask(context, this.resultHandler, accountTask);
        // The flag is sent second, after the address, as the string "true" or "false".
        task.execute(new String[]{mail, Boolean.toString(mailOptIn)});
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(context);
        builder.setTitle(getString(R.string.dialog_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().sendIfTutorialUnfinished(
                new EventHolder(Analytics.EventType.TUTORIAL_INPUT_MAIL_ADDRESS),
                requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_input_mailadress, container, false);
        activity = (TutorialActivity) requireActivity();
        context = requireContext();
        accountTask = ApiClient.getInstance();
        // requireArguments throws if the fragment has no arguments, so every instance must carry
        // mail_opt_in in its bundle.
        mailOptIn = requireArguments().getBoolean("mail_opt_in");
        bindViews(view);
        return view;
    }
}
