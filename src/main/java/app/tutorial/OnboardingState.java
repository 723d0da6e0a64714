/*
 * Answers the TutorialState queries, partly from fourteen boolean flags and partly from live
 * checks. Each setter writes one flag and a matching query reads it back, but the flag names
 * rarely match the method names, so check the pairing before changing either side. Several queries
 * ignore the flags and ask the cloud checker, the license manager, SystemUtils or the notification
 * permission instead. The flags survive recreation by being saved into a Bundle under
 * serialize_key and read back in fromBundle, while the context is supplied fresh each time.
 */
package app.tutorial;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.lma.LicenseManager;
import com.welralin.atokmobile2.pv.service.R;

import java.io.Serializable;

import tutorial.TutorialState;

/**
 * 入力状態モデル。
 */
public class OnboardingState implements TutorialState {

    /**
     * Used for the live checks; isLanguageOpened also casts it to AppCompatActivity.
     */
    private final Context context;
    /**
     * The only saved state. It is never reassigned, so copyFrom writes into it in place.
     */
    private final SettingsFlags flags;

    private OnboardingState(Context context) {
        this(context, new SettingsFlags());
    }

    private OnboardingState(Context context, SettingsFlags flags) {
        this.context = context;
        this.flags = flags;
    }

    /**
     * Falls back to all-false flags when the bundle is null or holds nothing under serialize_key.
     */
    public static OnboardingState fromBundle(Context context, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            SettingsFlags flags = (SettingsFlags) savedInstanceState.getSerializable("serialize_key");
            if (flags != null) {
                return new OnboardingState(context, flags);
            }
        }
        return new OnboardingState(context);
    }

    /**
     * The clone copies every boolean, so the copy's flags change independently of this object's.
     * The context is shared between the two.
     */
    public OnboardingState copy() throws CloneNotSupportedException {
        return new OnboardingState(context, flags.clone());
    }

    /**
     * Copies all fourteen flags into this object's own instance and leaves the context unchanged.
     * A flag added to SettingsFlags needs its own line here.
     */
    public void copyFrom(OnboardingState state) {
        SettingsFlags.setAutoLogin(flags, SettingsFlags.isAutoLogin(state.flags));
        SettingsFlags.setMailNotify(flags, SettingsFlags.isMailNotify(state.flags));
        SettingsFlags.setCloudSync(flags, SettingsFlags.isCloudSync(state.flags));
        SettingsFlags.setMobileSync(flags, SettingsFlags.isMobileSync(state.flags));
        SettingsFlags.setKeyboardSetup(flags, SettingsFlags.isKeyboardSetup(state.flags));
        SettingsFlags.setImEnabled(flags, SettingsFlags.isImEnabled(state.flags));
        SettingsFlags.setPassportLinked(flags, SettingsFlags.isPassportLinked(state.flags));
        SettingsFlags.setEulaAgreed(flags, SettingsFlags.isEulaAgreed(state.flags));
        SettingsFlags.setTutorialShown(flags, SettingsFlags.isTutorialShown(state.flags));
        SettingsFlags.setCloudSettingOn(flags, SettingsFlags.isCloudSettingOn(state.flags));
        SettingsFlags.setNotificationShown(flags, SettingsFlags.isNotificationShown(state.flags));
        SettingsFlags.setLoginDone(flags, SettingsFlags.isLoginDone(state.flags));
        SettingsFlags.setPromoShown(flags, SettingsFlags.isPromoShown(state.flags));
        SettingsFlags.setActivated(flags, SettingsFlags.isActivated(state.flags));
    }

    /**
     * Asks CloudLicenseChecker on every call instead of reading a stored flag.
     */
    public boolean isCloudLoggedIn() {
        return CloudLicenseChecker.getInstance(context).isLoggedIn();
    }

    /**
     * Whether the cloud account was signed in when the wizard started; kept in cloudSettingOn.
     */
    public void setCloudLoggedIn(boolean loggedIn) {
        SettingsFlags.setCloudSettingOn(flags, loggedIn);
    }

    /**
     * Whether the account signed in is being promoted (the sign-in answered that it needs a
     * profile), so the customer info registers it without a serial.
     */
    public boolean isContracted() {
        // Gives the same result as isProfilePromoted, which is the eulaAgreed flag.
        return isProfilePromoted();
    }

    /**
     * Must use the same key as fromBundle, so the flags can be found again.
     */
    public void saveTo(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("serialize_key", flags);
    }

    /**
     * Stored in autoLogin, which isLoggedIn reads back.
     */
    @Override
    public void setAccountLinked(boolean linked) {
        SettingsFlags.setAutoLogin(flags, linked);
    }

    /**
     * Reads keyboardSetup, which setSerialRequired writes.
     */
    @Override
    public boolean isAccountCreating() {
        return SettingsFlags.isKeyboardSetup(flags);
    }

    /**
     * Reads mobileSync, which setConfirmed writes.
     */
    @Override
    public boolean isNumConfirmed() {
        return SettingsFlags.isMobileSync(flags);
    }

    @Override
    public boolean isLoggedIn() {
        return SettingsFlags.isAutoLogin(flags);
    }

    /**
     * Live check of license activation through the application context; no flag is involved.
     */
    @Override
    public boolean isKeyboardSet() {
        return LicenseManager.getInstance(context.getApplicationContext()).isActivated();
    }

    /**
     * Reads passportLinked, which setLoginShown writes.
     */
    @Override
    public boolean isCreateComplete() {
        return SettingsFlags.isPassportLinked(flags);
    }

    @Override
    public boolean isLanguageOpened() {
        // Returns true without any check when loginDone is set or SystemUtils.isAtLeastApi33() is
        // false. Otherwise it needs either the POST_NOTIFICATIONS grant or the stored
        // not-ask-again preference. For example, a denied permission with that preference unset
        // gives false.
        if (!SettingsFlags.isLoginDone(flags) && SystemUtils.isAtLeastApi33()) {
            // The context must be an AppCompatActivity here, or the cast throws
            // ClassCastException. The preference counts as false when it is absent.
            return ((AppCompatActivity) context).checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                    || context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE)
                    .getBoolean(context.getString(R.string.pref_is_checked_not_ask_again), false);
        }
        return true;
    }

    /**
     * Reads tutorialShown, which setOfferShown writes.
     */
    @Override
    public boolean isSerialShown() {
        return SettingsFlags.isTutorialShown(flags);
    }

    @Override
    public boolean isCloudSet() {
        // Calls SystemUtils.isDefaultInputMethod on every call; no flag is involved.
        return SystemUtils.isDefaultInputMethod(context);
    }

    /**
     * Reads activated, which setCloudShown writes.
     */
    @Override
    public boolean isMyPassportSet() {
        return SettingsFlags.isActivated(flags);
    }

    /**
     * Writes eulaAgreed, which isProfilePromoted and isContracted read.
     */
    @Override
    public void setProfileSaved(boolean saved) {
        SettingsFlags.setEulaAgreed(flags, saved);
    }

    /**
     * Writes keyboardSetup, which isAccountCreating reads.
     */
    @Override
    public void setSerialRequired(boolean required) {
        SettingsFlags.setKeyboardSetup(flags, required);
    }

    /**
     * Only ever sets loginDone to true, which makes isLanguageOpened return true from then on.
     * Only copyFrom or a restore from a Bundle can clear it again.
     */
    @Override
    public void resetFlags() {
        SettingsFlags.setLoginDone(flags, true);
    }

    /**
     * Reads mailNotify, which setMailInputShown writes.
     */
    @Override
    public boolean isMailInput() {
        return SettingsFlags.isMailNotify(flags);
    }

    /**
     * Writes passportLinked, which isCreateComplete reads.
     */
    @Override
    public void setLoginShown(boolean shown) {
        SettingsFlags.setPassportLinked(flags, shown);
    }

    @Override
    public void setMailInputShown(boolean shown) {
        SettingsFlags.setMailNotify(flags, shown);
    }

    /**
     * Reads promoShown, which setFinished writes.
     */
    @Override
    public boolean isNotificationEnabled() {
        return SettingsFlags.isPromoShown(flags);
    }

    /**
     * Writes cloudSync, which isMailReentered reads.
     */
    @Override
    public void setAccountCreated(boolean created) {
        SettingsFlags.setCloudSync(flags, created);
    }

    @Override
    public boolean isProfilePromoted() {
        return SettingsFlags.isEulaAgreed(flags);
    }

    /**
     * Writes activated, which isMyPassportSet reads.
     */
    @Override
    public void setCloudShown(boolean shown) {
        SettingsFlags.setActivated(flags, shown);
    }

    /**
     * Writes imEnabled, which isCreateConfirmed reads.
     */
    @Override
    public void setPassportShown(boolean shown) {
        SettingsFlags.setImEnabled(flags, shown);
    }

    @Override
    public boolean isMailReentered() {
        return SettingsFlags.isCloudSync(flags);
    }

    /**
     * Writes mobileSync, which isNumConfirmed reads.
     */
    @Override
    public void setConfirmed(boolean confirmed) {
        SettingsFlags.setMobileSync(flags, confirmed);
    }

    @Override
    public boolean isCreateConfirmed() {
        return SettingsFlags.isImEnabled(flags);
    }

    /**
     * Writes promoShown, which isNotificationEnabled reads.
     */
    @Override
    public void setFinished(boolean finished) {
        SettingsFlags.setPromoShown(flags, finished);
    }

    /**
     * Writes tutorialShown, which isSerialShown reads.
     */
    @Override
    public void setOfferShown(boolean shown) {
        SettingsFlags.setTutorialShown(flags, shown);
    }

    /**
     * Serializable so it can be stored in a Bundle, and Cloneable so copy() can duplicate it.
     * Every flag starts false, and all access goes through static accessors that take the instance
     * as their first argument.
     */
    private static class SettingsFlags implements Serializable, Cloneable {
        private boolean autoLogin = false;
        private boolean mailNotify = false;
        private boolean cloudSync = false;
        private boolean mobileSync = false;
        private boolean keyboardSetup = false;
        private boolean imEnabled = false;
        private boolean passportLinked = false;
        private boolean eulaAgreed = false;
        private boolean tutorialShown = false;
        private boolean cloudSettingOn = false;
        private boolean notificationShown = false;
        private boolean loginDone = false;
        private boolean promoShown = false;
        private boolean activated = false;

        static void setLoginDone(SettingsFlags s, boolean b) {
            s.loginDone = b;
        }

        static void setEulaAgreed(SettingsFlags s, boolean b) {
            s.eulaAgreed = b;
        }

        static void setCloudSync(SettingsFlags s, boolean b) {
            s.cloudSync = b;
        }

        static void setTutorialShown(SettingsFlags s, boolean b) {
            s.tutorialShown = b;
        }

        static boolean isCloudSettingOn(SettingsFlags s) {
            return s.cloudSettingOn;
        }

        static boolean isNotificationShown(SettingsFlags s) {
            return s.notificationShown;
        }

        static boolean isPromoShown(SettingsFlags s) {
            return s.promoShown;
        }

        static boolean isMobileSync(SettingsFlags s) {
            return s.mobileSync;
        }

        static boolean isKeyboardSetup(SettingsFlags s) {
            return s.keyboardSetup;
        }

        static boolean isPassportLinked(SettingsFlags s) {
            return s.passportLinked;
        }

        static boolean isImEnabled(SettingsFlags s) {
            return s.imEnabled;
        }

        static boolean isMailNotify(SettingsFlags s) {
            return s.mailNotify;
        }

        static boolean isAutoLogin(SettingsFlags s) {
            return s.autoLogin;
        }

        static boolean isActivated(SettingsFlags s) {
            return s.activated;
        }

        static boolean isLoginDone(SettingsFlags s) {
            return s.loginDone;
        }

        static boolean isEulaAgreed(SettingsFlags s) {
            return s.eulaAgreed;
        }

        static boolean isCloudSync(SettingsFlags s) {
            return s.cloudSync;
        }

        static boolean isTutorialShown(SettingsFlags s) {
            return s.tutorialShown;
        }

        static void setCloudSettingOn(SettingsFlags s, boolean b) {
            s.cloudSettingOn = b;
        }

        static void setNotificationShown(SettingsFlags s, boolean b) {
            s.notificationShown = b;
        }

        static void setPromoShown(SettingsFlags s, boolean b) {
            s.promoShown = b;
        }

        static void setMobileSync(SettingsFlags s, boolean b) {
            s.mobileSync = b;
        }

        static void setKeyboardSetup(SettingsFlags s, boolean b) {
            s.keyboardSetup = b;
        }

        static void setPassportLinked(SettingsFlags s, boolean b) {
            s.passportLinked = b;
        }

        static void setImEnabled(SettingsFlags s, boolean b) {
            s.imEnabled = b;
        }

        static void setMailNotify(SettingsFlags s, boolean b) {
            s.mailNotify = b;
        }

        static void setAutoLogin(SettingsFlags s, boolean b) {
            s.autoLogin = b;
        }

        static void setActivated(SettingsFlags s, boolean b) {
            s.activated = b;
        }

        /**
         * A plain field-by-field copy is enough because every field is a boolean.
         */
        @Override
        protected SettingsFlags clone() throws CloneNotSupportedException {
            return (SettingsFlags) super.clone();
        }
    }
}
