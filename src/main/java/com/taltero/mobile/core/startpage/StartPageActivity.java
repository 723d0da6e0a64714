/*
 * Runs the home menu. On creation it clears the notification that launched it and hands purchase
 * deep links to the new-contract tutorial. It then builds the menu buttons and the license-status
 * text. Premium users who finished setup stay here, with guidance checks and a billing connection;
 * everyone else is sent to the tutorial. When billing connects, onComplete queries purchase
 * history; the first purchase token is validated in the background and results return through the
 * shared handler to license handling or an activation prompt. Each resume refreshes the license
 * text and may fetch genre data, which can end in the merge dialog.
 */
package com.taltero.mobile.core.startpage;

import app.purchase.AcknowledgePurchaseTask;
import app.purchase.ApiClient;
import app.purchase.BillingApi;
import app.purchase.BillingManager;
import app.purchase.CarrierResolver;
import app.purchase.PurchaseCallback;
import app.purchase.ValidateTokenTask;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import analytics2.Analytics;
import analytics2.EventHolder;
import app.net.ApiResult;
import app.prefs.PrefReader;
import app.schedule.PurchaseCheckScheduler;
import config.dictionary.ComponentClasses;
import dialogs.AlertDialogBuilder;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.taltero.mobile.core.apptheme.ThemedNoActionBarActivity;
import com.taltero.mobile.core.dictionary.DictionaryUtility;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.mivitia.GenreManager;
import com.taltero.mobile.core.mivitia.GenreUpdateTask;
import com.taltero.mobile.core.mivitia.MiviTiaGuidanceDialogActivity;
import com.taltero.mobile.core.mivitia.MiviTiaSettingsActivity;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.ReviewPrompter;
import com.taltero.mobile.core.theme.ThemeSelectionActivity;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.taltero.mobile.core.tutorial.TutorialNewContractActivity;
import com.taltero.mobile.core.tutorial.TutorialTopActivity;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;
import java.util.Set;

/**
 * エントリーポイントのアクティビティの実装クラス。
 * メインメニューとなる。
 */
public final class StartPageActivity extends ThemedNoActionBarActivity implements PurchaseCallback {

    private TextView releaseNoteView;
    private androidx.appcompat.app.AlertDialog mainDialog;

    /**
     * Null until the premium branch of onCreate or queryPurchases creates it, so onDestroy and
     * queryPurchases both test for null first.
     */
    private BillingManager billingHelper;
    /**
     * Categories of the latest launching intent, set in onCreate's premium branch and in
     * onNewIntent; launchIfLauncherIntent reads it to decide on a review request.
     */
    private Set launchCategories = null;

