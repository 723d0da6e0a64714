/*
 * Runs a step-by-step onboarding flow in which the OnboardingState in account decides everything:
 * pageFlow derives the TutorialStep to show from it, and showCurrentStep turns that step into a
 * fragment in the body frame. Fragments report progress through handleStepResult, which snapshots
 * the state, applies a Step and re-resolves the step. The back key restores snapshots through
 * popHistory. The state survives recreation through saveTo and fromBundle. The rest handles the
 * input method picker, the notification permission, analytics events chosen from the state, and
 * the hand-off to StartPageActivity in finishTutorial.
 */
package com.taltero.mobile.core.tutorial;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import analytics2.Analytics;
import analytics2.EventHolder;

import app.purchase.PurchaseDetails;
import app.purchase.SkuInfo;
import app.tutorial.NotificationRequestFragment;
import app.tutorial.OnboardingState;
import app.tutorial.PassportCounterFragment;
import app.tutorial.TutorialFragment;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.startpage.StartPageActivity;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

import tutorial.LegacyStepResolver;
import tutorial.Step;
import tutorial.StepProvider;
import tutorial.StepResolver;
import tutorial.TutorialStep;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends EdgeToEdgeActivity {

	/**
	 * Built in onCreate around the same account object, so any change to account, including
	 * copyFrom in popHistory, changes what resolve returns.
	 */
	private StepProvider pageFlow;
	private OnboardingState account;
	/**
	 * Copy of account taken just before the latest action in handleStepResult; recordStep pushes
	 * it onto history.
	 */
	private OnboardingState lastSnapshot;
	private Fragment currentFragment;
	/**
	 * The step last put on screen; showCurrentStep compares the resolved step with it to skip
	 * redundant fragment transactions.
	 */
	private TutorialStep currentStep;
	private ImageView stepBar;
	/**
	 * Set when the input method picker is requested and consumed on the next window focus gain.
	 */
	private boolean needsRefresh = false;
	private FrameLayout bodyFrame;
	private int bottomOffset = 0;
	private Intent enableServiceIntent; 
	private SkuInfo loginInfo;
	private PurchaseRecord pendingData;
	private String serial;
	private PurchaseDetails accountData;
	private String purchaseToken;
	// Account states restored by the back key on input steps.
	private List history;
	private Analytics.ScreenSource route;
	/**
	 * Chooses LegacyStepResolver in onCreate and lets the back key on LOGIN_GUIDE fall through to
	 * the default handling.
	 */
	public boolean activatedUser;
	private boolean wasPaused = false;
	public boolean loginContracted;
	/**
	 * True only when the login_contracted extra is set and the userName extra is non-empty. It
	 * picks the LOGIN analytics events over the SERIAL ones.
	 */
	public boolean contractedUser = false;
	private String userName;
	private String password;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Re-resolves the step from account. When it differs from currentStep or no fragment exists
	 * yet, updates the indicator, replaces the body fragment and scrolls to the top; called after
	 * each state change and from onResume.
	 */
	private void showCurrentStep() {
		if (bodyFrame.getVisibility() != View.VISIBLE) {
			bodyFrame.setVisibility(View.VISIBLE);
		}
		// Forces the first step to be shown while getFragments() is empty, even though onCreate already
		// set currentStep to that same step.
		final boolean firstTime = this.getSupportFragmentManager().getFragments().size() == 0;
		// Do nothing if not at a new step.
		if (pageFlow.resolve() == currentStep && !firstTime) {
			return;
		}
		currentStep = pageFlow.resolve();
		if (currentStep.hasNext()) {
			updateStepIndicator();
		}
		stepBar.invalidate();

		// Transition to the step.
		this.currentFragment = createFragment(currentStep);
		if(currentFragment != null) {
			this.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.tutorial_frame_body, currentFragment, currentStep.getKey())
				.commit();
		}
		// Posted so it runs after the asynchronously committed transaction, which was queued
		// earlier on the same main thread.
		bodyFrame.post(new Runnable() {
			@Override
			public void run() {
				bodyFrame.scrollTo(0, 0);
			}
		});
	}

	// Input steps keep the previous account state for the back key; other steps clear the history.
	private void recordStep(TutorialStep step) {
		if (step.requiresInput()) {
			history.add(lastSnapshot);
		} else {
			// Starting a new list means the back key on a later input step can only return to
			// states recorded after this non-input step.
			history = new ArrayList();
		}
	}

	/**
	 * Positive button of dialog 2: finishes the activity unless the current step's fragment is
	 * attached and skippable, in which case nothing happens. The cast requires each tagged step
	 * fragment to be a TutorialFragment.
	 */
	private class ConfirmExitListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentStep.getKey());
			if (fragment != null && fragment.isAdded()) {
				if(((TutorialFragment)fragment).isSkippable()) {
					// nop now.
				} else {
					finish();
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * Each step maps to a fresh fragment, and RE_INPUT_MAIL reuses the mail input fragment with
	 * true. Any step not listed falls back to the login guide, so the result is never null.
	 */
	private Fragment createFragment(TutorialStep step) {
		switch(step) {
			case LOGIN_GUIDE:
				return new TutorialLoginGuideFragment();
			case LOGIN:
				return new TutorialLoginFragment();
			case INPUT_MAIL:
				return new TutorialMailInputFragment(false);
			case RE_INPUT_MAIL:
				return new TutorialMailInputFragment(true);
			case CONFIRM_NUM:
				return new ConfirmNumberFragment();
			case CREATE:
				return new InputCustomerInfoFragment();
			case CREATE_CONFIRM:
				return new ConfirmCustomerInfoFragment();
			case CREATE_COMPLETE:
				return new CreateAccountCompleteFragment();
			case PROMOTE_PROFILE:
				return new TutorialCreateAccountFragment();
			case SHOW_SERIAL:
				return new TutorialSerialFragment();
			case NOTIFICATION:
				return new NotificationRequestFragment();
			case OPEN_LANGUAGE:
				return new TutorialOpenLanguageFragment();
			case CLOUD_SETTING:
				return new CloudSignInFragment();
			case MYPASSPORT_SETTING:
				return new PassportCounterFragment();
			default:
				return new TutorialLoginGuideFragment();
		}
	}

	/**
	 * Marks needsRefresh only when the picker was actually requested, so the focus handler checks
	 * the default input method after the picker closes.
	 */
	private void openImePicker() {
		InputMethodManager imm =
				(InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			imm.showInputMethodPicker();
			markNeedsRefresh();
		}
	}

	/**
	 * Defers openImePicker by 200 ms through handler.
	 */
	void scheduleImePicker() {
		final TutorialActivity activity = this;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.openImePicker();
			}
		}, 200);
	}

	/**
	 * Request code 1 is the one onRequestPermissionsResult handles. When the permission is already
	 * granted, flags are reset at once and no analytics event is sent.
	 */
	public void requestNotificationPermission() {
		if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
			this.account.resetFlags();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
		}
	}

	public void setLoginInfo(SkuInfo data) {
		this.loginInfo = data;
	}

	public void setPendingData(PurchaseRecord data) {
		this.pendingData = data;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setAccountData(PurchaseDetails details) {
		this.accountData = details;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	/**
	 * Picks the indicator image from the current step's title resource; titles not listed leave
	 * the previous image in place.
	 */
	public void updateStepIndicator(){
		int titleId = currentStep.getTitleResId();
		switch(titleId) {
			case R.string.tutorial_progress_serial_number:
				stepBar.setImageResource(R.drawable.stepindicator_serial_number);
				break;
			case R.string.tutorial_progress_just_account:
				stepBar.setImageResource(R.drawable.stepindicator_account);
				break;
			case R.string.tutorial_progress_cloud_setting:
				stepBar.setImageResource(R.drawable.stepindicator_cloud);
				break;
			case R.string.tutorial_progress_keyboard_setting:
				stepBar.setImageResource(R.drawable.stepindicator_keyboard);
				break;
			case R.string.tutorial_progress_mypassport_setting:
				stepBar.setImageResource(R.drawable.stepindicator_my_passport);
				break;
		}
	}

	public void markNeedsRefresh() {
		this.needsRefresh = true;
	}

	/**
	 * Restores the newest snapshot into the existing account object, so pageFlow resolves the
	 * earlier step, then drops it and redraws; an empty history does nothing.
	 */
	public void popHistory() {
		int position = history.size() - 1;
		if (position >= 0) {
			OnboardingState previous = (OnboardingState)history.get(position);
			this.account.copyFrom(previous);
			history.remove(position);
			showCurrentStep();
		}
	}

	// Applies the action to the account after keeping a snapshot of its previous state.
	void handleStepResult(Step action) {
		// If copy fails, lastSnapshot keeps its previous value (null before the first success) and
		// the action is still applied.
		try {
			lastSnapshot = account.copy();
		} catch (CloneNotSupportedException e) {
		}
		action.apply(account);
		// Uses the step resolved after the action, so the snapshot is kept only when the new step
		// takes input.
		recordStep(pageFlow.resolve());
		showCurrentStep();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate sets up the window.
		this.setTheme(R.style.Theme_ApplicationTutorial);
		super.onCreate(savedInstanceState);
		// Rebuilt from the bundle that onSaveInstanceState filled through saveTo.
		this.account = OnboardingState.fromBundle(this, savedInstanceState);

		getSharedPreferences(getString(R.string.prefname_eternal),Context.MODE_PRIVATE);

		userName = getIntent().getStringExtra("userName");
		password = getIntent().getStringExtra("password");
		setPurchaseToken(getIntent().getStringExtra("purchase_token"));
		loginContracted = getIntent().getBooleanExtra("login_contracted",false);
		
		// Example: login_contracted true with userName "a" gives contractedUser true; an empty or
		// missing userName leaves it false.
		if (this.loginContracted && userName != null && (userName.length() != 0)) {
			this.contractedUser = true;
		}
		
		route = Analytics.ScreenSource.fromSourceName(getIntent().getStringExtra("route"));

		// Must exist before any handleStepResult call or back key, both of which use it.
		this.history = new ArrayList();

		this.activatedUser = getIntent().getBooleanExtra("activated_user", false);

		this.setContentView(R.layout.tutorial_frame);
		this.stepBar = (ImageView) findViewById(R.id.tutorial_step_bar);

		if(activatedUser) {
			pageFlow = new LegacyStepResolver(this.account);
		} else {
			pageFlow = new StepResolver(this.account);
			if (!loginContracted) {
				account.setCloudLoggedIn(account.isCloudLoggedIn());
			}
		}
		
		this.bodyFrame = (FrameLayout) findViewById(R.id.tutorial_frame_body);
		this.currentStep = pageFlow.resolve();

		this.enableServiceIntent = new Intent(this.getApplicationContext(), EnableService.class);

		insetsHelper.install(this, null);

		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		if (b != null) {
			// Sends one of two events depending on whether the license is premium. onNewIntent
			// repeats this check for intents delivered to a running instance.
			String key = "open_login_guide";
			boolean isNoticeLoginGuide = b.getBoolean(key , false);
			if(isNoticeLoginGuide){
				if (LicenseManager.getInstance(getApplicationContext()).isPremium()) {
					Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.OPEN_NOTICE_LOGIN_GUIDE_HASACTIVATED));
				} else {
					Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.OPEN_NOTICE_LOGIN_GUIDE_NOACTIVATED));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the exit confirmation opened by the back key; No only dismisses it.
		if(id == 2) {
			new AlertDialogBuilder();
			return AlertDialogBuilder.newBuilder(this)
					.setMessage(R.string.tutorial_interruption_confirm)
					.setCancelable(true)
					.setPositiveButton(R.string.yes, new ConfirmExitListener())
					.setNegativeButton(R.string.no, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes back except on LOGIN_GUIDE for an activated user. Input steps go back one
		// snapshot (nothing when history is empty), and any other step asks to confirm leaving.
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			TutorialStep nowStep = pageFlow.resolve();
			// 戻るキーが退かれた際に戻れるページならば一つ前に戻るまたは終了ダイアログを開く。
			if ((nowStep.requiresInput())) {
				this.popHistory();
			} else if (nowStep == TutorialStep.LOGIN_GUIDE && activatedUser) {
				return super.onKeyDown(keyCode, event);
			} else {
				showDialog(2);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only route and the analytics event are updated. getIntent still returns the launching
		// intent, so the extras read in onCreate are not refreshed.
		route = Analytics.ScreenSource.fromSourceName(intent.getStringExtra("route"));

		Bundle b = intent.getExtras();
		if (b != null) {
			String key = "open_login_guide";
			boolean isNoticeLoginGuide = b.getBoolean(key , false);
			if(isNoticeLoginGuide){
				if (LicenseManager.getInstance(getApplicationContext()).isPremium()) {
					Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.OPEN_NOTICE_LOGIN_GUIDE_HASACTIVATED));
				} else {
					Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.OPEN_NOTICE_LOGIN_GUIDE_NOACTIVATED));
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Analytics.EventType eventType;
		switch (requestCode) {
		case 1:
			// A result array whose length is not one is skipped, so neither the flags nor
			// analytics change then.
			if (grantResults.length == 1) {
				// shouldShowRequestPermissionRationale is also false once the permission is
				// granted, so this preference is written on a grant as well as after a denial with
				// no rationale.
				if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
					SharedPreferences eternal = getSharedPreferences(getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = eternal.edit();
					editor.putBoolean(getString(R.string.pref_is_checked_not_ask_again), true);
					editor.apply();
				}
				account.resetFlags();

				// The first match wins: logged in, then creating an account, then login contract
				// (LOGIN when contractedUser, else SERIAL), then the new contract preference. For
				// example, a grant matching none of the first three with pref_new_contract true
				// gives TUTORIAL_DO_NOTIFY_RESUME_N.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (account.isLoggedIn()) {
						eventType = Analytics.EventType.TUTORIAL_DO_NOTIFY_NEW_LOGIN;
					} else if (account.isAccountCreating()) {
						eventType = Analytics.EventType.TUTORIAL_DO_NOTIFY_CREATED;
					} else if (isLoginContracted()) {
						if (isContractedUser()) {
							eventType = Analytics.EventType.TUTORIAL_DO_NOTIFY_LOGIN;
						} else {
							eventType = Analytics.EventType.TUTORIAL_DO_NOTIFY_SERIAL;
						}
					} else {
						if (isNewContract()) {
							eventType = Analytics.EventType.TUTORIAL_DO_NOTIFY_RESUME_N;
						} else {
							eventType = Analytics.EventType.TUTORIAL_DO_NOTIFY_RESUME_L;
						}
					}
				} else {
					if (account.isLoggedIn()) {
						eventType = Analytics.EventType.TUTORIAL_DONT_NOTIFY_NEW_LOGIN;
					} else if (account.isAccountCreating()) {
						eventType = Analytics.EventType.TUTORIAL_DONT_NOTIFY_CREATED;
					} else if (isLoginContracted()) {
						if (isContractedUser()) {
							eventType = Analytics.EventType.TUTORIAL_DONT_NOTIFY_LOGIN;
						} else {
							eventType = Analytics.EventType.TUTORIAL_DONT_NOTIFY_SERIAL;
						}
					} else {
						if (isNewContract()) {
							eventType = Analytics.EventType.TUTORIAL_DONT_NOTIFY_RESUME_N;
						} else {
							eventType = Analytics.EventType.TUTORIAL_DONT_NOTIFY_RESUME_L;
						}
					}
				}
				Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(eventType), this);
			}
			break;
		default:
			// Other request codes return without reaching super.
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Forces portrait when the smaller screen side is under 500 dp; 1080 x 2340 px at density 2.75
	 * is about 392 x 850 dp, so portrait is locked.
	 */
	@Override
	protected void onResume() {
		LogHelper.logDebugTagged(this, "onResume");
		super.onResume();
		if (wasPaused) {
			wasPaused = false;
		}
		Resources resources = getResources();
		float densityPixels = resources.getDisplayMetrics().density;
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float heightDp = metrics.heightPixels / densityPixels;
		float widthDp = metrics.widthPixels / densityPixels;
		int screenHeightDp = (int) heightDp;
		int screenWidthDp = (int) widthDp;
		if (Math.min(screenHeightDp, screenWidthDp) < 500) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		int progressHeight = resources.getDimensionPixelSize(R.dimen.tutorial_progress_height);
		int myHeight = (int) (290.0f * metrics.density);
		int defaultSummaryHeight = resources.getDimensionPixelSize(R.dimen.tutorial_summary_height);
		int summaryHeight = defaultSummaryHeight;
		if (myHeight < defaultSummaryHeight) {
			summaryHeight = (int) (metrics.heightPixels * 0.45d);
		}
		// Example at height 2340 px, density 2.75, progress 150 px and default summary 900 px: 290
		// dp is 797 px, below 900, so summary becomes 1053 px and the offset is 2340 - 150 - 1053
		// = 1137 px.
		this.bottomOffset = (metrics.heightPixels - progressHeight) - summaryHeight;

		showCurrentStep();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with OnboardingState.fromBundle in onCreate.
		account.saveTo(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sets the indicator before onResume runs showCurrentStep; a step without a next one keeps
		// the previous image.
		if (currentStep.hasNext()) {
			updateStepIndicator();
		}
	}

	/**
	 * Marks the contract as new with a synchronous commit, which makes isNewContract true and
	 * later events RESUME_N. It then logs a contract event only for promoted, logged-in or
	 * account-creating states; any other state returns after the write.
	 */
	public void onSetupComplete() {
		this.showCurrentStep();
		SharedPreferences preferences = getSharedPreferences(getString(R.string.prefname_eternal), MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(this.getString(R.string.pref_new_contract), true);
		editor.commit();

		if (account != null) {
			Analytics.EventType eventType;
			Analytics.ContractType contractType = Analytics.ContractType.GOOGLE;
			if (account.isProfilePromoted()) {
				eventType = Analytics.EventType.TUTORIAL_PASSPORT_ACTIVATED_PROMOTED;
			} else if (account.isLoggedIn()) {
				eventType = Analytics.EventType.TUTORIAL_PASSPORT_ACTIVATED_NEW_LOGIN;
			} else if (account.isAccountCreating()){
				eventType = Analytics.EventType.TUTORIAL_PASSPORT_ACTIVATED_CREATED;
			} else {
				return;
			}
			Analytics.getInstance().logContract(new EventHolder(eventType), contractType, this, this.getRoute());

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Makes one immediate check plus one retry after 100 ms, and the flag is cleared either
		// way. If the input method is still not default after the retry, nothing happens until
		// markNeedsRefresh is called again.
		if (hasFocus && this.needsRefresh) {
			if (!refreshIfReady()) {
				// Try again in a bit.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshIfReady();
					}
				}, 100);
			}
			this.needsRefresh = false;
		}
	}

	/**
	 * Returns SystemUtils.isDefaultInputMethod. Only when it is true and pageFlow exists does it
	 * redraw the step and mark the passport activated.
	 */
	private boolean refreshIfReady() {
		boolean isDefaultIme = SystemUtils.isDefaultInputMethod(this.getApplicationContext());
		if(isDefaultIme && this.pageFlow != null) {
			this.showCurrentStep();
			LicenseManager.getInstance(this).markPassportActivated();
		}
		return isDefaultIme;
	}

	public SkuInfo getLoginInfo() {
		return loginInfo;
	}

	public PurchaseRecord getPendingData() {
		return pendingData;
	}

	public String getSerial() {
		return serial;
	}

	/**
	 * A non-null loginInfo takes precedence: its code is returned instead of the password from the
	 * launch intent or the login result.
	 */
	public String getPassword() {
		if(getLoginInfo() != null) {
			return getLoginInfo().getCode();
		}
		
		return password;
	}

	public PurchaseDetails getAccountData() {
		return accountData;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// Request code 0: on RESULT_OK the step is redrawn first, then userName and password are
		// replaced from the result extras when present.
		case 0:
			if (resultCode == RESULT_OK) {
				account.setCloudLoggedIn(account.isCloudLoggedIn());
				showCurrentStep();
				if (data != null) {
					userName = data.getStringExtra("userName");
					password = data.getStringExtra("password");
				}
			}
			break;
		}
	}
	
	public Analytics.ScreenSource getRoute() {
		return this.route;
	}

	public OnboardingState getAccount(){
		return account;
	}

	/**
	 * As in getPassword, loginInfo's value wins over the stored userName.
	 */
	public String getUserName() {
		if(getLoginInfo() != null) {
			return getLoginInfo().getValue();
		}
		return userName;
	}

	public boolean isLoginContracted() {
		return loginContracted;
	}

	/**
	 * Reads the flag written by onSetupComplete; false when it was never written.
	 */
	public boolean isNewContract(){
		return getSharedPreferences(getString(R.string.prefname_eternal), MODE_PRIVATE)
				.getBoolean(this.getString(R.string.pref_new_contract), false);
	}

	public boolean isContractedUser(){
		return contractedUser;
	}
	
	/**
	 * Sends one finish event, chosen like the permission events but with profile promotion checked
	 * first. It commits the finish flag synchronously so it is stored before StartPageActivity
	 * starts, then closes the tutorial.
	 */
	public void finishTutorial() {
		if (account != null) {
			Analytics.EventType eventType;
			if (account.isProfilePromoted()) {
				eventType = Analytics.EventType.TUTORIAL_FINISH_PROMOTED;
			} else if (account.isLoggedIn()) {
				eventType = Analytics.EventType.TUTORIAL_FINISH_NEW_LOGIN;
			} else if (account.isAccountCreating()) {
				eventType = Analytics.EventType.TUTORIAL_FINISH_CREATED;
			} else if (this.isLoginContracted()){
				if (this.isContractedUser()) {
					eventType = Analytics.EventType.TUTORIAL_FINISH_LOGIN;
				} else {
					eventType = Analytics.EventType.TUTORIAL_FINISH_SERIAL;
				}
			} else {
				if(this.isNewContract()) {
					eventType = Analytics.EventType.TUTORIAL_FINISH_RESUME_N;
				} else {
					eventType = Analytics.EventType.TUTORIAL_FINISH_RESUME_L;
				}
			}
			Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(eventType), this);
		}

		SharedPreferences eternal = getSharedPreferences(getString(R.string.prefname_eternal), MODE_PRIVATE);
		SharedPreferences.Editor editor = eternal.edit();
		editor.putBoolean(getString(R.string.pref_finish_mypassport_setting_in_tutoirlal), true);
		editor.commit();
			
		final Intent mypassportIntent = new Intent(this, StartPageActivity.class);
		
		startActivity(mypassportIntent);

		this.finish();
	}
}
