/*
 * Shows how to enable the input method and what state the license is in, and reacts to store
 * purchases found while the screen is open. On create it dismisses the notification that launched
 * it, opens a BillingManager connection, builds the views and may launch the install-location
 * notice and reschedule purchase checks. Purchase history arrives through onComplete and is moved
 * onto the handler's thread. There its first token is validated and, if needed, acknowledged by
 * background tasks that report back through the handler by message code. A successful result sets
 * activated and offers the tutorial, and updateLicenseInfo redraws the license text from
 * LicenseManager on create, on resume and after dialogs or a sync.
 */
package com.taltero.mobile.core.startpage;

import analytics2.Analytics;
import app.purchase.AcknowledgePurchaseTask;
import app.purchase.ApiClient;
import app.purchase.BillingApi;
import app.purchase.BillingManager;
import app.purchase.CarrierResolver;
import app.purchase.PurchaseCallback;
import app.purchase.ValidateTokenTask;
import app.schedule.PurchaseCheckScheduler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.cloud.AtokCloudSettingActivity;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.lma.LmaSyncTask;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;

import java.util.List;

public final class EnableGuideActivity extends ThemedActivity implements PurchaseCallback {
    /**
     * Set only by a successful validation or acknowledgement result. Once it is true,
     * updateLicenseInfo may reveal the account-login section while the license still fails
     * checkValidity.
     */
    private boolean              activated        = false;
    /**
     * Created in onCreate with this activity as its PurchaseCallback and closed in onDestroy;
     * onComplete uses it to query purchase history.
     */
    private BillingManager       licenseChecker;

    /**
     * Built on the thread that constructs the activity, so task replies and posted runnables run
     * on that thread, where views and dialogs can be touched. msg.what picks the reply kind, arg1
     * carries the response code and obj the typed payload.
     */
    private final Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // The validate task is created with code 0, so its reply lands here and may start
                // the acknowledge task, whose code-1 reply goes to onCheckLicenseResult.
                case MSG_VALIDATE_PURCHASE_TOKEN_RESULT:
                    onLicenseInfoResult(msg.arg1, (BillingApi.PurchaseInfo) msg.obj);
                    break;
                case MSG_ACKNOWLEDGE_PURCHASE_RESULT:
                    onCheckLicenseResult(msg.arg1, (BillingApi.SubscriptionStatus) msg.obj);
                    break;

