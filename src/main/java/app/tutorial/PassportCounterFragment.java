/*
 * Tutorial screen where the user chooses whether to turn on usage-count sending. Choosing use
 * either opens the settings activity when no stored credentials exist or signs in through
 * AsyncRunner; a successful result enables sending. Both choices end in a summary dialog whose
 * dismissal finishes the tutorial. onCreateView must run first because it sets the context,
 * activity, handler and client that every other method uses, and the paused flag changes how
 * sign-in results are handled.
 */
package app.tutorial;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taltero.mobile.core.counter.PassportCounterSettingsActivity;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;
import analytics2.EventHolder;
import app.passport.AsyncRunner;
import app.passport.PassportUtils;
import app.passport.ResultCode;
import dialogs.AlertDialogBuilder;
import setup.AppSetup;
import tutorial.TutorialState;

import java.util.concurrent.Future;

public class PassportCounterFragment extends TutorialFragment {

    private Context context;
    LicenseManager passport;
    private TutorialActivity tutorialActivity;
    private AsyncRunner counterClient;
    /**
     * True between onPause and onResume. While it is set, the callback drops failures and runs
     * success directly instead of through runOnUiThread.
     */
    private boolean paused;
    /**
     * Holds the latest error or summary dialog. Each new dialog replaces the reference;
     * showErrorDialog dismisses the previous dialog first.
     */
    private Dialog dialog;
    private ProgressDialog progressDialog;
    /**
     * The sign-in in flight, kept so that a new attempt can cancel it; the callback clears it on
     * any result.
     */
    private Future pendingRequest;
    /**
     * Returned by the callback's getHandler. It is created in onCreateView and bound to that
     * thread's looper.
     */
    private Handler handler;

    /**
     * Turns sending on. Only while no counter has been submitted does it also send one initial
     * count through a fresh AsyncRunner. It then shows the summary dialog, which finishes the
     * tutorial when dismissed.
     */
    private void enableCounter() {
        AppSetup.setSendEnabled(context, true);
        if(!AppSetup.isCounterSubmitted(context)) {
            AsyncRunner client = new AsyncRunner();
            // 初回に利用者の利用カウントを送信する
            client.submitCounter(1, 0, context);
        }
        showSummaryDialog(getString(R.string.counter_complete_enable_summary));
    }

