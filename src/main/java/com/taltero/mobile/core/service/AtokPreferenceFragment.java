/*
 * Shows one subtree of the R.xml.atok_pref settings, picked by the root key passed to
 * onCreatePreferences, and adjusts a few entries per subscreen. On the floating-keyboard
 * subscreen, the two orientation checkboxes control whether the transparent-keyboard entry is
 * enabled and whether keyboard margins are forced or cleared. Custom dialog preferences each open
 * a matching dialog fragment under one shared tag, with a guard against stacking a second one.
 * Clicks are reported to a shared PrefChangeListener, and the purchase entries go through the host
 * control panel's billing helper or the LicenseManager. On resume, stored values are pushed back
 * into the widgets; on pause, settings are saved through the running input method service.
 */
package com.taltero.mobile.core.service;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import analytics2.Analytics;
import analytics2.PrefChangeListener;
import app.keybind.DeviceKeyboards;
import app.purchase.BillingManager;
import app.settings.fragment.BsFlickFragment;
import app.settings.fragment.ClearSettingFragment;
import app.settings.fragment.CursorSpeedFragment;
import app.settings.fragment.FlickSensitivityFragment;
import app.settings.fragment.GestureShowTimeFragment;
import app.settings.fragment.KbdTransparencyFragment;
import app.settings.fragment.KeyBindDialogFragment;
import app.settings.fragment.KeyTopColorFragment;
import app.settings.fragment.TegakiFixTimeFragment;
import app.settings.fragment.TegakiRecognitionTimeFragment;
import app.settings.fragment.VibrationTimeFragment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.OpenSourceLicenseDialog;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.setting.AutoCursorSpeedDialog;
import com.taltero.mobile.core.setting.BsFlickDialog;
import com.taltero.mobile.core.setting.ClearSettingDialog;
import com.taltero.mobile.core.setting.FlickSensitivityDialog;
import com.taltero.mobile.core.setting.GestureShowTimeDialog;
import com.taltero.mobile.core.setting.JBCursorPreference;
import com.taltero.mobile.core.setting.KbdTransparencyDialog;
import com.taltero.mobile.core.setting.KeyTopColorDialog;
import com.taltero.mobile.core.setting.OssLicenseListPreference;
import com.taltero.mobile.core.setting.SummaryListPreference;
import com.taltero.mobile.core.setting.TegakiFixTimeDialog;
import com.taltero.mobile.core.setting.TegakiRecognitionTimeDialog;
import com.taltero.mobile.core.setting.TenkeyInputChooserDialog;
import com.taltero.mobile.core.setting.VibrationTimeDialog;
import com.taltero.mobile.core.tutorial.TutorialNewContractActivity;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

import java.util.List;

/**
 * Acts as its own change listener, though that listener is attached only to the two
 * floating-keyboard checkboxes. It is also the dialog-display callback, because
 * getCallbackFragment returns this.
 */
