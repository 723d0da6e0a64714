/*
 * Tutorial welcome screen that decides where the user goes next: the tutorial, the new-contract
 * screen or license activation. Button clicks and the billing connection feed asynchronous results
 * back through one Handler, whose message codes 0 to 3 choose the matching handle method; the
 * validate and acknowledge tasks are given those same codes. The shared billingClient and
 * purchaseManager are created in onCreate before the buttons are bound. purchasePending links
 * showProgressDialog to the later onComplete callback. Each navigation helper finishes this
 * activity after starting the next screen.
 */
package com.taltero.mobile.core.tutorial;

import app.prefs.PrefReader;
import app.prefs.PrefWriter;
import app.purchase.ApiClient;
import app.purchase.AcknowledgePurchaseTask;
import app.purchase.BillingApi;
import app.purchase.BillingApi.PurchaseInfo;
import app.purchase.BillingApi.SubscriptionStatus;
import app.purchase.BillingManager;
import app.purchase.CarrierResolver;
import app.purchase.PurchaseCallback;
import app.purchase.SubscriptionMessages;
import app.purchase.ValidateTokenTask;
import app.schedule.PurchaseCheckScheduler;
import app.schedule.TrialCheckScheduler;
import analytics2.Analytics;
import analytics2.EventHolder;
import dialogs.AlertDialogBuilder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.lma.ActivateLicenseActivity;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

public class TutorialTopActivity extends EdgeToEdgeActivity implements PurchaseCallback {
	/**
	 * Holds the caller-supplied route extra, refreshed in onCreate and onNewIntent; it is copied
	 * onto this activity's intent before activation and passed to the new-contract screen.
	 */
	private String route;
	private Context context;
	private BillingManager billingClient;
	private ApiClient purchaseManager;
	/**
	 * Set to true when the progress dialog opens for a billing connection. onComplete acts only
	 * while it is true and then clears it, so a repeated callback is ignored.
	 */
	boolean purchasePending = false;
	/**
	 * Bound to the looper of the thread that constructs the activity. arg1 carries the result code
	 * and obj carries the payload, which is cast to PurchaseInfo for codes 0 and 1 and to
	 * SubscriptionStatus for codes 2 and 3.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				handlePurchaseQuery(msg.arg1,(BillingApi.PurchaseInfo)msg.obj);
				break;
			case 1:
				handleRestoredPurchase(msg.arg1,(BillingApi.PurchaseInfo)msg.obj);
				break;
			case 2:
				handleSubscriptionResult(msg.arg1,(BillingApi.SubscriptionStatus)msg.obj);
				break;
			case 3:
				handleExistingSubscription(msg.arg1,(BillingApi.SubscriptionStatus)msg.obj);
				break;

			}
		}
	};

	private void showErrorDialog(String message){
		AlertDialogBuilder.newBuilder(context)
			.setTitle(context.getString(R.string.dialog_title))
			.setMessage(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
	/**
	 * Stores route on this activity's own intent, then launches license activation in tutorial
	 * mode with the given message; callers pass an empty string when there is nothing to show.
	 */
	private void openActivation(String message){
		getIntent().putExtra("route",route);
		LicenseManager.startActivateLicenseWithMessage(this, ActivateLicenseActivity.LaunchMode.TUTORIAL, 1,message);
		finish();
	}
	private void openNewContract(){
		Intent intent = new Intent(TutorialTopActivity.this, TutorialNewContractActivity.class);
		intent.putExtra("route",route);
		startActivity(intent);
		finish();
	}
	/**
	 * The token travels as the purchase_token extra; onCreate passes an empty token when the
	 * license is already activated.
	 */
	private void openTutorial(String token){
		Intent intent= new Intent(TutorialTopActivity.this,TutorialActivity.class);
		intent.putExtra("purchase_token", token);
		startActivity(intent);
		finish();
	}
	