                // Carries no payload; it only re-reads LicenseManager state and reports it.
                case MSG_REFRESH_CONTRACT_INFO:
                    refreshContractInfo();
                    break;
            }
        }
    };

    /**
     * Token of the first purchase seen by handlePurchases. It stays null until then, and it is
     * what the acknowledge task and the tutorial intent receive.
     */
    private String purchaseToken;
    /**
     * Builds the intent that opens this screen from outside an activity, hence
     * FLAG_ACTIVITY_NEW_TASK. When SystemUtils.isHighContrastAllowed() is true the whole task is
     * cleared; otherwise only activities above an existing copy are removed. A notificationId of 0
     * adds no extra, and cancelNotification reads a missing extra as 0, so 0 means there is
     * nothing to cancel.
     */
    public static Intent createStartIntent(Context context, int notificationId) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Intent intent = new Intent(context, EnableGuideActivity.class);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        if (SystemUtils.isHighContrastAllowed()) {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
        } else {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;
        }
        intent.addFlags(flags);
        if (notificationId != 0) {
            intent.putExtra("notificationIdKey", notificationId);
        }
        return intent;
    }

    /**
     * Inflates the layout, wires every button and fills the license text once; onResume fills it
     * again each time the screen returns.
     */
    private void initViews() {
        setContentView(R.layout.enable_guide);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        Button b1 = (Button) findViewById(R.id.startAnotherLicenseActivation);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAnotherLicenseActivation();
            }
        });

        Button b2 = (Button) findViewById(R.id.startSynchronize);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSynchronize();
            }
        });
        Button b3 = (Button) findViewById(R.id.openLanguageKeyboard);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtils.openImeSettings(EnableGuideActivity.this);
            }
        });
        Button b4 = (Button) findViewById(R.id.startLoginJustAccount);
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTutorial();
            }
        });
        // Both guide lines are format strings that take the IME's display name as their only
        // argument.
        String ime_name;
        final Resources res = getResources();
        updateLicenseInfo(res);

        TextView v = (TextView) findViewById(R.id.enableGuideProc1_2);
        ime_name = res.getString(R.string.ime_name);
        v.setText(String.format(res.getString(R.string.enable_guide_proc1_2), ime_name));
        v = (TextView) findViewById(R.id.enableGuideSelectAtok);
        v.setText(String.format(res.getString(R.string.enable_guide_select), ime_name));

        Button button = (Button) findViewById(R.id.showInputMethodPicker);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSystemService may return null, so the picker is shown only when the service
                // is available.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showInputMethodPicker();
                }
            }
        });
        button = (Button) findViewById(R.id.openCloudService);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EnableGuideActivity.this, AtokCloudSettingActivity.class);
                startActivity(intent);
            }
        });
        button = (Button) findViewById(R.id.showOnlineManual);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the online manual in a browser as a separate task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ime-vendor.example/jp/links/atok/android_pro/manual.html#03hint"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // Keeps the keyboard hidden when the screen first appears; onResume tightens this to
        // always hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    /**
     * Cancels the notification whose id came in through createStartIntent. Bundle.getInt yields 0
     * for an absent key, so an intent without the extra cancels nothing.
     */
    private void cancelNotification() {
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().getInt("notificationIdKey") != 0) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(getIntent().getExtras().getInt("notificationIdKey"));

        }
    }

    /**
     * These are the what codes handed to the background tasks and matched in the handler switch,
     * so each must stay distinct.
     */
    private static final int MSG_ACKNOWLEDGE_PURCHASE_RESULT = 1;
    private static final int MSG_VALIDATE_PURCHASE_TOKEN_RESULT = 0;
    private static final int MSG_REFRESH_CONTRACT_INFO = 2;

    /**
     * Only the first purchase is examined, and an empty list is ignored. Its token is stored even
     * when the license is already valid, so openTutorial can forward it. Server validation runs
     * only when checkValidity(false) fails, with the carrier product id and the token as task
     * arguments.
     */
    private void handlePurchases(final List<Purchase> purchases) {
        if (purchases.size() == 0) {
            return;
        }
        Purchase purchase = purchases.get(0);
        if (purchase != null) {
            String token = purchase.getPurchaseToken();
            purchaseToken = token;
            Context appContext = getApplicationContext();
            LicenseManager lm = LicenseManager.getInstance(appContext);
            if (lm.checkValidity(false)) {
                /* already activated */
            } else {
                ApiClient apiClient = ApiClient.getInstance();
                String productId = CarrierResolver.getProductId();
                ValidateTokenTask validateTokenTask = new ValidateTokenTask(this, handler, apiClient, MSG_VALIDATE_PURCHASE_TOKEN_RESULT);
                validateTokenTask.execute(productId, token);
            }
        }
    }
    /**
     * Posting to the handler runs handlePurchases on the handler's thread, whatever thread
     * delivered the billing result. The BillingResult itself is not consulted.
     */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        handler.post(() -> {
            handlePurchases(purchases);
        });
    }

    /**
     * Reports a contract refresh. When LicenseManager's stored errorCode equals the single value
     * checked here, it shows a could-not-connect dialog and logs an analytics error. Any other
     * value shows an updated message. The license text is redrawn in both cases.
     */
    private void refreshContractInfo() {
        Context appContext = getApplicationContext();
        LicenseManager lm = LicenseManager.getInstance(appContext);
        long lastErrorCode = lm.errorCode;
        if (lastErrorCode == 2147766273L) {
            showMessageDialog("契約情報の更新", "サーバーに接続できませんでした。");
            Analytics.getInstance().logError(Analytics.EventType.ERROR_CHECK_LICENSE, "サーバーに接続できませんでした。", null);
        } else {
            showMessageDialog("契約情報の更新", "契約情報を更新しました。");
        }
        updateLicenseInfo(getResources());

    }
    /**
     * Response code 0 from the acknowledge task counts as success; any other code is dropped with
     * no feedback.
     */
    private void onCheckLicenseResult(int responseCode, BillingApi.SubscriptionStatus response) {
        if (responseCode == 0) {
            activated = true;
            showValidTokenDialog();
        }
    }

    /**
     * Handles the validation reply, acting only on code 0. An expired or related purchase ends
     * handling silently. An acknowledged one activates at once and offers the tutorial. Any other
     * purchase sends the stored token to the acknowledge task, whose reply returns as
     * MSG_ACKNOWLEDGE_PURCHASE_RESULT.
     */
    private void onLicenseInfoResult(int responseCode, BillingApi.PurchaseInfo response) {
        if (responseCode == 0) {
            boolean isViewAvailable = response.isAcknowledged();
            boolean isPurchasePending = response.isExpired();
            boolean isLicenseVerified = response.isRelated();
            if (isPurchasePending || isLicenseVerified) {
                return;
            }
            if (isViewAvailable) {
                activated = true;
                showValidTokenDialog();
            } else {
                ApiClient apiClient = ApiClient.getInstance();
                String productId = CarrierResolver.getProductId();
                AcknowledgePurchaseTask acknowledgePurchaseTask = new AcknowledgePurchaseTask(this, handler, apiClient, MSG_ACKNOWLEDGE_PURCHASE_RESULT, false);
                acknowledgePurchaseTask.execute(productId, purchaseToken);
            }
        }
    }

    /**
     * Hands off to the tutorial as an activated user, passing the stored token (null if no
     * purchase was seen) and any route extra this screen was started with, then closes this
     * screen.
     */
    private void openTutorial() {
        Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
        intent.putExtra("activated_user", true);
        intent.putExtra("purchase_token", purchaseToken);
        intent.putExtra("route", getIntent().getStringExtra("route"));
        startActivity(intent);
        finish();
    }
    /**
     * Each call to this PurchaseCallback hook queries purchase history afresh, and the results go
     * through onPurchasesUpdated.
     */
    @Override
    public void onComplete() {
        licenseChecker.queryPurchaseHistory((result, purchases) -> {
            onPurchasesUpdated(result, purchases);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done before any other setup, so the notification that opened this screen is cleared
        // first.
        cancelNotification();
        licenseChecker = new BillingManager(getApplicationContext(), this);
        // The connection is opened before the views are built; purchase results reach this
        // activity later through onComplete and the handler.
        licenseChecker.startConnection(handler);
        initViews();
        // The boolean result is ignored; the call only launches the install-location notice when
        // it applies.
        NotifyInstalledLocationDialog.shouldNotifyInstalledLocation(this);
        if (!PurchaseCheckScheduler.hasPendingPurchaseCheckJob(getApplicationContext())) {
            PurchaseCheckScheduler.rescheduleAll(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate did not get as far as creating it.
        if (licenseChecker != null) {
            licenseChecker.endConnection();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Resources res = getResources();
        // Redraws on every resume, so changes made while another screen was on top are shown.
        updateLicenseInfo(res);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * A plain notice whose single OK button only dismisses it; refreshContractInfo uses it for
     * results.
     */
    public void showMessageDialog(String title, String msg) {
        AlertDialogBuilder.newBuilder(this)
                .setTitle(title)
                .setIcon(R.drawable.icon_atok)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Offers to go on to the tutorial once a valid purchase has been found. Yes opens the tutorial
     * and closes this screen. No keeps the screen and redraws the license text, which may now show
     * the login section because activated is already true.
     */
    public void showValidTokenDialog() {
        AlertDialogBuilder.newBuilder(this)
                .setTitle(getString(R.string.dialog_title))
                .setIcon(R.drawable.icon_atok)
                .setMessage(getString(R.string.enable_guide_find_valid_token))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openTutorial();
                        finish();
                    }})
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        final Resources res = getResources();
                        updateLicenseInfo(res);
                    }
                })
                .show();
    }

    public void startAnotherLicenseActivation() {
        LicenseManager.startActivateLicense(this);
    }

    /**
     * Starts a background license sync with the shared LicenseManager. The task is given the
     * handler, which is where MSG_REFRESH_CONTRACT_INFO is handled.
     */
    public void startSynchronize() {

        Context appContext = getApplicationContext();
        LicenseManager lm = LicenseManager.getInstance(appContext);

        new LmaSyncTask(this, handler, lm).execute(new Void[0]);
    }


    /**
     * Builds the license summary. Serial, product name and key each follow their label and are
     * left blank when null; a status line chosen by the branches below comes next. The final
     * newline and setText run whichever branch is taken.
     */
    void updateLicenseInfo(final Resources res) {
        Context appContext = getApplicationContext();
        LicenseManager licenseManager = LicenseManager.getInstance(appContext);
        StringBuilder strBuilder = new StringBuilder();
        String serial = licenseManager.getSerialNo(true);
        strBuilder.append(res.getString(R.string.enable_guide_desc01));
        if (serial != null)
            strBuilder.append(serial);
        strBuilder.append("\n");
        strBuilder.append(res.getString(R.string.enable_guide_desc02));
        final String prodName = licenseManager.getProductName();
        if (prodName != null)
            strBuilder.append(prodName);
        strBuilder.append("\n");
        strBuilder.append(res.getString(R.string.enable_guide_desc03));
        final String licKey = licenseManager.getLicenseKey();
        if (licKey != null)
            strBuilder.append(licKey);
        strBuilder.append("\n");
        LinearLayout loginJustAccount = (LinearLayout)findViewById(R.id.contentLoginJustAccount);
        strBuilder.append(res.getString(R.string.enable_guide_desc04));
        // True for any serial that LicenseManager does not report as unknown; it selects the
        // yearly wording in several branches.
        boolean isPassport = !LicenseManager.isUnknownSerial(serial);
        // This code picks the branch. Values other than -1, 0, 1 and 2 leave the status line empty
        // unless the first condition holds.
        long errorCode = licenseManager.getLicenseStatusCode();
        long current = System.currentTimeMillis();

        // Shows valid only with a known serial, client status 0, and isWithinValidity and
        // isPremiumUser giving different answers. This test comes before the status code, so when
        // it passes the code is never looked at.
        if (isPassport && licenseManager.getClientStatus() == 0 && licenseManager.isWithinValidity(current, true) != licenseManager.isPremiumUser(false)) {
            strBuilder.append("有効");
        } else if (errorCode == -1L) {
            LinearLayout control = (LinearLayout)findViewById(R.id.contentSynchronize);
            control.setVisibility(View.GONE);
        } else if (errorCode == 0x01L) {
            // Client status -1 shows the license as disabled, followed by the non-yearly or yearly
            // explanation depending on the serial.
            if (licenseManager.getClientStatus() == -1) {
                strBuilder.append(res.getString(R.string.lma_status_disabled));
                strBuilder.append("\n\n");
                if (!isPassport) {
                    strBuilder.append(res.getString(R.string.lma_error_invalid_license_content));
                } else {
                    strBuilder.append(res.getString(R.string.lma_error_invalid_license_content_yearly));
                }
                licenseManager.getLicenseSummary();
            } else {
                // License type picks the message: 0 disabled, 2 cancelled, 6 not premium while the
                // trial has not expired, and anything else goes to the general path. For example,
                // type 6 with an expired trial falls through to that last branch.
                long typeCode = licenseManager.getLicenseType();
                if (typeCode == 0) {
                    strBuilder.append(res.getString(R.string.lma_status_disabled));
                    strBuilder.append("\n\n");
                    String detailedMsg = licenseManager.getLicenseSummary();
                    // For a disabled license the summary only decides whether a detail line
                    // appears; with a non-passport serial its text is replaced by the billing
                    // detail string.
                    if (detailedMsg != null) {
                        if (!isPassport) {
                            detailedMsg = res.getString(R.string.lma_error_billing_content_detail);
                        }
                        strBuilder.append(detailedMsg);
                        strBuilder.append("\n");
                    }
                } else if (typeCode == 2) {
                    if (isPassport) {
                        strBuilder.append(res.getString(R.string.lma_status_yearly_canceled));
                        strBuilder.append("\n\n");
                        strBuilder.append(res.getString(R.string.lma_error_license_cancelled_detail_yearly));
                    } else {
                        if (LicenseManager.isBundleSerial(serial)) {
                            strBuilder.append(licenseManager.getStatusText());
                            strBuilder.append("\n\n");
                            strBuilder.append(res.getString(R.string.lma_error_license_cancelled_detail_subscription));
                        } else {
                            strBuilder.append(licenseManager.getStatusText());
                            strBuilder.append("\n\n");
                            strBuilder.append(res.getString(R.string.lma_error_license_cancelled_detail));
                        }
                    }
                } else if (typeCode == 6 && !licenseManager.isTrialExpired()) {
                    strBuilder.append(licenseManager.getStatusText());
                    strBuilder.append("\n\n");
                    strBuilder.append(res.getString(R.string.lma_error_license_not_premium_detail));
                } else {
                    // A non-passport serial with a non-empty key id gets a cancelled suffix and an
                    // expiry warning, which differs for bundle or special serials. Otherwise the
                    // status text follows, then the summary when one exists.
                    String keyId = licenseManager.getLicenseKeyId();
                    if (!isPassport && keyId != null && keyId.length() > 0) {
                        strBuilder.append(licenseManager.getStatusText() + "(解約)");
                        strBuilder.append("\n\n");
                        if (LicenseManager.isBundleSerial(serial) || LicenseManager.isSpecialSerial(serial)) {
                            strBuilder.append(res.getString(R.string.lma_warn_subscription_serial_expiring));
                        } else {
                            strBuilder.append(res.getString(R.string.lma_warn_serial_expiring));
                        }
                    } else {
                        strBuilder.append(licenseManager.getStatusText());
                        String detailedMsg = licenseManager.getLicenseSummary();
                        if (detailedMsg != null) {
                            strBuilder.append("\n\n");
                            // Type 4 with a non-passport serial shows the billing warning instead
                            // of the summary; for example, type 4 with a passport serial and a
                            // non-null summary prints the summary itself.
                            if (!isPassport && typeCode == 4) {
                                strBuilder.append(res.getString(R.string.lma_warn_billing_content_detail));
                            } else {
                                strBuilder.append(detailedMsg);
                            }
                        }
                    }
                }
            }
        } else if (errorCode == 0x02L) {
            if (isPassport) {
                strBuilder.append(res.getString(R.string.lma_status_yearly_canceled));
                strBuilder.append("\n\n");
                strBuilder.append(res.getString(R.string.lma_error_license_cancelled_detail_yearly));
            } else {
                if (LicenseManager.isBundleSerial(serial)) {
                    strBuilder.append(licenseManager.getStatusText());
                    strBuilder.append("\n\n");
                    strBuilder.append(res.getString(R.string.lma_error_license_cancelled_detail_subscription));
                } else {
                    strBuilder.append(licenseManager.getStatusText());
                    strBuilder.append("\n\n");
                    strBuilder.append(res.getString(R.string.lma_error_license_cancelled_detail));
                }
            }
        } else if (errorCode == 0x0L) {
            strBuilder.append(licenseManager.getStatusText());
            strBuilder.append("\n");
            String detailedMsg = licenseManager.getLicenseSummary();
            if (detailedMsg != null) {
                strBuilder.append("\n");
                strBuilder.append(detailedMsg);
            }
        }
        strBuilder.append("\n");
        TextView statusInfo = (TextView) findViewById(R.id.licenseInfo);
        statusInfo.setText(strBuilder.toString());
        // This is the only place the login section's visibility changes, and it is only made
        // visible. It appears when the license fails checkValidity(false) but a purchase result
        // has already set activated.
        if (!licenseManager.checkValidity(false) && activated) {
            loginJustAccount.setVisibility(View.VISIBLE);
        }
    }
}