public abstract class AtokPreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener,
                   PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    /**
     * Key of the preference subtree this instance shows; null means the top-level screen. It is
     * set in onCreatePreferences before inflation and compared by isRootKey.
     */
    private String rootKey;
    /**
     * The two floating-keyboard fields are assigned only when the floating-keyboard subscreen is
     * inflated and stay null on every other screen, which turns onPreferenceChange into a
     * pass-through there.
     */
    private Preference portraitFloatingPreference;
    private Preference landscapeFloatingPreference;
    /**
     * Also assigned only on the floating-keyboard subscreen, and it may be null there if the key
     * is missing; setTransparentKbdEnabled checks for that.
     */
    private Preference transparentKbdPreference;
    /**
     * Obtained in onCreatePreferences; onPreferenceTreeClick uses it without a null check, so
     * clicks rely on onCreatePreferences having run first.
     */
    private PrefChangeListener settingsChangeListener;
    /**
     * Bound to the looper of the thread that constructs the fragment, and handed to the billing
     * helper's startConnection.
     */
    private final Handler handler = new Handler();

    /**
     * Runs only when SystemUtils.isEmojiPickerEnabled() returns false. It detaches the
     * gesture-guide entry from the gesture-input settings group, and does nothing if either key is
     * absent from the current subtree or the group is not a PreferenceScreen.
     */
    private void removeGestureGuideIfUnsupported() {
        if (SystemUtils.isEmojiPickerEnabled())
            return;
        Preference guideRoot = findPreference(getString(R.string.pref_kbd_gesture_guide_correct_position));
        Preference gestureSettingsRoot = findPreference(getString(R.string.pref_kbd_gesture_input_settings));
        if (guideRoot == null)
            return;
        if (gestureSettingsRoot != null && gestureSettingsRoot instanceof PreferenceScreen)
            ((PreferenceScreen) gestureSettingsRoot).removePreference(guideRoot);
    }

    /**
     * Receives the queryPurchases result. When the list has a first purchase, it opens the URL
     * from BillingManager.getSubscriptionUrl; when the list is empty, it opens the general
     * subscriptions page. billingResult is not read.
     */
    private void openSubscriptions(BillingResult billingResult, List purchases) {
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("https://play.google.com/store/account/subscriptions"));
        startActivity(purchases.size() != 0 && (Purchase) purchases.get(0) != null
                ? new Intent("android.intent.action.VIEW", Uri.parse(BillingManager.getSubscriptionUrl(getActivity()))) : intent);
    }

    /**
     * Reads a stored boolean (defaultValue when unset) and applies it only if the change listener accepts it,
     * so the same rules as a user edit apply. This does nothing when the key is not on the current
     * screen or is not a checkbox.
     */
    private void syncCheckBoxPreference(int keyId, boolean defaultValue) {
        String key = this.getResources().getString(keyId);
        Preference preference = findPreference(key);
        if (!(preference instanceof CheckBoxPreference)) {
            return;
        }
        boolean checked = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(key, defaultValue);
        // Goes through callChangeListener, so on the floating subscreen each resume runs
        // onPreferenceChange for both orientation boxes and re-applies or clears their forced
        // margins to match the stored values.
        if (preference.callChangeListener(checked)) {
            ((CheckBoxPreference) preference).setChecked(checked);
        }
    }

    /**
     * Asks the transparency dialog preference to refresh its summary; this is skipped when the key
     * is absent here or the preference is of another type.
     */
    private void syncTransparencyPreference() {
        Preference preference = findPreference(this.getResources().getString(R.string.pref_sip_transparency));
        if (!(preference instanceof KbdTransparencyDialog)) {
            return;
        }
        ((KbdTransparencyDialog) preference).refreshSummary();
    }

    /**
     * Same check as above for the key-top colour preference, calling updateSummary(true) only when
     * the type matches.
     */
    private void syncKeyTopColorPreference() {
        Preference preference = findPreference(this.getResources().getString(R.string.setting_key_key_top_color));
        if (!(preference instanceof KeyTopColorDialog)) {
            return;
        }
        ((KeyTopColorDialog) preference).updateSummary(true);
    }

    /**
     * Same check-then-set pattern as syncCheckBoxPreference, but for a ListPreference holding a
     * string. An unset key reads as "0", built with String.valueOf(0).
     */
    private void syncOnKeyboardBarTypePreference() {
        String key = this.getResources().getString(R.string.pref_sip_onkeyboardbar_type);
        Preference preference = findPreference(key);
        if (!(preference instanceof ListPreference)) {
            return;
        }
        String barType = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(key, String.valueOf(0));
        if (preference.callChangeListener(barType))
            ((ListPreference) preference).setValue(barType);
    }

    private void updateVersionSummary() {
        Preference preference = findPreference(this.getResources().getString(R.string.setting_key_atok_version));
        String string = getString(R.string.ime_copyright_header);
        try {
            PackageInfo packageInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), PackageManager.GET_META_DATA);
            string = string + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            string = "" + string;
        }
        preference.setSummary(string + getString(R.string.ime_copyright));
    }

    private void setTransparentKbdEnabled(boolean enabled) {
        // setEnabled is called only when the state actually differs, and not at all when the
        // transparent-keyboard entry is absent from this screen.
        if (this.transparentKbdPreference != null && enabled != this.transparentKbdPreference.isEnabled()) {
            this.transparentKbdPreference.setEnabled(enabled);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings are saved every time the screen is paused, but only while an input method
        // service instance exists; without one, nothing is saved here.
        BaseAtokInputMethodService service2 = BaseAtokInputMethodService.getInstance();
        if (service2 != null) {
            LogHelper.logInfoTagged(this, "save");
            service2.saveSettings();
        }
    }

    /**
     * Returning this makes the superclass's onDisplayPreferenceDialog consult
     * onPreferenceDisplayDialog on this fragment before it shows any default dialog.
     */
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Pushes stored values back into their widgets before super.onResume(); each sync is a no-op when
     * its key is not on this screen. The control panel is notified only when the host is a
     * BaseAtokControlPanel.
     */
    @Override
    public void onResume() {
        syncOnKeyboardBarTypePreference();
        syncCheckBoxPreference(R.string.pref_sip_auto_fullscreen_land, false);
        syncCheckBoxPreference(R.string.pref_kbd_qwerty_direct_alpha, false);
        syncCheckBoxPreference(R.string.pref_learning, true);
        syncCheckBoxPreference(R.string.pref_sip_floating_kbd_port, false);
        syncCheckBoxPreference(R.string.pref_sip_floating_kbd_land, false);
        syncCheckBoxPreference(R.string.pref_auto_space, false);
        syncTransparencyPreference();
        syncKeyTopColorPreference();
        syncTenkeyInputPreference();
        // The widget syncs above run before super.onResume(), so the screen shows refreshed values
        // when it resumes.
        super.onResume();
        if (this.getActivity() instanceof BaseAtokControlPanel) {
            BaseAtokInputMethodService.notifyControlPanel(this.getActivity(), false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Inflates only the subtree named by rootKey, then applies the tweaks for whichever single
     * screen isRootKey matches. Gesture-guide removal and listener registration run for every
     * screen.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.rootKey = rootKey;
        DeviceKeyboards.initHardKeyPref(getActivity());
        setPreferencesFromResource(R.xml.atok_pref, this.rootKey);
        Resources resources = this.getResources();
        if (isRootKey(null)) {
            Preference resetPref = this.findPreference(resources.getString(R.string.setting_key_reset_settings));
            if (resetPref instanceof ClearSettingDialog) {
                ((ClearSettingDialog) resetPref).setControlPanel((BaseAtokControlPanel) this.getActivity());
            }
            updateVersionSummary();
        } else if (isRootKey(resources.getString(R.string.setting_key_design))) {
            Preference floatingPref = this.findPreference(resources.getString(R.string.setting_floating_kbd));
            if ((floatingPref instanceof PreferenceScreen)) {
                // The floating-keyboard entry point stays in the design screen but is greyed out
                // when SystemUtils.isLegacyImeSettingsUnavailable() returns true.
                if (SystemUtils.isLegacyImeSettingsUnavailable()) {
                    floatingPref.setEnabled(false);
                }
            }
        } else if (isRootKey(resources.getString(R.string.setting_key_kbd_common))) {
            Preference COMPOSING;
            Preference EMOJI;
            COMPOSING = this.findPreference(resources.getString(R.string.pref_not_update_composing));
            if ((COMPOSING instanceof JBCursorPreference)) {
                // This branch only ever enables the composing preference and never disables it, so
                // its XML default holds when the check is false.
                if (SystemUtils.isLegacyPopupDisabled()) {
                    COMPOSING.setEnabled(true);
                }
            }

            EMOJI = this.findPreference(resources.getString(R.string.pref_use_emoji_always));
            if ((EMOJI instanceof CheckBoxPreference)) {
                // The always-use-emoji box is disabled when the emoji picker check returns true.
                if (SystemUtils.isEmojiPickerEnabled()) {
                    EMOJI.setEnabled(false);
                }
            }
        } else if (isRootKey(resources.getString(R.string.setting_floating_kbd))) {
            // Both floating checkboxes must exist on this subscreen, because
            // setOnPreferenceChangeListener is called on them without a null check. Attaching this
            // as their listener is what makes onPreferenceChange react to them.
            this.portraitFloatingPreference = this.findPreference(resources.getString(R.string.pref_sip_floating_kbd_port));
            this.portraitFloatingPreference.setOnPreferenceChangeListener(this);
            this.landscapeFloatingPreference = this.findPreference(resources.getString(R.string.pref_sip_floating_kbd_land));
            this.landscapeFloatingPreference.setOnPreferenceChangeListener(this);
            this.transparentKbdPreference = this.findPreference(resources.getString(R.string.pref_sip_transparent_kbd));
            // The transparent entry is enabled while either orientation's floating keyboard is
            // stored as on. For example, portrait false and landscape true gives enabled; both
            // false gives disabled.
            boolean isTransparentForLand = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(this.landscapeFloatingPreference.getKey(), false);
            setTransparentKbdEnabled(PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(this.portraitFloatingPreference.getKey(), false) || isTransparentForLand);
        }
        removeGestureGuideIfUnsupported();
        // The same listener instance is registered on the shared preferences here and later
        // receives click reports from onPreferenceTreeClick.
        this.settingsChangeListener = PrefChangeListener.getInstance(this);
        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this.settingsChangeListener);
    }

    /**
     * A null argument matches only the top-level screen, where rootKey is null; a non-null
     * argument matches by equals. For example, rootKey null and key "x" gives false, and rootKey
     * "x" and key null also gives false.
     */
    protected boolean isRootKey(String key) {
        if (this.rootKey == null && key == null) {
            return true;
        }
        return this.rootKey != null && this.rootKey.equals(key);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Nothing happens unless both floating fields are set, which is the case only on the
        // floating-keyboard subscreen.
        if (!(this.portraitFloatingPreference == null || this.landscapeFloatingPreference == null)) {
            boolean isChecked;
            if (this.portraitFloatingPreference == preference) {
                // The listener runs before the new value is stored, so the changed box uses
                // newValue while the other box is read from SharedPreferences.
                isChecked = ((Boolean) newValue).booleanValue();

                setTransparentKbdEnabled(isChecked || PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(this.landscapeFloatingPreference.getKey(), false));
                if (isChecked) {
                    // The boolean passed to applyForceMargins and clearForcedMargins is true in
                    // the portrait branch and false in the landscape branch.
                    KeyboardSettings.applyForceMargins(getActivity(), true);
                } else {
                    KeyboardSettings.clearForcedMargins(getActivity(), true);
                }

            } else if (this.landscapeFloatingPreference == preference) {
                isChecked = ((Boolean) newValue).booleanValue();

                setTransparentKbdEnabled(isChecked || PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(this.portraitFloatingPreference.getKey(), false));
                if (isChecked) {
                    KeyboardSettings.applyForceMargins(getActivity(), false);
                } else {
                    KeyboardSettings.clearForcedMargins(getActivity(), false);
                }
            }
        }
        // Always accepts the change, so the value is persisted and the setChecked step in
        // syncCheckBoxPreference always proceeds.
        return true;
    }

    /**
     * Returns early while a dialog under either tag is already attached, so a second one is never
     * stacked on top. Each custom preference type gets its own fragment, built from the preference
     * key with this as target. All of them use the old support-library tag, which this guard and
     * onActivityCreated both check.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (getParentFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") != null
                || getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
            return;
        }
        // Each branch creates the matching fragment from the preference key, sets this fragment as
        // the target with request code 0, and shows it under the support-library tag that the
        // guard above checks.
        if (preference instanceof FlickSensitivityDialog) {
            FlickSensitivityFragment docFragment = FlickSensitivityFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");

        } else if (preference instanceof GestureShowTimeDialog) {
            GestureShowTimeFragment docFragment = GestureShowTimeFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof AutoCursorSpeedDialog) {
            CursorSpeedFragment docFragment = CursorSpeedFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof VibrationTimeDialog) {
            VibrationTimeFragment docFragment = VibrationTimeFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof BsFlickDialog) {
            BsFlickFragment docFragment = BsFlickFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof ClearSettingDialog) {
            ClearSettingFragment docFragment = ClearSettingFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof KbdTransparencyDialog) {
            KbdTransparencyFragment docFragment = KbdTransparencyFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof KeyTopColorDialog) {
            KeyTopColorFragment docFragment = KeyTopColorFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof TegakiRecognitionTimeDialog) {
            TegakiRecognitionTimeFragment docFragment = TegakiRecognitionTimeFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof TegakiFixTimeDialog) {
            TegakiFixTimeFragment docFragment = TegakiFixTimeFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof SummaryListPreference) {
            KeyBindDialogFragment docFragment = KeyBindDialogFragment.newInstance(preference.getKey());
            docFragment.setTargetFragment(this, 0);
            docFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            // The license dialog is built without a key or target fragment, but is shown under the
            // same tag, so the guard still blocks a second dialog.
            if (preference instanceof OssLicenseListPreference) {
                OpenSourceLicenseDialog parentFragment = new OpenSourceLicenseDialog();
                parentFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                // The superclass first asks onPreferenceDisplayDialog. That method returns true
                // for anything other than EditText and List preferences, so the superclass shows
                // its own dialog only for those two types.
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    /**
     * Protected and called from onResume, so a subclass override changes how the tenkey chooser is
     * synced each time the screen resumes.
     */
    protected void syncTenkeyInputPreference() {
        Preference tenkeyPref = findPreference(getResources().getString(R.string.pref_kbd_tenkey_input));
        if (tenkeyPref instanceof TenkeyInputChooserDialog) {
            ((TenkeyInputChooserDialog) tenkeyPref).syncWithPreference();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        // Every click is reported before any handling. Checkboxes record their key and isChecked
        // as a string; other preferences go through onPreferenceUpdated.
        if (preference instanceof CheckBoxPreference) {
            settingsChangeListener.recordChange(key, null, Boolean.toString(((CheckBoxPreference) preference).isChecked()));
        } else {
            settingsChangeListener.onPreferenceUpdated(preference);
        }
        if (key != null) {
            if (key.equals(getString(R.string.setting_key_google_play))) {
                // Assumes the host is a BaseAtokControlPanel; the null check covers a detached
                // fragment, but another host type would throw ClassCastException.
                BaseAtokControlPanel panel = (BaseAtokControlPanel) getActivity();
                if (panel != null && panel.getHelper() != null) {
                    // Starts the billing connection on this fragment's handler before launching
                    // the purchase flow; both steps are skipped when the panel or its helper is
                    // missing.
                    panel.getHelper().startConnection(this.handler);
                    panel.getHelper().launchPurchaseFlow(getActivity());
                }
            } else if (key.equals(getString(R.string.setting_key_google_play_confirm_purchase))) {
                BaseAtokControlPanel panel2 = (BaseAtokControlPanel) getActivity();
                // Without a helper, it falls back to the general subscriptions page; otherwise the
                // purchase query result decides the page in openSubscriptions.
                if (panel2 == null || panel2.getHelper() == null) {
                    startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("https://play.google.com/store/account/subscriptions")));
                } else {
                    panel2.getHelper().queryPurchases((billingResult, purchases) -> openSubscriptions(billingResult, purchases));
                }
            } else if (key.equals(getString(R.string.setting_key_google_key_purchase))) {
                String crmNo = LicenseManager.getInstance(requireContext()).getSerialNo(true);
                // Only a bundle serial may proceed. If its license check fails, the new-contract
                // tutorial opens with activated_user set; a valid license or a non-bundle serial
                // shows an error, and the same message is logged to Analytics.
                if (LicenseManager.isBundleSerial(crmNo)) {
                    if (!LicenseManager.getInstance(requireContext())
                            .checkValidity(false)) {
                        Intent intent = new Intent(requireContext(),
                                TutorialNewContractActivity.class);
                        intent.putExtra("activated_user", true);
                        startActivity(intent);
                    } else {
                        showErrorDialog(getString(R.string.google_play_exist_valid_purchase));
                        Analytics analytics = Analytics.getInstance();
                        analytics.logError(Analytics.EventType.ERROR_MANAGE_GOOGLE_PLAY,
                                getString(R.string.google_play_exist_valid_purchase), null);
                    }
                } else {
                    showErrorDialog(getString(R.string.google_play_cannot_purchase));
                    Analytics analytics2 = Analytics.getInstance();
                    analytics2.logError(Analytics.EventType.ERROR_MANAGE_GOOGLE_PLAY,
                            getString(R.string.google_play_cannot_purchase), null);
                }
            }
        }
        // super runs for every click, including the three purchase keys handled above.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // The activity title follows the title of the inflated subtree, so each subscreen renames
        // the host.
        CharSequence title = getPreferenceScreen().getTitle();
        getActivity().setTitle(title);
        super.onActivityCreated(bundle);
        // Any dialog fragment still attached under either tag at this point, such as one the
        // fragment manager recreated, is dismissed rather than kept.
        Fragment fragment = getParentFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
        Fragment fragment2 = getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        if (fragment2 instanceof DialogFragment) {
            ((DialogFragment) fragment2).dismiss();
        }
    }

    /**
     * Package-private. Shows a titled alert whose single OK button only dismisses it.
     */
    void showErrorDialog(String message) {
        AlertDialogBuilder.newBuilder(requireContext())
                .setTitle(requireContext().getString(R.string.dialog_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Returning true tells the superclass the dialog was handled, so a DialogPreference of another
     * type that reaches super opens no dialog at all.
     */
    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        // EditText and List preferences fall back to the default dialogs
        return !(pref instanceof EditTextPreference) && !(pref instanceof ListPreference);
    }
}