    /**
     * Shared by the enable-guide button and the license button; forwards the "route" extra of this
     * activity's own intent to the guide screen.
     */
    private class EnableGuideClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent eguide = new Intent(StartPageActivity.this, EnableGuideActivity.class);
            eguide.putExtra("route", StartPageActivity.this.getIntent().getStringExtra("route"));
            StartPageActivity.this.startActivity(eguide);
        }
    }

    /**
     * Must run before super.onCreate so the home theme is in place before any view is created.
     */
    private void applyTheme() {
        setTheme(R.style.Theme_ApplicationHome);
    }

    /**
     * Holds the dialog most recently shown by showProgressDialog; the genre task in loadGenreData
     * reaches it through getProgressDialog to dismiss it.
     */
    private androidx.appcompat.app.AlertDialog progressDialog;

    private void showProgressDialog(String message) {
        View dialogView = View.inflate(this, R.layout.progress_dialog_view, null);
        ((TextView) dialogView.findViewById(R.id.message_processing)).setText(message);
        // Not cancelable, so the user cannot close it while the genre update is still running.
        this.progressDialog = AlertDialogBuilder.newBuilder(this).setView(dialogView).setCancelable(false).create();
        this.progressDialog.show();
    }

    /**
     * ライセンス表示のボタンのスタイルを決定する。
     *
     * @param criteria 情報を有効とするかどうか
     */
    private void styleLicenseButton(Button btn, boolean criteria) {
        // true gives the normal background with the valid icon; false gives the red background
        // with the invalid icon.
        if (criteria) {
            btn.setBackgroundResource(R.drawable.home_normal_button);
            btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_ic_validty, 0, 0, 0);
        } else {
            btn.setBackgroundResource(R.drawable.home_red_button);
            btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_ic_invalid, 0, 0, 0);
        }

        // Padding is set after the background because setting a background resource can replace a
        // view's padding with the drawable's own; only left and bottom are given.
        btn.setPadding(
            getResources().getDimensionPixelSize(R.dimen.license_info_button_padding_left),
            0,
            0,
            getResources().getDimensionPixelSize(R.dimen.license_info_button_padding_bottom)
        );
    }

    /**
     * Built with the no-argument constructor during activity construction, so it is bound to the
     * main looper. arg1 carries the result code and obj the payload: what 0 carries PurchaseInfo
     * to license handling, what 1 carries SubscriptionStatus to the activation prompt, and other
     * values are ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    final int code = msg.arg1;
                    BillingApi.PurchaseInfo purchaseInfo = (BillingApi.PurchaseInfo) msg.obj;
                    StartPageActivity.dispatchLicenseResult(StartPageActivity.this, code, purchaseInfo);
                    break;
                case 1:
                    final int activationCode = msg.arg1;
                    BillingApi.SubscriptionStatus subStatus = (BillingApi.SubscriptionStatus) msg.obj;
                    StartPageActivity.dispatchActivationResult(StartPageActivity.this, activationCode, subStatus);
                    break;
            }
        }
    };

    private androidx.appcompat.app.AlertDialog inputModeDialog;

    /**
     * Returns at once when the manager reports no update check is due. Otherwise it shows a
     * progress dialog and runs GenreUpdateTask on a pool with the stored version, genres and
     * selected ids.
     */
    private void loadGenreData() {
        GenreManager manager = GenreManager.getInstance(this);
        if (!manager.shouldCheckUpdate(false)) {
            return;
        }

        showProgressDialog(getString(R.string.mivitia_load_genre_data));
        new GenreUpdateTask(this, manager.getVersion(), manager.getGenres(), manager.getSelectedIds(), true) {
            @Override
            protected void onPostExecute(ApiResult result) {
                super.onPostExecute(result);
                ApiResult<Integer, GenreManager.GenreListResult> res = result;
                // Dismissed before the status check, so the dialog closes for every result,
                // failures included.
                StartPageActivity.getProgressDialog(StartPageActivity.this).dismiss();
                // Only status 1 or 2 stores the returned genre list and may offer a merge; any
                // other status leaves the stored genres unchanged.
                if (res.status == 2 || res.status == 1) {
                    manager.setGenres(res.value.genres);
                    if (manager.shouldRecommend(StartPageActivity.this)) {
                        StartPageActivity.dispatchShowMergeDialog(StartPageActivity.this);
                    }
                }
            }
        }.executeOnPool();
    }

    /**
     * アクティビティを起動するためのIntentを作成する。
     *
     * @param context            Context
     * @param notificationIdToRemove 起動時に削除する通知のID。
     *                             0以外の場合は{@link Intent#putExtra(String, int)}で追加データとして格納する。
     * @return Intent
     */
    public static Intent createIntent(Context context, int notificationIdToRemove) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        Intent intent = new Intent(context, StartPageActivity.class);

        // NEW_TASK with CLEAR_TASK starts the menu in a fresh task with any earlier activities in
        // it removed, which also allows a start from a non-activity context such as a
        // notification.
        final int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.addFlags(flags);

        // Zero means "no notification"; cancelNotification reads this key, and a missing int extra
        // also reads as 0, so 0 cannot serve as a real id.
        if (notificationIdToRemove != 0) {
            intent.putExtra("notificationIdKey", notificationIdToRemove);
        }
        return intent;
    }

    private void setupEnableGuideButton() {
        // 有効化ボタン
        final Button eguideBtn = (Button)findViewById(R.id.openEnableGuide);
        eguideBtn.setOnClickListener(new EnableGuideClickListener());
    }

    /**
     * Builds "label<b>status</b>" as HTML and styles the button to match the LicenseManager state.
     * It runs in onCreate and again on every resume so the status stays current after returning
     * from other screens.
     */
    private void updateLicenseInfo() {
        // ライセンス状態を表示するボタン
        final Button licBtn = (Button)findViewById(R.id.open_license_info);

        StringBuilder builder = new StringBuilder();
        String beginString = "<b>";
        String endString = "</b>";
        String license = getString(R.string.license_state);
        builder.append(license + beginString);

        boolean licensed = false;
        LicenseManager lma = LicenseManager.getInstance(getApplicationContext());
        // A refreshed serial that is not the unknown marker counts as licensed.
        String serial = lma.getSerialNo(true /* refresh */);
        if (!LicenseManager.isUnknownSerial(serial)) {
            licensed = true;
        }

        long licStatus = lma.getLicenseStatusCode();
        // 現在時刻
        long now = System.currentTimeMillis();

        // Shows the fixed valid text with the normal style only when licensed, the client status
        // is 0, and the validity and premium checks give different results.
        if (licensed && lma.getClientStatus() == 0 && lma.isWithinValidity(now, true) != lma.isPremiumUser(false)) {
            builder.append("有効");
            styleLicenseButton(licBtn, true);
        } else if (licStatus == 1) {
            if (lma.getClientStatus() == -1) {
                builder.append(getString(R.string.lma_status_disabled));
                styleLicenseButton(licBtn, false);
            } else {
                long licType = lma.getLicenseType();
                if (licType == 0) {
                    builder.append(getString(R.string.lma_status_disabled));
                    styleLicenseButton(licBtn, false);
                } else if (licType == 6) {
                    builder.append(lma.getStatusText());
                    styleLicenseButton(licBtn, false);
                } else if (licType == 2) {
                    // Type 2 shows the yearly-canceled text only when a serial is present; without
                    // one it falls back to the manager's status text.
                    if (licensed) {
                        builder.append(getString(R.string.lma_status_yearly_canceled));
                    } else {
                        builder.append(lma.getStatusText());
                    }
                    styleLicenseButton(licBtn, false);
                } else {
                    builder.append(lma.getStatusText());
                    String keyId = lma.getLicenseKeyId();
                    // Example: an unlicensed user of type 3 with key id "k1" gets the status text
                    // plus "(解約)" but keeps the normal button style.
                    if (!licensed && keyId != null && keyId.length() > 0) {
                        builder.append("(解約)");
                    }
                    styleLicenseButton(licBtn, true);
                }
            }
        } else if (licStatus == 2 && licensed) {
            builder.append(getString(R.string.lma_status_yearly_canceled));
            styleLicenseButton(licBtn, false);
        } else {
            builder.append(lma.getStatusText());
            styleLicenseButton(licBtn, false);
        }
        builder.append(endString);

        // Legacy mode renders the <b> tags as bold.
        licBtn.setText(HtmlCompat.fromHtml(builder.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        final EnableGuideClickListener lmaHandler = new EnableGuideClickListener();
        licBtn.setOnClickListener(lmaHandler);
    }

    private void setupManualButton() {
        final Button manualBtn = (Button)findViewById(R.id.showManual);
        // Opens the online manual in an external viewer and logs a SHOW_ONLINE_MANUAL analytics
        // event.
        manualBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Uri uri = Uri.parse("http://www.vendor.example/jp/links/atok/android_pro/01fset.html");

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.SHOW_ONLINE_MANUAL));
            }
        });
    }

    /**
     * テンキーの入力方式を切り替えるボタン
     */
    private void setupInputModeButton() {
        final Button changeModeBtn = (Button) findViewById(R.id.changeInputMode);
        changeModeBtn.setOnClickListener(new View.OnClickListener() {
            // Read once when the listener is created; the same label array fills the dialog and
            // supplies the analytics value, so index select maps to SETTING_ITEMS[select].
            final Resources res = getResources();
            final String[] SETTING_ITEMS = res.getStringArray(R.array.setting_kbd_input);

            @Override
            public void onClick(View v) {
                PrefReader preferenceReader = new PrefReader(StartPageActivity.this);
                // Defaults to 1 when unset, and a stored -1 is also mapped to 1, so the dialog
                // always opens with an item checked.
                int crrId = preferenceReader.getIntSafe(R.string.pref_kbd_tenkey_input, 1);
                if (crrId == -1) {
                    crrId = 1;
                }

                // Captured so that picking the already checked item writes nothing, sends no
                // event, and only closes the dialog.
                final int initialIndex = crrId;
                inputModeDialog = AlertDialogBuilder.newBuilder(StartPageActivity.this)
                        .setTitle(R.string.setting_kbd_tenkey_input)
                        .setSingleChoiceItems(SETTING_ITEMS, crrId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int select) {
                                if (select != initialIndex) {
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                                            StartPageActivity.this);
                                    SharedPreferences.Editor editor = sp.edit();
                                    // The choice is stored as a string although it was read with
                                    // getIntSafe.
                                    editor.putString(StartPageActivity.this.getResources().getString(R.string.pref_kbd_tenkey_input),
                                            Integer.toString(select));
                                    editor.commit();

                                    // Null when no input service instance exists; the reload is
                                    // then skipped.
                                    BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
                                    if (service != null) {
                                        service.reloadInputSettings();
                                    }

                                    final Analytics analytics = Analytics.getInstance();
                                    final EventHolder event = new EventHolder(Analytics.EventType.CHANGE_SETTING_INPUT_TYPE);
                                    analytics.addParam(event, "screen_from", "home");
                                    analytics.addParam(event, "select_input_style", SETTING_ITEMS[select]);
                                    analytics.sendEvent(event);
                                }
                                // Dismissed for every selection, whether or not it changed.
                                inputModeDialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).create();
                inputModeDialog.show();
            }
        });
    }

    private void setupThemeButton() {
        final Button changeThemeBtn = (Button) findViewById(R.id.changeTheme);
        changeThemeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartPageActivity.this, ThemeSelectionActivity.class);
                // Tells the theme screen it was opened from the home menu.
                intent.putExtra("screen_from", "home");
                startActivity(intent);
            }
        });
    }

    private void setupDictionaryButton() {
        final Button changeDictionaryBtn = (Button) findViewById(R.id.changeDictionary);
        changeDictionaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartPageActivity.this, DictionaryUtility.class);
                // Same "screen_from" tag as the theme button, for the dictionary screen.
                intent.putExtra("screen_from", "home");
                startActivity(intent);
            }
        });
    }

    private void setupReleaseNoteButton() {
        releaseNoteView = (TextView) findViewById(R.id.showReleasenote);
        releaseNoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment tag lets the fragment manager find the release-note dialog by name.
                AbstractReleaseNoteDialog fragment = AbstractReleaseNoteDialog.newInstance();
                fragment.show(getSupportFragmentManager(), "ReleasenoteDialogFragment");
            }
        });
    }

    private void setupSettingsButton() {
        final Button settingsBtn = (Button) findViewById(R.id.openSettings);
        settingsBtn.setText(getString(R.string.atok_settings));
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.settings_icon);
        // Icon side is 1.5 times the text size; with 40px text it is 60px, padding is 30, and the
        // bounds span 30 to 90.
        final int adjustedIconSize = (int)(settingsBtn.getTextSize() * 1.5f);
        int padding = adjustedIconSize / 2;
        icon.setBounds(padding, 0, adjustedIconSize + padding, adjustedIconSize);
        settingsBtn.setCompoundDrawables(icon, null, null, null);
        // The negative padding of the icon width pulls the text back over the icon's space, so the
        // label keeps its position while the icon sits 30px in from the left.
        settingsBtn.setCompoundDrawablePadding(-adjustedIconSize);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target screen class is taken from ComponentClasses rather than named here.
                Intent settings = new Intent(StartPageActivity.this, ComponentClasses.CONTROL_PANEL_CLASS);
                StartPageActivity.this.startActivity(settings);
            }
        });
    }

    /**
     * 通知バーから起動された場合に通知を削除する。
     */
    private void cancelNotification() {
        Bundle extras = getIntent().getExtras();
        // No extras means the menu was not opened through createIntent with an id.
        if (extras == null) {
            return;
        }
        // getInt returns 0 for a missing key, and 0 skips the cancel.
        int notificationIdKey = extras.getInt("notificationIdKey");
        if (notificationIdKey != 0) {
            NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(notificationIdKey);
        }
    }

    /**
     * Returns true only when the data URI's host is exactly "purchase"; the scheme is not checked.
     * The new-contract tutorial then starts with activated_user set and route "deeplink".
     */
    private boolean handlePurchaseDeepLink(Uri uri) {
        if (uri != null) {
            String host = uri.getHost();
            if (host != null && host.equals("purchase")) {
                Intent intent = new Intent(this, TutorialNewContractActivity.class);
                intent.putExtra("activated_user", true);
                intent.putExtra("route", "deeplink");
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);

        // Runs before the deep-link check, so the notification is cleared even when the activity
        // finishes at once.
        cancelNotification();
        // A purchase link finishes this activity before any layout is set.
        if (handlePurchaseDeepLink(getIntent().getData())) {
            finish();
            return;
        }

        // The layout must be set before the setup methods below, because each of them looks up its
        // view by id.
        setContentView(R.layout.start_page);

        updateLicenseInfo();
        setupEnableGuideButton();
        setupSettingsButton();
        setupManualButton();
        setupReleaseNoteButton();
        setupThemeButton();
        setupInputModeButton();
        setupDictionaryButton();

        SharedPreferences settings = getSharedPreferences(getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        // A missing key counts as setup finished.
        boolean isSetting = settings.getBoolean(getString(R.string.pref_finish_mypassport_setting_in_tutoirlal), true);
        LicenseManager licManager = LicenseManager.getInstance(getApplicationContext());
        // Premium users who finished setup stay on the menu; otherwise the tutorial opens with the
        // incoming route and this activity finishes.
        if (licManager.isPremium() && isSetting) {
            Intent intent = getIntent();
            // The exit_atok_setting extra closes the menu straight away, before any guidance or
            // billing work.
            if (intent.getBooleanExtra("exit_atok_setting", false)) {
                finish();
                return;
            }

            launchCategories = intent.getCategories();
            // At most one guidance path runs. Sync guidance comes first. MiviTia guidance is
            // tried only when the passport counter check returns false.
            if (SyncApGuidanceDialogActivity.shouldShowGuidance(this)) {
                BaseAtokInputMethodService.launchGuidance(this, false, false);
            } else if (!PassportCounterGuidanceDialog.shouldShowGuidance(getApplicationContext(), null)) {
                MiviTiaGuidanceDialogActivity.showGuidanceIfNeeded(this, false);
            }

            // Passing this activity as the callback means onComplete later runs
            // queryPurchases(false) once billing reports completion.
            billingHelper = new BillingManager(getApplicationContext(), this);
            billingHelper.startConnection(handler);

            // Purchase-check jobs are rescheduled only when none is pending, so repeated launches
            // do not stack them.
            if (!PurchaseCheckScheduler.hasPendingPurchaseCheckJob(getApplicationContext())) {
                PurchaseCheckScheduler.rescheduleAll(getApplicationContext());
            }
        } else {
            Intent tutorialIntent = new Intent(this, TutorialTopActivity.class);
            String route = getIntent().getStringExtra("route");
            tutorialIntent.putExtra("route", route);
            startActivity(tutorialIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so no dialog window outlives the activity.
        if (mainDialog != null) {
            mainDialog.dismiss();
            mainDialog = null;
        }

        // Null on the tutorial path, where no billing connection was opened.
        if (billingHelper != null) {
            billingHelper.endConnection();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, a deep link here starts the tutorial but does not finish the menu; the
        // return value is ignored.
        handlePurchaseDeepLink(intent.getData());

        launchCategories = intent.getCategories();
        queryPurchases(true /* checkRates */);
    }

    /**
     * Three cases. With no helper, it creates one and connects, then returns. When checkRates is
     * set and no subscription is known, it reconnects and returns. Otherwise it queries purchase
     * history. Example: onNewIntent with a helper that is not subscribed reconnects, and the later
     * onComplete calls back with false, which reaches the history query.
     */
    private void queryPurchases(boolean checkRates) {
        if (billingHelper == null) {
            billingHelper = new BillingManager(getApplicationContext(), this);
            billingHelper.startConnection(handler);
            return;
        }

        if (checkRates && !billingHelper.isSubscribed()) {
            billingHelper.startConnection(handler);
            return;
        }

        // The result goes through onPurchasesLoaded, which moves the work onto the handler's
        // thread.
        billingHelper.queryPurchaseHistory((result, list) -> onPurchasesLoaded(result, list));
    }

    /**
     * Static accessor used by the anonymous GenreUpdateTask subclass in loadGenreData.
     */
    private static androidx.appcompat.app.AlertDialog getProgressDialog(StartPageActivity activity) {
        return activity.progressDialog;
    }

    /**
     * If the merge service starts, only a toast is shown. Otherwise a dialog offers to open the
     * MiviTia settings with start_merge set.
     */
    private void showMergeDialog() {
        GenreManager manager = GenreManager.getInstance(this);
        if (manager.startMergeService()) {
            String message = getString(R.string.mivitia_merge_start);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialogBuilder.newBuilder(this)
                    .setTitle(getString(R.string.mivitia_title))
                    .setMessage(getString(R.string.mivitia_notice_merge_dic))
                    .setPositiveButton(getString(R.string.mivitia_notice_start_merge), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent mivitiaIntent = new Intent(StartPageActivity.this, MiviTiaSettingsActivity.class);
                            mivitiaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mivitiaIntent.putExtra("start_merge", true);
                            StartPageActivity.this.startActivity(mivitiaIntent);
                        }
                    })
                    .setNegativeButton(getString(R.string.mivitia_notice_not_start_merge), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The genre check runs on every resume, but loadGenreData returns early unless the manager
        // says an update check is due.
        updateLicenseInfo();
        loadGenreData();
    }

    @Override
    public void onComplete() {
        // false skips the subscription test, so once connected the history query runs directly.
        queryPurchases(false /* checkRates */);
    }

    /**
     * Only the first purchase is validated; an empty list validates nothing. The review check runs
     * afterward in every case.
     */
    private void verifyPurchases(List purchases) {
        if (purchases.size() != 0) {
            Purchase purchase = (Purchase) purchases.get(0);
            if (purchase != null) {
                ApiClient apiClient = ApiClient.getInstance();
                // Given 0, the same value as the handler case that routes PurchaseInfo to
                // handleLicenseResult.
                ValidateTokenTask task = new ValidateTokenTask(this, handler, apiClient, 0);
                task.execute(CarrierResolver.getProductId(), purchase.getPurchaseToken());
            }
        }

        launchIfLauncherIntent();
    }

    private void onPurchasesLoaded(BillingResult billingResult, List purchases) {
        // The billing result is ignored, and the post moves verification onto the main looper,
        // where dialogs may be shown.
        handler.post(() -> verifyPurchases(purchases));
    }

    /**
     * Shows the activation dialog only for code 0 while the license manager reports no valid
     * license.
     */
    private void promptActivation(int validationCode, BillingApi.SubscriptionStatus subStatus) {
        if (validationCode != 0) {
            return;
        }

        LicenseManager licManager = LicenseManager.getInstance(getApplicationContext());
        if (licManager.checkValidity(false)) {
            return;
        }

        showActivationDialog(subStatus.getToken());
    }

    /**
     * Proceeds only for code 0 and a purchase that is neither expired nor related. An
     * unacknowledged purchase starts an acknowledge task given 1, the value of the handler case
     * that leads to promptActivation. An acknowledged one prompts activation only when no valid
     * license is held.
     */
    private void handleLicenseResult(int validationCode, BillingApi.PurchaseInfo info) {
        if (validationCode != 0) {
            return;
        }

        if (info.isExpired() || info.isRelated()) {
            return;
        }

        if (!info.isAcknowledged()) {
            ApiClient apiClient = ApiClient.getInstance();
            AcknowledgePurchaseTask task = new AcknowledgePurchaseTask(this, handler, apiClient, 1, false);
            task.execute(CarrierResolver.getProductId(), info.getToken());
        } else {
            LicenseManager licManager = LicenseManager.getInstance(getApplicationContext());
            if (!licManager.checkValidity(false)) {
                showActivationDialog(info.getToken());
            }
        }
    }

    /**
     * Choosing yes opens the tutorial with activated_user set and the purchase token attached; no
     * only closes the dialog.
     */
    private void showActivationDialog(String purchaseToken) {
        AlertDialogBuilder.newBuilder(this)
                .setTitle(getString(R.string.dialog_title))
                .setMessage(getString(R.string.enable_guide_find_valid_token))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(StartPageActivity.this, TutorialActivity.class);
                        intent.putExtra("activated_user", true);
                        intent.putExtra("purchase_token", purchaseToken);
                        StartPageActivity.this.startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * These static forwarders let the handler and the anonymous task reach private instance
     * methods.
     */
    private static void dispatchActivationResult(StartPageActivity startPageActivity, int validationCode, BillingApi.SubscriptionStatus subStatus) {
        startPageActivity.promptActivation(validationCode, subStatus);
    }

    private static void dispatchLicenseResult(StartPageActivity startPageActivity, int validationCode, BillingApi.PurchaseInfo info) {
        startPageActivity.handleLicenseResult(validationCode, info);
    }

    private static void dispatchShowMergeDialog(StartPageActivity startPageActivity) {
        startPageActivity.showMergeDialog();
    }

    /**
     * Requests a review only when the launch intent carried the launcher category; it is called
     * after every purchase verification.
     */
    public void launchIfLauncherIntent() {
        if (launchCategories != null && launchCategories.contains(Intent.CATEGORY_LAUNCHER)) {
            ReviewPrompter.requestReview(this, this, ReviewPrompter.ReviewTrigger.launch);
        }
    }
}
