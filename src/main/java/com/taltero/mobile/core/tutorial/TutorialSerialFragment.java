/*
 * Fills the serial screen from the activity's account data and runs a license check with that
 * serial and register key. Tapping next starts a LicenseCheckTask that posts its result to the
 * handler with what 5, and the handler passes it to handleResponse. On success, the license and
 * product details are written into LicenseManager, setup is marked complete, and the flow may move
 * to the cloud setting step. On each failure, an alert is shown. onCreateView sets activity,
 * context and settings before wiring the button, and the click, the alerts and the response
 * handling all use those fields.
 */
package com.taltero.mobile.core.tutorial;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Pattern;

import analytics2.Analytics;
import analytics2.EventHolder;
import app.purchase.PurchaseDetails;
import app.tutorial.TutorialFragment;
import com.taltero.mobile.core.lma.LicenseCheckTask;
import com.taltero.mobile.core.lma.LicenseInfo;
import com.taltero.mobile.core.lma.LicenseManager;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import network.api.ApiClient;
import tutorial.Step;
import tutorial.StepFactory;
import tutorial.TutorialScreen;

/**
 * Shows the account's serial details and runs a license check with them.
 */
public class TutorialSerialFragment extends TutorialFragment {

    /**
     * Assigned in onCreateView, so it is null before the view is created.
     */
    private TutorialActivity activity;
    /**
     * Initialized when the fragment is constructed, not in onCreateView.
     */
    private final StepFactory fragmentFactory = getHelper();
    private Context context;
    /**
     * Its errorCode field carries a failure code from handleResponse to showAlert and
     * createMessageView, which read it back.
     */
    LicenseManager settings;
    private PurchaseDetails productInfo;
    /**
     * These stay empty unless account data is present, and then the license check is sent empty
     * strings.
     */
    private String serialNumber = "";
    private String registerKey = "";

    /**
     * Builds the body used for network errors, with web addresses in the error text made tappable.
     */
    private TextView createMessageView() {
        final TextView message = new TextView(context);
        // make links in the message clickable
        message.setAutoLinkMask(Linkify.WEB_URLS);
        message.setText(LicenseManager.errorMessage(settings.errorCode, context));
        return message;
    }

