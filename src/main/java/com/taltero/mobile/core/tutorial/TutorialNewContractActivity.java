/*
 * Shows the tutorial screen that offers a new subscription and leads the user from the purchase
 * button either into the tutorial itself or to the licence-activation screen. onCreate builds a
 * BillingManager, opens its connection and shows a spinner; onComplete then either fills in the
 * price texts or, when a purchase tap set purchaseRequested, queries existing purchases. A
 * purchase token from a query or from the PurchasesUpdatedListener is passed to ValidateTokenTask
 * or AcknowledgePurchaseTask along with the handler, and the handler routes incoming messages by
 * their what code to four result methods. Those methods start TutorialActivity or licence
 * activation and finish, or show an error dialog. If the EULA has not been agreed, LicenseActivity
 * runs first and onActivityResult resumes the purchase path.
 */
package com.taltero.mobile.core.tutorial;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.purchase.AcknowledgePurchaseTask;
import app.purchase.ApiClient;
import app.purchase.BillingManager;
import app.purchase.PurchaseCallback;
import app.purchase.BillingApi.PurchaseInfo;
import app.purchase.BillingApi.SubscriptionStatus;
import app.purchase.SubscriptionMessages;
import app.purchase.CarrierResolver;
import app.purchase.ValidateTokenTask;
import app.schedule.PurchaseCheckScheduler;
import analytics2.Analytics;
import analytics2.EventHolder;
import dialogs.AlertDialogBuilder;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.common.FeatureAccess;
import com.taltero.mobile.core.lma.ActivateLicenseActivity;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.setting.EulaDialog;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TutorialNewContractActivity extends EdgeToEdgeActivity implements PurchaseCallback {

    /**
     * Holds only the most recently shown spinner, so onComplete dismisses that one and no earlier
     * one.
     */
    ProgressDialog progressDialog;
    /**
     * Set by showProgressDialog(true) and read and cleared by onComplete, which tells a connect
     * started by a purchase tap apart from the connect started in onCreate.
     */
    boolean purchaseRequested = false;

    private Context context;
    private BillingManager billing;
    /**
     * Passed to both token tasks; assigned in onCreate, which finishes before any button tap can
     * reach those tasks.
     */
    private ApiClient licenseState;
    /**
     * Read from the launching intent's "activated_user" extra; it changes the related-purchase
     * dialog, the extras given to TutorialActivity and the back-key behaviour.
     */
    private boolean activatedUser = false;
    /**
     * One-shot flag: set before LicenseActivity opens and cleared on the next onResume, so exactly
     * one screen event is skipped.
     */
    private boolean skipResume = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so every
     * handleMessage call and every handler.post below runs on the UI thread and may touch views
     * and dialogs.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // arg1 carries a result code, where 0 means success in every branch, and obj carries
            // the payload; the cast must match the what code (1 and 0 expect PurchaseInfo, 2 and 3
            // expect SubscriptionStatus) or a ClassCastException is thrown.
            switch (msg.what) {
                case 2: {
                    final int result = msg.arg1;
                    final SubscriptionStatus status = (SubscriptionStatus) msg.obj;
                    showAlreadyPurchasedDialog(result, status);
                    break;
                }

                case 1: {
                    final int result = msg.arg1;
                    final PurchaseInfo purchaseInfo = (PurchaseInfo) msg.obj;
                    handleLicenseCheck(result, purchaseInfo);
                    break;
                }

                case 0: {
                    final int result = msg.arg1;
                    final PurchaseInfo purchaseInfo = (PurchaseInfo) msg.obj;
                    handleRelatedPurchaseCheck(result, purchaseInfo);
                    break;
                }

                case 3: {
                    final int result = msg.arg1;
                    final SubscriptionStatus status = (SubscriptionStatus) msg.obj;
                    handleTokenResult(result, status);
                    break;
                }

                default:
                    break;
            }

            super.handleMessage(msg);
        }

    };

    /**
     * On success the token from the status goes straight to the tutorial; any other code becomes a
     * user message through SubscriptionMessages.
     */
    private void handleTokenResult(int result, SubscriptionStatus status) {
        if (result == 0) {
            startTutorialActivity(status.getToken());
        } else {
            showErrorDialog(SubscriptionMessages.getSubscriptionErrorMessage(context, result));
        }
    }

    /**
     * Same outcome as handleTokenResult, except that the user must first confirm a dialog saying a
     * purchase already exists; the tutorial starts only from its OK button.
     */
    private void showAlreadyPurchasedDialog(int result, SubscriptionStatus status) {
        if (result == 0) {
            AlertDialogBuilder.newBuilder(context)
                    .setTitle(context.getString(R.string.dialog_title))
                    .setMessage(context.getString(R.string.subscription_already_existing_purchase))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startTutorialActivity(status.getToken());
                        }
                    })
                    .show();
        } else {
            showErrorDialog(SubscriptionMessages.getSubscriptionErrorMessage(context, result));
        }
    }

    private void showEulaDialog() {
        EulaDialog.showLicenseDialog(this);
    }

    private void showErrorDialog(String msg) {
        AlertDialogBuilder.newBuilder(context)
                .setTitle(context.getString(R.string.dialog_title))
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The finish is attached to dismissal rather than to the button, so closing the dialog in any
     * way also ends the activity.
     */
    private void showErrorDialogAndFinish(String msg) {
        AlertDialogBuilder.newBuilder(context)
                .setTitle(context.getString(R.string.dialog_title))
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void openPrivacyPolicy() {
        Uri uri = Uri.parse(getResources().getString(R.string.app_privacy_policy_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


    /**
     * Each call creates a new dialog and overwrites the field. The dialog is cancelable, so the
     * user can close it while the flag stays set.
     */
    private void showProgressDialog(boolean isPurchase) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setTitle(context.getString(R.string.dialog_title));
        progressDialog.setMessage(context.getString(R.string.subscription_now_ready));
        progressDialog.show();

        purchaseRequested = isPurchase;
    }

    /**
     * Despite the name, when billing.isSubscribed() is true this launches the purchase flow; the
     * error dialog appears only when that is false or the flow fails to start.
     */
    private void showBillingUnavailable() {
        if (billing.isSubscribed()) {
            boolean startedLaunchFlow = billing.launchPurchaseFlow(this);
            if (!startedLaunchFlow) {
                showErrorDialog(getString(R.string.billing_client_error_connect_google_play));
            }
        } else {
            showErrorDialog(getString(R.string.billing_client_error_connect_google_play));
        }
    }

    /**
     * Requests validation of the token for the product id from CarrierResolver; callers pass
     * request type 0 or 1, and the outcome comes back through the handler passed here.
     */
    private void verifyPurchase(String purchaseToken, int verifyRequestType) {
        new ValidateTokenTask(context, handler, licenseState,
                verifyRequestType, true)
                .execute(CarrierResolver.getProductId(), purchaseToken);
    }

    /**
     * Same arguments as verifyPurchase, but runs AcknowledgePurchaseTask; callers use request type
     * 3 from handleLicenseCheck and 2 from handleRelatedPurchaseCheck.
     */
    private void fetchLicenseStatus(String purchaseToken, int verifyRequestType) {
        new AcknowledgePurchaseTask(context, handler, licenseState, verifyRequestType)
                .execute(CarrierResolver.getProductId(), purchaseToken);
    }

    /**
     * Finds the EULA link text and the privacy-policy link text inside the welcome text and makes
     * each one tappable; a link text that does not occur leaves that part plain.
     */
    private SpannableString makeClickableText(String eulaText) {
        SpannableString spannableString = new SpannableString(eulaText);
        String findStaticText = getString(R.string.tutorial_eula_link);
        // The resource string is compiled as a regex, so any regex metacharacters in the link text
        // are treated as pattern syntax, not as literal characters.
        Pattern findStatic = Pattern.compile(findStaticText);
        Matcher matchedStatic = findStatic.matcher(eulaText);
        if (matchedStatic.find()) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showEulaDialog();
                }
            };
            // Only the first match gets a span because find() is called once.
            spannableString.setSpan(clickableSpan, matchedStatic.start(), matchedStatic.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        String findPrivacyPolicyText = getString(R.string.tutorial_privacy_policy_link);
        Pattern findPrivacyPolicy = Pattern.compile(findPrivacyPolicyText);
        Matcher matchedPrivacyPolicy = findPrivacyPolicy.matcher(eulaText);
        if (matchedPrivacyPolicy.find()) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openPrivacyPolicy();
                }
            };
            spannableString.setSpan(clickableSpan, matchedPrivacyPolicy.start(), matchedPrivacyPolicy.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Every tap logs an analytics event, then takes one of three paths: the EULA screen if not
     * agreed, a purchase query if billing is ready, or a fresh billing connect with the purchase
     * flag set.
     */
    private void setupPurchaseButton() {
        Button button = (Button) findViewById(R.id.purchase_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_TAPPED_NEW_PURCHASE), TutorialNewContractActivity.this);

                if (!FeatureAccess.isAgreed(getApplicationContext())) {
                    // Keeps onResume from sending the screen event when returning from the licence screen
                    skipResume = true;
                    Intent licenseIntent = new Intent(TutorialNewContractActivity.this, LicenseActivity.class);
                    startActivityForResult(licenseIntent, 0);
                    Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SHOW_EULA_ON_NEW_CONTRACT), TutorialNewContractActivity.this);
                } else {
                    // With billing ready, the first queried purchase is validated with request
                    // type 0; an empty list, or a null first entry, falls through to
                    // showBillingUnavailable, which launches the purchase flow.
                    if (billing.isSubscribed()) {
                        // The query callback is re-posted to the handler so the validation and any
                        // dialog run on the UI thread.
                        billing.queryPurchases((r, list) -> handler.post(() -> {
                            if (list.size() != 0) {
                                Purchase purchase = (Purchase) list.get(0);
                                if (purchase != null) {
                                    verifyPurchase(purchase.getPurchaseToken(), 0);
                                    return;
                                }
                            }
                            showBillingUnavailable();
                        }));
                    } else {
                        // Billing is not ready yet, so the purchase intent is recorded by
                        // showProgressDialog(true) and continued in onComplete once the connection
                        // reports back.
                        billing.connectBilling(true, handler);
                        showProgressDialog(true);
                    }
                }

                // Runs on every tap, whichever path was taken above, and schedules the
                // purchase-check jobs only when none is pending.
                if (!PurchaseCheckScheduler.hasPendingPurchaseCheckJob(getApplicationContext())) {
                    PurchaseCheckScheduler.rescheduleAll(getApplicationContext());
                }
            }
        });
    }


    private void setupWelcomeText() {
        String text = getString(R.string.tutorial_welcome_desc);
        SpannableString clickableText = makeClickableText(text);

        TextView textView = (TextView) findViewById(R.id.tutorial_welcome_desc);
        textView.setText(clickableText);
        // LinkMovementMethod is what routes touches to the ClickableSpans; without it the links
        // are drawn but taps do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Validates the first purchase found, or starts the purchase flow if there is none.
     */
    private void handlePurchasesLoaded(List<Purchase> list) {
        if (list.size() != 0) {
            Purchase purchase = list.get(0);
            if (purchase != null) {
                verifyPurchase(purchase.getPurchaseToken(), 0);
                return;
            }
        }
        // No existing purchase: launch the purchase flow
        showBillingUnavailable();
    }

    /**
     * Moves the query result onto the UI thread; used after the EULA screen returns OK.
     */
    private void postPurchasesLoaded(com.android.billingclient.api.BillingResult result,
                                     List<Purchase> list) {
        handler.post(() -> handlePurchasesLoaded(list));
    }

    /**
     * Validates the first purchase found, or starts the purchase flow if there is none.
     */
    private void handleRestoredPurchases(List<Purchase> list) {
        if (list.size() != 0) {
            Purchase purchase = list.get(0);
            if (purchase != null) {
                verifyPurchase(purchase.getPurchaseToken(), 0);
                return;
            }
        }
        // No existing purchase: launch the purchase flow
        showBillingUnavailable();
    }

    private void postRestoredPurchases(com.android.billingclient.api.BillingResult result,
                                       List<Purchase> list) {
        handler.post(() -> handleRestoredPurchases(list));
    }

    /**
     * Called back through PurchaseCallback, with the BillingManager built in onCreate as the
     * callback source. The flag decides whether this completes a purchase tap or the initial load.
     */
    @Override
    public void onComplete() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Clearing the flag first means that a later completion, without a new tap, goes to the
        // display branch.
        if (purchaseRequested) {
            purchaseRequested = false;
            if (billing.isSubscribed()) {
                billing.queryPurchases((r, list) -> postRestoredPurchases(r, list));
            } else {
                showErrorDialog(context.getString(R.string.billing_client_error_connect_google_play));
            }
        } else {
            // Show the subscription details when billing is available
            TextView priceNote = (TextView) findViewById(R.id.price_note);
            TextView contentIntro = (TextView) findViewById(R.id.contents_intro);
            TextView trialNote = (TextView) findViewById(R.id.trial_period_note);
            TextView cancelNote = (TextView) findViewById(R.id.cancel_note);

            if (billing.isSubscribed()) {
                priceNote.setVisibility(View.VISIBLE);
                contentIntro.setVisibility(View.VISIBLE);
                trialNote.setVisibility(View.VISIBLE);

                // The same description fills two texts, and the price text fills two; for example
                // the trial note receives the price and the period text as its two format
                // arguments.
                Object description = billing.getDescription();
                priceNote.setText(getString(R.string.tutorial_subscription_note_4, description));
                contentIntro.setText(getString(R.string.tutorial_service_contents_intro, description));
                Object priceText = billing.getPriceText(this);
                cancelNote.setText(getString(R.string.tutorial_subscription_note_3, priceText));
                trialNote.setText(getString(R.string.tutorial_subscription_note_2, priceText, billing.getPeriodText(this)));
            } else {
                priceNote.setVisibility(View.GONE);
                contentIntro.setVisibility(View.GONE);
                trialNote.setVisibility(View.GONE);
                cancelNote.setVisibility(View.GONE);

                // Without billing the screen cannot offer anything, so the error dialog closes the
                // activity once it is dismissed.
                showErrorDialogAndFinish(context.getString(R.string.billing_client_error_connect_google_play));
            }
        }
    }

    /**
     * Acts on a successful PurchaseInfo in this order: an unacknowledged purchase is acknowledged
     * first, an expired one goes to licence activation, a related one goes to licence activation
     * with a message, and any other purchase starts the tutorial.
     */
    public void handleLicenseCheck(
            int result,
            PurchaseInfo purchaseInfo) {
        if (result == 0) {
            boolean isAcknowledged = purchaseInfo.isAcknowledged();
            boolean isRelated = purchaseInfo.isRelated();
            boolean expired = purchaseInfo.isExpired();

            // The acknowledgement check comes first, so an unacknowledged purchase that has also
            // expired is still acknowledged and not sent to activation.
            if (!isAcknowledged || expired) {
                if (!isAcknowledged) {
                    fetchLicenseStatus(purchaseInfo.getToken(), 3);
                } else {
                    // context is this activity, so the cast holds; the activity finishes at once
                    // after starting activation.
                    LicenseManager.startActivateLicenseForResult(
                            (TutorialNewContractActivity) context, ActivateLicenseActivity.LaunchMode.TUTORIAL,
                            1);
                    finish();
                }
            } else {
                if (isRelated) {
                    LicenseManager.startActivateLicenseWithMessage(
                            (TutorialNewContractActivity) context, ActivateLicenseActivity.LaunchMode.TUTORIAL,
                            1,
                            getString(R.string.existing_token_message));
                    finish();
                } else {
                    startTutorialActivity(purchaseInfo.getToken());
                }
            }
        } else {
            showErrorDialog(SubscriptionMessages.getSubscriptionErrorMessage(context, result));
        }
    }

    /**
     * Unlike handleLicenseCheck, expiry is checked first here, and an expired purchase leads to a
     * new purchase flow rather than to licence activation.
     */
    public void handleRelatedPurchaseCheck(
            int result,
            PurchaseInfo purchaseInfo) {
        if (result == 0) {
            boolean expired = purchaseInfo.isExpired();

            if (expired) {
                showBillingUnavailable();
            } else {
                boolean isRelated = purchaseInfo.isRelated();
                if (isRelated) {
                    // Only users who are not yet activated are offered activation; an activated
                    // user only sees an error and stays on this screen.
                    if (!activatedUser) {
                        AlertDialogBuilder.newBuilder(context)
                                .setTitle(context.getString(R.string.dialog_title))
                                .setMessage(context.getString(R.string.subscription_already_existing_related_purchase_in_tutorial))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        LicenseManager.startActivateLicenseWithMessage(
                                                (TutorialNewContractActivity) context, ActivateLicenseActivity.LaunchMode.TUTORIAL,
                                                1,
                                                getString(R.string.existing_token_message));
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        showErrorDialog(context.getString(R.string.subscription_already_existing_related_purchase));
                    }
                } else {
                    boolean acknowledged = purchaseInfo.isAcknowledged();
                    // An unacknowledged purchase is acknowledged with request type 2, and the next
                    // step depends on the message that comes back; an acknowledged one asks for
                    // confirmation and then starts the tutorial with its token.
                    if (!acknowledged) {
                        fetchLicenseStatus(purchaseInfo.getToken(), 2);
                    } else {
                        AlertDialogBuilder.newBuilder(context)
                                .setTitle(context.getString(R.string.dialog_title))
                                .setMessage(context.getString(R.string.subscription_already_existing_purchase))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startTutorialActivity(purchaseInfo.getToken());
                                    }
                                })
                                .show();
                    }
                }
            }
        } else {
            showErrorDialog(SubscriptionMessages.getSubscriptionErrorMessage(context, result));
        }
    }

    /**
     * Carries the token, the activation flag and the original "route" extra on to
     * TutorialActivity, then finishes so that back does not return here.
     */
    public void startTutorialActivity(String purchaseToken) {
        Intent tutorialIntent = new Intent(context, TutorialActivity.class);
        tutorialIntent.putExtra("purchase_token", purchaseToken);
        // The extra is added only when true, so an absent extra means not activated.
        if (activatedUser) {
            tutorialIntent.putExtra("activated_user", true);
        }
        tutorialIntent.putExtra("purchase_token", purchaseToken);
        tutorialIntent.putExtra("route", getIntent().getStringExtra("route"));
        startActivity(tutorialIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 is the LicenseActivity started from the purchase button; any result other than
        // RESULT_OK leaves the user on this screen.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (billing.isSubscribed()) {
                    // Same path as a tap after agreement, but the results go through
                    // postPurchasesLoaded and handlePurchasesLoaded.
                    billing.queryPurchases((r, list) -> postPurchasesLoaded(r, list));
                } else {
                    // The resulting onComplete takes the purchaseRequested branch and handles the
                    // query through postRestoredPurchases.
                    billing.connectBilling(true, handler);
                    showProgressDialog(true);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because the dialogs and tasks use this field instead of this.
        context = this;
        // The theme has to be set before super.onCreate and setContentView for it to apply to the
        // window and layout.
        setTheme(R.style.Theme_ApplicationTutorial);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorial_new_contract);

        getSharedPreferences(getString(R.string.prefname_eternal), MODE_PRIVATE);

        LicenseManager.getInstance(context.getApplicationContext());

        activatedUser = getIntent().getBooleanExtra("activated_user", false);

        setupPurchaseButton();
        setupWelcomeText();
        // The listener and this activity are given to the manager before the spinner opens and the
        // connection starts, so either callback can reach this activity.
        billing = new BillingManager(context, billingListener, this);
        // This spinner uses false, so the onComplete that ends the connection shows the price
        // texts and does not query purchases.
        showProgressDialog(false);
        billing.startConnection(handler);
        licenseState = ApiClient.getInstance();

        insetsHelper.install(this, null);
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate did not get as far as building the manager.
        if (billing != null) {
            billing.endConnection();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For users who are not activated, back returns to TutorialTopActivity with the same route
        // instead of simply leaving; activated users get the default back behaviour.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (!activatedUser) {
                Intent tutorialIntent = new Intent(this, TutorialTopActivity.class);
                tutorialIntent.putExtra("route", getIntent().getStringExtra("route"));
                startActivity(tutorialIntent);
                finish();
            }
        }
        // Called in every case, so the default handling still runs after the redirect.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sends the screen event on every resume except the one right after returning from the
        // licence screen.
        if (!skipResume) {
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_NEW_CONTRACT), this);
        }
        skipResume = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Receives purchase results from the billing flow started by launchPurchaseFlow.
     */
    private PurchasesUpdatedListener billingListener = new PurchasesUpdatedListener() {
        /**
         * Validates the token of the first purchase in the list, if any.
         */
        private void handlePurchasesList(List<Purchase> list) {
            // An empty list does nothing here, unlike the activity-level handlers, which then
            // start the purchase flow.
            if (list.size() != 0) {
                Purchase purchase = list.get(0);
                if (purchase != null) {
                    verifyPurchase(purchase.getPurchaseToken(), 0);
                    return;
                }
            }
        }

        private void postPurchasesList(
                com.android.billingclient.api.BillingResult result,
                List<Purchase> list) {
            handler.post(() -> handlePurchasesList(list));
        }

        @Override
        public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List list) {
            // In the Play Billing library, code 0 is OK and code 7 is ITEM_ALREADY_OWNED; every
            // other code, including a user cancel, is ignored.
            if (result.getResponseCode() == 0) {
                if (list != null && list.size() != 0) {
                    // A purchase made just now is validated with request type 1; a null or empty
                    // list does nothing.
                    verifyPurchase(((Purchase) list.get(0)).getPurchaseToken(), 1);
                }
            } else if (result.getResponseCode() == 7) {
                // Item already owned: look up the existing purchase instead
                billing.queryPurchases((r, list1) -> postPurchasesList(r, list1));
            }
        }
    };
}