	private void bindButtons() {
		final Button contractButton = findViewById(R.id.new_contract);
		contractButton.setOnClickListener(new View.OnClickListener() {
			// Only the first purchase is checked. A non-null one is validated with code 0, the
			// code the handler routes to handlePurchaseQuery; an empty list or a null first entry
			// goes straight to the new-contract screen.
			private void handlePurchases(List<Purchase> purchases){
				if (purchases.size() != 0) {
					Purchase purchase = purchases.get(0);
					if (purchase != null) {
						new ValidateTokenTask(context, handler, purchaseManager, 0, true).execute(CarrierResolver.getProductId(), purchase.getPurchaseToken());
						return; // Exit if a valid purchase is found
					}
				}
				openNewContract();

			}
			private void onPurchasesResult(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases){
				// Posting moves the work onto the handler's thread, where the dialogs and activity
				// starts run.
				handler.post(() -> handlePurchases(purchases));

			}
			@Override
			public void onClick(View v) {
				// When isSubscribed is true, the purchase history is checked at once. Otherwise a
				// spinner is shown, which also sets purchasePending, and connectBilling starts so
				// that onComplete can resume the check.
				if (billingClient.isSubscribed()) {
					billingClient.queryPurchaseHistory((billingResult,purchases)->onPurchasesResult(billingResult,purchases));

				} else {
					showProgressDialog();
					billingClient.connectBilling(true,handler);
				}
			}
		});
		final Button activateButton = findViewById(R.id.activate);
		activateButton.setOnClickListener((View v)->onActivateClicked(v));

	}
	/**
	 * Uses the same first-purchase check as the contract button, but validation uses code 1 so the
	 * reply reaches handleRestoredPurchase, and the fallback is activation with no message.
	 */
	private void handleActivatePurchases (List<Purchase> purchases){
		if (purchases.size() != 0) {
			Purchase purchase = purchases.get(0);
			if (purchase != null) {
				new ValidateTokenTask(context, handler, purchaseManager, 1, true).execute(CarrierResolver.getProductId(), purchase.getPurchaseToken());
				return; // Exit after finding a valid purchase
			}
		}
		openActivation("");
	}
	private void onActivatePurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
		handler.post(() -> handleActivatePurchases(purchases));
	}
    /**
     * Without a subscribed billing client, the activation screen opens directly with no purchase
     * check.
     */
    private void onActivateClicked(View v){
        if (billingClient.isSubscribed()) {
            billingClient.queryPurchaseHistory((billingResult,purchases)->onActivatePurchasesUpdated(billingResult,purchases));
        } else {
            openActivation("");
        }

	}
	/**
	 * Reached from onComplete after a deferred connection. It mirrors the contract button:
	 * validation with code 0 and the new-contract screen as the fallback.
	 */
	private void handleNewContractPurchases (List<Purchase> purchases) {
        if (purchases.size() != 0) {
            Purchase purchase = purchases.get(0);
            if (purchase != null) {
                new ValidateTokenTask(context, handler, purchaseManager, 0, true).execute(CarrierResolver.getProductId(), purchase.getPurchaseToken());
                return; // Exit after finding a valid purchase
            }
        }
        openNewContract();
    }
	private void onNewContractPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
		handler.post(() -> handleNewContractPurchases(purchases));
	}
	@Override
	public void onComplete() {
		if(purchasePending) {
			if(progressDialog!=null) progressDialog.dismiss();
			purchasePending= false;
			// If the client still does not report as subscribed, the user gets a connection-error
			// dialog instead of any navigation.
			if (billingClient.isSubscribed()) {
				billingClient.queryPurchaseHistory((billingResult,purchases)->onNewContractPurchasesUpdated(billingResult,purchases));
			} else {
				AlertDialogBuilder.newBuilder(context)
					.setTitle(context.getString(R.string.dialog_title))
					.setMessage(getString(R.string.billing_client_error_connect_google_play))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}

		}
	}
	ProgressDialog progressDialog;
	/**
	 * The spinner is cancelable, so the user can dismiss it; purchasePending stays true until
	 * onComplete runs.
	 */
	private void showProgressDialog() {
		progressDialog= new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setTitle(context.getString(R.string.dialog_title));
		progressDialog.setMessage(context.getString(R.string.subscription_now_ready));
		progressDialog.show();
		purchasePending=true;
	} 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context is set before any dialog or task can use it, and the billing connection starts
		// with the handler as its result channel before the layout is built.
		context=this;
		billingClient= new BillingManager(this,this);
		billingClient.startConnection(handler);
		purchaseManager= ApiClient.getInstance();
		setTheme(R.style.Theme_ApplicationTutorial);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tutorial_top);
		// Resets this flag on every creation of the screen; commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences(getString(R.string.prefname_eternal), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getString(R.string.pref_finish_mypassport_setting_in_tutoirlal), false);
		editor.commit();

		LicenseManager licenseManager = LicenseManager.getInstance(context.getApplicationContext());
		// An activated license jumps straight to the tutorial with an empty token.
		if (licenseManager.isActivated()) {
			openTutorial("");
		}
		// While the license is incomplete and at least one input method is enabled, the running
		// input method service, if an instance exists, is asked to switch to another input method.
		if (!licenseManager.isComplete()) {
			InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			List<InputMethodInfo> mInputMethodProperties = mInputMethodManager.getEnabledInputMethodList();

			if (mInputMethodProperties.size() > 0) {
				BaseAtokInputMethodService inputMethodService = BaseAtokInputMethodService.getInstance();
				if (inputMethodService != null) {
					SystemUtils.switchToOtherInputMethod(mInputMethodProperties, inputMethodService);
				}
			}
		}
		TextView privacyPolicyLink = (TextView) findViewById(R.id.privacy_policy_link);
		privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
		bindButtons();
		// A missing ten-key setting, read as -1, is saved as the string "2"; an existing value is
		// kept.
		if (new PrefReader(this).getIntSafe(R.string.pref_kbd_tenkey_input, -1) == -1) {
			PrefWriter.saveString(context, R.string.pref_kbd_tenkey_input,Integer.toString(2));
		}
		// Each background check is scheduled only when no job of that kind is already pending.
		if (!TrialCheckScheduler.hasPendingTrialCheckJob(getApplicationContext())) {
			TrialCheckScheduler.scheduleTrialCheck(getApplicationContext());
		}
		if (!PurchaseCheckScheduler.hasPendingPurchaseCheckJob(getApplicationContext())) {
			PurchaseCheckScheduler.rescheduleAll(getApplicationContext());
		}
		insetsHelper.install(this, null);
		// Reads route and logs the trial-guide event when the launching intent asks for it;
		// onNewIntent repeats this for later intents.
		route=getIntent().getStringExtra("route");
		if(getIntent().getBooleanExtra("open_trial_guide", false))	Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.OPEN_NOTICE_TRIAL_GUIDE));

	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the billing connection opened in onCreate.
		if(billingClient!=null) billingClient.endConnection();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		route=intent.getStringExtra("route");
		if(intent.getBooleanExtra("open_trial_guide", false))	Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.OPEN_NOTICE_TRIAL_GUIDE));
		super.onNewIntent(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, not only at first creation.
		Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.WELCOME_SCREEN_OPENED),this);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * Handler code 3, the code given to the acknowledge task in handleRestoredPurchase. On success
	 * the user is asked whether to use the subscription: yes opens the tutorial with its token, no
	 * opens activation. Any failure code opens activation.
	 */
	void handleExistingSubscription(int code, SubscriptionStatus status) {
		if (code == 0) {
			AlertDialogBuilder.newBuilder(context)
				.setTitle(getString(R.string.dialog_title))
				.setMessage(getString(R.string.subscription_already_existing_no_related_purchase))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openTutorial(status.getToken());
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openActivation("");
					}
				})
				.show();

		} else {
			openActivation("");
		}
	}
	/**
	 * Handler code 2, the code given to the acknowledge task in handlePurchaseQuery. Success opens
	 * the tutorial with the token; a failure code is turned into a message and shown, and the user
	 * stays on this screen.
	 */
	void handleSubscriptionResult(int code, SubscriptionStatus status){
		if (code == 0) {
			openTutorial(status.getToken());
		} else{
			String errorMsg = SubscriptionMessages.getSubscriptionErrorMessage(context,code);
			showErrorDialog(errorMsg);
		}
	}
	/**
	 * Result of the activate-button validation. A non-zero code or an expired purchase opens
	 * activation with no message, and a related purchase opens activation with the existing-token
	 * message. An unacknowledged unrelated purchase is acknowledged first with code 3; an
	 * acknowledged one asks yes for the tutorial or no for activation.
	 */
	void handleRestoredPurchase(int code, PurchaseInfo purchase) {
		if (code == 0) {
			if (!purchase.isExpired()) {
				AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(context);
				if (!purchase.isRelated()) {
					if (!purchase.isAcknowledged()) {
						new AcknowledgePurchaseTask(context, handler, purchaseManager, 3, true).execute(CarrierResolver.getProductId(), purchase.getToken());
					} else {
						builder.setTitle(getString(R.string.dialog_title))
							.setMessage(getString(R.string.subscription_already_existing_no_related_purchase))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openTutorial(purchase.getToken());
								}
							})
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int code) {
									openActivation("");
								}
							})
							.show();
					}
				} else {
					openActivation(getString(R.string.existing_token_message));
				}
			} else {
				openActivation("");
			} 
		} else {
			openActivation("");
		}
	}
	/**
	 * Result of the contract-button validation; failures and expired purchases lead to the
	 * new-contract screen. A related purchase shows a notice and then activation with the
	 * existing-token message. An unacknowledged purchase is acknowledged with code 2, and an
	 * acknowledged one shows a notice and then opens the tutorial with its token.
	 */
	void handlePurchaseQuery(int code, PurchaseInfo purchase) {
		if (code == 0) {
			if (!purchase.isExpired()) {
				AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(context);
				if (purchase.isRelated()) {
					builder.setTitle(getString(R.string.dialog_title))
						.setMessage(getString(R.string.subscription_already_existing_related_purchase_in_tutorial))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int code) {
								openActivation(getString(R.string.existing_token_message));
							}
						})
						.show();
				} else if (!purchase.isAcknowledged()) {
					new AcknowledgePurchaseTask(context, handler, purchaseManager, 2, true).execute(CarrierResolver.getProductId(), purchase.getToken());
				} else {
					builder.setTitle(getString(R.string.dialog_title))
						.setMessage(getString(R.string.subscription_already_existing_purchase))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openTutorial(purchase.getToken());
							}
						}).show();
				}
			} else {
				openNewContract();
			}
		} else {
			openNewContract();
		}
	}
}