    /**
     * The callback given to submitRegister. deliver casts the result to ResultCode, so the runner
     * must deliver that type.
     */
    private final PassportCounterSettingsActivity.SignInCallback loginCallback = new PassportCounterSettingsActivity.SignInCallback() {
        @Override
        public void deliver(Object result) {
            handleResult((ResultCode) result);
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        public void handleResult( ResultCode code) {
            // The progress dialog and pendingRequest are cleared for every outcome before
            // branching.
            hideProgressDialog();

            pendingRequest = null;

            if( isPaused()) {
                if( code.isSuccess())
                    enableCounter();

            } else {
                if (code.isSuccess()) {    // 登録成功/認証済み
                    // Success goes to the UI thread because enableCounter builds and shows a
                    // dialog.
                    tutorialActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableCounter();
                        }
                    });
                } else if (code.code == 11) {
                    // Code 11 gets a fixed resource message; every other failure code is turned
                    // into text by PassportUtils.getErrorMessage.
                    showErrorDialog(getString(R.string.dml_register_message_error_auth_input));
                } else {
                    showErrorDialog(PassportUtils.getErrorMessage(context, code.code));
                }
            }
        }
    };

    /**
     * An earlier request is cancelled with interruption before the new one starts, so
     * pendingRequest holds only the latest. A null future means submission failed, and an error
     * dialog then replaces the progress dialog.
     */
    private void signIn( String userName, String pwd) {
        if( pendingRequest != null) {
            pendingRequest.cancel(true);
        }

        pendingRequest = counterClient.submitRegister(userName, pwd, loginCallback, context);
        if( pendingRequest != null)
            showProgressDialog(getString(R.string.dml_register_message_signing_in));
        else
            showErrorDialog(getString(R.string.dml_register_message_error_network_unknown));
    }




    private void dismissDialog() {
        if( dialog != null)
            dialog.dismiss();
    }

    /**
     * Nulling the field makes a second call, for example from both onPause and the callback, a
     * no-op.
     */
    private void hideProgressDialog() {
        if( progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void setupButtons(View view) {
        // Use
        Button useButton = view.findViewById(R.id.use_button);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing or empty name or password opens PassportCounterSettingsActivity with
                // the tutorial extra; otherwise sign-in uses the stored pair. Example: name "a"
                // with an empty password opens the activity.
                String userName = tutorialActivity.getUserName();
                String password = tutorialActivity.getPassword();
                if(userName == null || userName.length() == 0 || password == null || password.length() == 0) {
                    Intent intent = new Intent(tutorialActivity, PassportCounterSettingsActivity.class);
                    intent.putExtra("tutorial", true);
                    startActivity(intent);
                } else
                    signIn(tutorialActivity.getUserName(), tutorialActivity.getPassword());

                // The event is sent whichever route was taken above and is skipped only for a null
                // state. Branch order: promoted, logged in, creating, contracted login split by
                // user or serial, new contract, else resume.
                TutorialState tutorialState = tutorialActivity.getAccount();
                if( tutorialState != null) {
                    if( tutorialState.isProfilePromoted())
                        Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_USE_PROMOTED), context);
                    else if( tutorialState.isLoggedIn())
                        Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_USE_NEW_LOGIN), context);
                    else if( tutorialState.isAccountCreating())
                        Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_USE_CREATED), context);
                    else if( tutorialActivity.isLoginContracted()) {
                        if( tutorialActivity.isContractedUser())
                            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_USE_LOGIN), context);
                        else
                            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_USE_SERIAL), context);
                    }
                    else if( tutorialActivity.isNewContract())
                        Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_USE_RESUME_N), context);
                    else
                        Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_USE_RESUME_L), context);
                }
            }
        });

        // Not Use
        Button notuseButton = view.findViewById(R.id.not_use_button);
        notuseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The dialog is shown before the null check, so a null state still reaches the
                // tutorial finish; only the event is skipped.
                showSummaryDialog(getString(R.string.counter_complete_disable_summary));
                TutorialState tutorialState = tutorialActivity.getAccount();
                if( tutorialState == null) return;
                if( tutorialState.isProfilePromoted())
                    Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_UNUSE_PROMOTED), context);
                else if( tutorialState.isLoggedIn())
                    Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_UNUSE_NEW_LOGIN), context);
                else if( tutorialState.isAccountCreating())
                    Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_UNUSE_CREATED), context);
                else if( tutorialActivity.isLoginContracted()) {
                    if( tutorialActivity.isContractedUser())
                        Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_UNUSE_LOGIN), context);
                    else
                        Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_UNUSE_SERIAL), context);
                }
                else if( tutorialActivity.isNewContract())
                    Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_UNUSE_RESUME_N), context);
                else
                    Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_TO_UNUSE_RESUME_L), context);
            }
        });
    }


    // 一時停止中
    private boolean isPaused() {
        return paused;
    }

    private void showErrorDialog(String message) {
        // A null or empty message shows nothing and leaves any current dialog open.
        if (message == null || (message.length() == 0)) return;
        dismissDialog();

        this.dialog = AlertDialogBuilder.newBuilder(context)
                .setTitle(R.string.counter_title)
                .setMessage(message)
                .setIcon(R.drawable.icon_atok)
                .setPositiveButton(R.string.ok, null)
                .create();

        dialog.show();
    }

    private void showSummaryDialog(String message) {

        // Dismissal by any route finishes the tutorial; onDestroyView removes this listener so
        // that tearing down the view does not.
        this.dialog = AlertDialogBuilder.newBuilder(context)
                .setTitle(R.string.counter_title)
                .setMessage(message)
                .setIcon(R.drawable.icon_atok)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener( new Dialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface){
                        tutorialActivity.finishTutorial();
                    };
                }).create();

        dialog.show();
    }

    private void showProgressDialog(String message) {
        // Only one progress dialog is kept; the previous one is closed before the field is
        // replaced.
        if( progressDialog != null)
            progressDialog.dismiss();

        // Not cancelable, so it stays open until hideProgressDialog runs from the callback or from
        // onPause.
        progressDialog = ProgressDialog.show( context, "", message, false, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so that results arriving from now on take the normal dialog path.
        paused = false;

        // The same branch order as the button handlers, sent on every resume.
        TutorialState tutorialState = tutorialActivity.getAccount();
        if( tutorialState != null) {
            if( tutorialState.isProfilePromoted())
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_OPENED_PROMOTED), context);
            else if( tutorialState.isLoggedIn())
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_OPENED_NEW_LOGIN), context);
            else if( tutorialState.isAccountCreating())
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_OPENED_CREATED), context);
            else if( tutorialActivity.isLoginContracted()) {
                if( tutorialActivity.isContractedUser())
                    Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_OPENED_LOGIN), context);
                else
                    Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_OPENED_SERIAL), context);
            }
            else if( tutorialActivity.isNewContract())
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_OPENED_RESUME_N), context);
            else
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_MYPASSPORT_OPENED_RESUME_L), context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_passport_counter_settings, container, false);
        // These fields must be set before any button or lifecycle method uses them; the cast
        // requires a TutorialActivity host.
        tutorialActivity = (TutorialActivity)requireActivity();

        this.context = requireContext();
        this.passport = LicenseManager.getInstance(context);
        this.handler = new Handler();
        this.counterClient = new AsyncRunner();


        setupButtons(view);

        return view;
    }

    @Override
    public void onPause() {
        // A running sign-in is not cancelled here; its result arrives while paused and takes the
        // silent path.
        paused = true;
        hideProgressDialog();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if( dialog != null) {
            // The view is going away, so the dialog is closed without finishing the tutorial.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroyView();
    }


}