    /**
     * Each tap starts a new task with the current serial and register key.
     */
    private void setupNextButton(View v) {
        Button next = v.findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the result comes back to the handler with message id 5
                LicenseCheckTask task = new LicenseCheckTask(context,
                        handler, settings,
                        5);
                // The task receives the raw serial, not the hyphenated form shown on screen.
                task.execute(new String[]{
                        serialNumber,
                        registerKey
                });
            }
        });
    }

    /**
     * Does nothing when the activity has no account data, which leaves the views as inflated and
     * the serial and key empty.
     */
    private void populateSerialViews(View v) {
        productInfo = activity.getAccountData();
        if (productInfo != null) {
            String product = productInfo.getProductName();
            serialNumber = productInfo.getSerialNumber();

            String formattedSerial;
            // Exactly 18 digits are split after the tenth, so 123456789012345678 is shown as
            // 1234567890-12345678.
            if (Pattern.compile("^\\d{18}$").matcher(serialNumber).matches()) {
                formattedSerial = serialNumber.substring(0, 10) + "-" +
                        serialNumber.substring(10, serialNumber.length());
            } else {
                formattedSerial = ""; // only an 18-digit serial is shown
            }
            registerKey = productInfo.getRegisterKey();
            String userId = productInfo.getUserId();
            // A 10-digit user id is grouped 2-4-4, so 1234567890 is shown as 12-3456-7890. Any
            // other id is shown unchanged.
            if (Pattern.compile("^\\d{10}$").matcher(userId).matches()) {
                userId = userId.substring(0,2) + "-" +
                        userId.substring(2, 6) + "-" +
                        userId.substring(6, userId.length());
            }

            TextView productView = v.findViewById(R.id.product);
            productView.setText(product);

            TextView serialView = v.findViewById(R.id.serial);
            serialView.setText(formattedSerial);
            TextView registerKeyView = v.findViewById(R.id.register_key);
            registerKeyView.setText(registerKey);

            TextView productId = v.findViewById(R.id.userid);
            productId.setText(userId);
        }
    }

    /**
     * Both branches take their text from settings.errorCode, so the caller must set it first. Only
     * network errors get the link-enabled TextView, and every other code gets a plain message.
     */
    private void showAlert(androidx.appcompat.app.AlertDialog.Builder alertbox, String title) {
        if (LicenseManager.isNetworkError(settings.errorCode)) {
            TextView message = createMessageView();
            alertbox.setTitle(title)
                    .setView(message)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    )
                    .show();
        } else {
            String message = LicenseManager.errorMessage(settings.errorCode, context);
            alertbox.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    )
                    .show();
        }
    }

    /**
     * Runs on the handler's thread with the task's raw result code and result object.
     */
    protected void handleResponse(int resultCode, LicenseCheckTask.CheckLicenseResult result) {
        androidx.appcompat.app.AlertDialog.Builder alertbox = AlertDialogBuilder.newBuilder(context);
        // A transport-level failure is converted to a license error code and stored before the
        // alert reads it.
        if (!ApiClient.isSuccess(resultCode)) {
            settings.errorCode = ApiClient.resultCode(resultCode);
            showAlert(alertbox, context.getString(R.string.dialog_title));
        } else {
            LicenseInfo license = result.getLicense();
            // A successful call without a license body leaves errorCode at its previous value, and
            // that value is what the alert shows.
            if (license == null) {
                showAlert(alertbox, context.getString(R.string.dialog_title));
            } else if ((license.getServerStatusCode() / 100) == 2) { //2xx is a success
                final long status = license.getLicenseStatus();
                // Any license status other than 1 is shown as a message built from that status.
                if (status == 1L) { // success
                    String oldProductId = settings.getClientProductId();
                    Analytics.ScreenSource route = activity.getRoute();
                    // A contract change is logged only when a product id was stored before. It
                    // passes the type derived from that old id together with GOOGLE.
                    if (oldProductId.length() != 0) {
                        Analytics.ContractType from = Analytics.ContractType.GOOGLE;
                        Analytics.ContractType to = Analytics.ContractType.fromContractName(oldProductId);
                        Analytics.getInstance().logContractChange(new EventHolder(Analytics.EventType.RE_ENABLE_CONTRACT), to, from, route);
                    }
                    // The passport and client fields are written from the license and the account
                    // data loaded in populateSerialViews.
                    settings.replacePassport(license);
                    settings.setClientStatus(0);
                    settings.setClientSerialNo(productInfo.getSerialNumber());
                    String productId = settings.resolveProductId(productInfo.getSerialNumber());
                    settings.setClientProductId(productId);
                    settings.setClientProduct(productInfo.getProductName());
                    // The username comes from the activity's login info, not from the account
                    // data.
                    settings.setClientUsername(activity.getLoginInfo().getValue());
                    settings.setSerialPremium(true);
                    LicenseManager.saveCompleteFlag(context, true);
                    settings.markPassportActivated();
                    settings.cancelNotification();

                    // Setup is completed first, and the cloud setting step is handled only for
                    // activated users.
                    activity.onSetupComplete();
                    if (activity.activatedUser) {
                        Step s = fragmentFactory.createStep(TutorialScreen.CLOUD_SETTING);
                        activity.handleStepResult(s);
                    }
                } else {
                    String message = LicenseManager.errorMessage(status, context);
                    alertbox.setTitle(getString(R.string.dialog_title))
                            .setMessage(message)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .show();
                }
            } else { // the server answered with a non-2xx status
                // With a non-2xx status, the server's own error code picks the message.
                final long errorCode = license.getServerErrorCode();
                // This one code goes through showAlert, which reads settings.errorCode rather than
                // the server error code.
                if (errorCode == 0x80045001L) {
                    showAlert(alertbox, context.getString(R.string.dialog_title));
                } else {
                    String msg = LicenseManager.errorMessage(errorCode, context);
                    alertbox.setTitle(context.getString(R.string.dialog_title))
                            .setMessage(msg)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .show();
                }
            }
        }
    }

    /**
     * Messages with any other what value are ignored.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 5) {
                final int resultCode = msg.arg1;
                // The cast assumes the task posts a CheckLicenseResult in obj.
                LicenseCheckTask.CheckLicenseResult result = (LicenseCheckTask.CheckLicenseResult) msg.obj;
                handleResponse(resultCode, result);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_show_serial, container, false);
        activity = (TutorialActivity)requireActivity();
        context = requireContext();
        // The fields must be set before setupNextButton and populateSerialViews, which depend on
        // them.
        settings = LicenseManager.getInstance(context);
        setupNextButton(v);
        populateSerialViews(v);
        return v;
    }
}
