/*
 * Loads input, conversion, layout, gesture, theme and carrier settings from the app's preferences
 * into one object and serves them through getters. The constructor joins three resource string
 * arrays into character tables, calls loadSettings to read every preference into fields, and then
 * runs a one-time migration that may switch off floating keyboards when the stored version record
 * is old. The getters return the snapshot taken by the last loadSettings call. The setters for
 * scale, padding, bar state and carrier change a field and its preference together. The static
 * helpers work on stored preferences alone: they clamp scale and padding, set or clear preset
 * margins, and reset settings after a carrier change.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Vibrator;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.keyboard.KeyDrawer;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.SkinStorage;
import com.taltero.mobile.core.theme.ThemeColors;
import com.taltero.mobile.core.theme.ThemeManager;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.candidateview2.CandidateStyle;
import com.welralin.candidateview2.CandidateTheme;
import account.ContentSessionManager;
import app.mivitia.MiviTiaSettings;
import app.prefs.PrefReader;
import app.prefs.PrefWriter;
import app.keybind.DeviceKeyboards;

import java.io.File;
import java.io.IOException;

/**
 * Every method that reads or writes preferences takes a Context argument. The class keeps no
 * Context-typed field of its own, only services and objects obtained from one during loadSettings.
 */
public final class KeyboardSettings {

    private boolean learningEnabled;
    private boolean predictionEnabled;
    private boolean candidatesNoInput;
    private boolean candidatesMultipleClause;
    /**
     * deepCoreMode and deepCorrectMode hold raw list values; isDeepCoreEnabled and
     * isDeepCorrectEnabled treat every value except 2 as enabled.
     */
    private int deepCoreMode;
    private int deepCorrectMode;
    private int predictionDelay;
    private AtokEngine.PriorityMode priorityMode;
    private AtokEngine.Dialect expressionMode;
    private AtokEngine.LayoutType kutoMode;
    private boolean predictionCorrection;
    private boolean proofreadingSupport;
    private boolean autoSpace;
    /**
     * Backspace-flick delay derived in loadSettings as the stored slider value times 6 (e.g. 50
     * gives 300), or -1 when the flick is switched off.
     */
    private int bsFlickDelay;
    private boolean backKeyDelete;
    private boolean forceHalfSpace;
    private int candidatesPortLines;
    private int candidatesLandLines;
    private boolean candidateScrollReversed;
    private boolean keyboardEnabled;
    /**
     * Shared instance from ThemeManager.getInstance. loadSettings selects the theme on it, while
     * getThemeColors and createKeyboardLayout read its current theme at call time rather than from
     * a snapshot.
     */
    private ThemeManager themeManager = ThemeManager.getInstance();
    private boolean designSimple;
    private boolean noEngrave;
    private boolean hideTenkeySublabel;
    private boolean qwertyUpper2;
    private boolean legacyMode;
    private int onKeyboardBarType;
    private boolean onKeyboardBarToolbarAdjuster;
    /**
     * The docked bottom paddings are clamped to 0..48 dp in pixels when loaded or set; the
     * floating paddings on the following lines are kept as stored.
     */
    private int bottomPaddingPort;
    private int bottomPaddingLand;
    private int floatingBottomPaddingPort;
    private int floatingBottomPaddingLand;
    private boolean floatingKbdPort;
    private boolean floatingKbdLand;
    private boolean transparentKbd;
    private boolean transparentEntire;
    /**
     * Opacity fraction from the 0 to 100 preference divided by 100; getKbdTransparency returns it
     * only when the current orientation floats and transparency is on.
     */
    private float transparency;
    /**
     * Key scale factors per keyboard kind and orientation, converted from slider progress by
     * progressToScale; progress 67 corresponds to 1.0.
     */
    private float scaleTenkeyPort;
    private float scaleTenkeyLand;
    private float scaleQwertyPort;
    private float scaleQwertyLand;
    private float scaleSpecialPort;
    private float scaleSpecialLand;
    private CandidateStyle candidateStyle;
    private int tenkeyInput;
    private boolean multitapRepeat;
    /**
     * Cursor-advance delay in ms from loadSettings: 0 when cursor advance is off, -1 when it is on
     * but its repeat option is off, otherwise the stored delay truncated to int.
     */
    private int multitapCursorDelay;
    private boolean qwertyAutoAlpha;
    private boolean qwertyDirectAlpha;
    private boolean kanaInput;
    private boolean kanaFlick;
    private boolean qwertyShowNumber;
    private boolean fullQwertyShowNumber;
    private boolean savePerOrientation;
    private boolean changeToTegaki;
    private int tegakiRecognitionTime;
    /**
     * Handwriting fix time: the stored value times 50 ms, or -1 when the fixed timer is disabled.
     */
    private int tegakiFixTime;
    private Vibrator vibrator;
    private int vibrationTime;
    private AudioManager audioManager;
    /**
     * Flick-guide delay in ms, or -1 when the guide is disabled.
     */
    private int flickDelayMs;
    private boolean gestureGuideAroundTouch;
    private int gestureSensitivity;
    private boolean gestureGuideShowFaster;
    private boolean gestureGuideHideFaster;
    private GesturePositionMode correctPositionMode;
    private boolean showFlickGuide;
    private int flickSensitivity;
    private boolean flickSonantFlick;
    /**
     * The three character tables are set once in the constructor. The label arrays hold five
     * entries filled by loadSettings: index 0 is a fixed label, and 1 to 4 are single characters
     * picked from the matching table by stored index.
     */
    private final String gestureYaChars;
    private String[] gestureYaLabels;
    private final String flickYaChars;
    private String[] flickYaLabels;
    private final String tuvChars;
    private String[] gestureTuvLabels;
    private String[] flickTuvLabels;
    /**
     * Right-flick and symbol-drag codes are read as integers from string preferences;
     * getRightFlickCode, getSymdragPortValue and getSymdragLandValue map key characters onto them.
     */
    private int flickCodePeriod;
    private int flickCodeA;
    private int flickCodeD;
    private int flickCodeG;
    private int flickCodeJ;
    private int flickCodeM;
    private int flickCodeT;
    private int symdragPortZ;
    private int symdragPortX;
    private int symdragPortC;
    private int symdragPortV;
    private int symdragPortB;
    private int symdragPortN;
    private int symdragPortM;
    private int symdragLandH;
    private int symdragLandJ;
    private int symdragLandK;
    private int symdragLandN;
    private int symdragLandM;
    private boolean hwDownKeyBeforeConv;
    private boolean hwDownKeyConverting;
    /**
     * Custom hardware key codes returned by getCustomKeyCode for indices 6 to 10.
     */
    private int customKeyNextGroup;
    private int customKeyPrevGroup;
    private int customKeyMaximize;
    private int customKeyMinimize;
    private int customKeyPopup;
    private boolean autoCaps;
    private boolean charDelete;
    /**
     * 0, 1 or 2 from the available-tenkey preference. Together with the tenkey layout fields it
     * decides what the isKeypadSelectable and isQwertySelectable methods allow.
     */
    private int availableTenkey;
    private boolean sipAutoFullscreenPort;
    private boolean sipAutoFullscreenLand;
    private boolean multitouchEnabled;
    private boolean popupFocusable;
    private boolean convertKeyRepeatDisabled;
    private boolean oldDigitsWorkaround;
    private boolean enterKeyNewLine;
    private boolean oldMaximizingMethod;
    private boolean symbolDefaultTab;
    private boolean hardKeyLinked;
    private int hwKbdType;
    private boolean kanaTypeOne;
    private boolean show1lSip;
    /**
     * Customizable slots returned by getCustom1lSip for positions 1 to 4.
     */
    private int custom1lSip1;
    private int custom1lSip2;
    private int custom1lSip3;
    private int custom1lSip4;
    private boolean touchCorrectionEnabled;
    private int popupJustification;
    private boolean menuTypeDefault;
    private boolean showSettingPanel;
    /**
     * Set from the operator preference in loadSettings or by setCarrier; stored values outside 0
     * to 4 fall back to DeviceHelper.detectCarrier.
     */
    private Carrier carrier;
    private boolean useEmojiAlways;
    private boolean emojiPending;
    private int tenkeyLayoutPort;
    private int tenkeyLayoutLand;
    private boolean qwertyTabletPort;
    private boolean qwertyTabletLand;
    private boolean qwertyTabletShowSeparate;
    private boolean specialKbdOwnMargin;
    private int specialMaxRowsPort;
    private int specialMaxRowsLand;
    /**
     * -1 means unset, which getSpecialRowsHScroll replaces with the caller's default.
     */
    private int specialRowsHScroll;
    private boolean symbolVerticalScroll;
    private boolean useVoiceTyping;

    /** Popup sizes of the current screen. */
    public static final class LayoutSettings {
        /**
         * Popup padding in pixels from the popkbd_padding dimension, set by loadSettings.
         */
        public final int popupMargin;
        /**
         * True when SystemUtils.isLargeScreen returned false at load time.
         */
        private final boolean compact;

        LayoutSettings(int popupMargin, boolean compact) {
            this.popupMargin = popupMargin;
            this.compact = compact;
        }

        public boolean isCompact() {
            return compact;
        }
    }

    /**
     * Rebuilt on every loadSettings call, so it follows the resources of the Context passed last;
     * the constructor performs the first load.
     */
    private LayoutSettings layoutSettings;

    // The arc popup's release behaviour has no setting screen; these are its fixed defaults.
    /** The popup stays open after a backspace or mode key. */
    public boolean isPopupWindowRetained() {
        return false;
    }

    public boolean isReleaseAnimationDisabled() {
        return false;
    }

    public boolean isSatelliteFadeEnabled() {
        return true;
    }

    /** The chosen character is committed at once on release instead of after the cursor delay. */
    public boolean isCommitOnRelease() {
        return false;
    }

    public LayoutSettings getLayoutSettings() {
        return layoutSettings;
    }

    /**
     * Whether the convert and panel keys open their panel. No setting holds it:
     * pref_custom_key_show_popup is the hardware key (a ListPreference string) read as customKeyPopup.
     */
    public boolean isKeyPanelEnabled() {
        return true;
    }

    /**
     * loadSettings and applyCarrierSettings map stored operator values 0 to 4 onto the five
     * constants after UNDEF, in declaration order; neither switch produces UNDEF itself.
     */
    public enum Carrier {
        UNDEF,
        GEN,
        DCM,
        KDDI,
        SBM,
        UNICODE,
    }

    /**
     * loadSettings maps gesture position preference values 0 to 3 onto these constants in
     * declaration order.
     */
    public enum GesturePositionMode {
        MODE_AUTO,
        MODE_LARGE,
        MODE_SMALL,
        MODE_NONE,
    }

    /**
     * Order matters here. The character tables must exist before loadSettings fills the label
     * arrays from them, and the version migration reads floating, padding and layout fields that
     * loadSettings has just set.
     */
    public KeyboardSettings(Context context) {
        // 設定のロード
        String gestureYaGestures[] = context.getResources().getStringArray(R.array.setting_kbd_gesture_ya_gesture);
        // Each resource array is joined into one string, and labels later take a single character
        // from it at a stored index; the tuv items are lowercased before joining.
        StringBuilder builder = new StringBuilder();
        for (String item : gestureYaGestures) {
            builder.append(item);
        }
        gestureYaChars = builder.toString();
        // Five slots per array; loadSettings assigns every slot.
        gestureYaLabels = new String[5];
        String flickYaFlicks[] = context.getResources().getStringArray(R.array.setting_kbd_flick_ya_flick);
        builder = new StringBuilder();
        for (String item : flickYaFlicks) {
            builder.append(item);
        }
        flickYaChars = builder.toString();
        flickYaLabels = new String[5];
        String tuvFlicks[] = context.getResources().getStringArray(R.array.setting_kbd_flick_tuv_flick);
        builder = new StringBuilder();
        for (String item : tuvFlicks) {
            // 小文字表示にする
            builder.append(item.toLowerCase());
        }
        tuvChars = builder.toString();
        gestureTuvLabels = new String[5];
        flickTuvLabels = new String[5];
        loadSettings(context);

        // 旧バージョンからの更新時、余白が小さければ浮遊キーボードを解除する
        SharedPreferences bootPref = context.getApplicationContext().getSharedPreferences(
                context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        // The version code lives in a separate private preference file named by prefname_eternal.
        // It reads -1 when absent, so a missing record is treated like an old one and takes the
        // migration path.
        int oldVersion = bootPref.getInt(context.getString(R.string.pref_version_code), -1);
        // Migration for records below 82 with transparency off: floating is cleared per
        // orientation only when both the tenkey and the QWERTY positions are close to the edges.
        // Example: floating bottom padding 5, tenkey margins 0 and 0, QWERTY margins 3 and 20,
        // qwertyTabletPort false. This gives qwertyPosOk false, so portrait floating stays on.
        if (oldVersion < 82 && !transparentKbd) {
            PrefReader pref = new PrefReader(context);
            if (floatingKbdPort) {
                boolean smallBottomPadding = floatingBottomPaddingPort <= 10;
                int left = pref.getInt(R.string.pref_tenkey_kbd_left_margin, 0);
                int right = pref.getInt(R.string.pref_tenkey_kbd_right_margin, 0);
                // A tenkey layout other than 0 passes regardless of margins; otherwise both
                // margins and the floating bottom padding must each be at most 10.
                boolean tenkeyPosOk = (tenkeyLayoutPort != 0 || ((left <= 10) && (right <= 10) && smallBottomPadding));

                left = pref.getInt(R.string.pref_qwerty_kbd_left_margin, 0);
                right = pref.getInt(R.string.pref_qwerty_kbd_right_margin, 0);
                boolean qwertyPosOk = (qwertyTabletPort || ((left <= 10) && (right <= 10) && smallBottomPadding));

                // The preference and the in-memory field are both cleared, so this instance and
                // later loads agree.
                if (tenkeyPosOk && qwertyPosOk) {
                    PrefWriter prefWriter = new PrefWriter(context);
                    prefWriter.putBoolean(R.string.pref_sip_floating_kbd_port, false);
                    prefWriter.commit();
                    floatingKbdPort = false;
                }
            }
            if (floatingKbdLand) {
                boolean smallBottomPadding = floatingBottomPaddingLand <= 10;
                int left = pref.getInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
                int right = pref.getInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
                boolean tenkeyPosOk = (tenkeyLayoutLand != 0 || ((left <= 10) && (right <= 10) && smallBottomPadding));

                left = pref.getInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
                right = pref.getInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
                boolean qwertyPosOk = (qwertyTabletLand || ((left <= 10) && (right <= 10) && smallBottomPadding));

                if (tenkeyPosOk && qwertyPosOk) {
                    PrefWriter prefWriter = new PrefWriter(context);
                    prefWriter.putBoolean(R.string.pref_sip_floating_kbd_land, false);
                    prefWriter.commit();
                    floatingKbdLand = false;
                }
            }
        }
        // The version now running is recorded, so the update's migration above runs once.
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Only a higher code is written, so running an older build never lowers the stored
            // record.
            if (oldVersion < versionCode) {
                bootPref.edit().putInt(context.getString(R.string.pref_version_code), versionCode).commit();
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // When package info is missing the stored version stays as it was, so the migration
            // check runs again on the next construction.
            LogHelper.logWarningTagged(this, "no package info");
        }
    }

    /**
     * Maps slider progress to a scale factor: 67 gives 1.0 and each 33 steps add 0.1, so 100 gives
     * 1.1, 34 gives 0.9 and 0 gives about 0.797.
     */
    private static float progressToScale(int value) {
        return 1.0f + (value - 67) / (float) 33 * 0.1f;
    }

    /**
     * Inverse of progressToScale: 1.0 gives 67 and 1.1 gives 100. The cast truncates toward zero,
     * so a float result just under a whole number drops to the step below.
     */
    private static int scaleToProgress(float scale) {
        return (int) ((scale - 1.0f) * 330.0f + 67.0f);
    }

    /**
     * スケール値をビューのスケーラー設定可能な値に補正する。
     *
     * @param scale 補正する値
     * @param orientation 画面の向き
     * @return 補正後の値
     */
    public static float clampScale(float scale, int orientation) {
        // The lower bound is 0.6 in every orientation; the upper bound is 1.65 in landscape and
        // 1.4 otherwise. Example: 1.5 stays 1.5 in landscape but becomes 1.4 in portrait, and 0.5
        // becomes 0.6 in both. A NaN fails every comparison and is returned unchanged.
        float result;
        if ((scale < 0.6f)) {
            result = 0.6f;
        } else if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && (scale > 1.65f)) {
            result = 1.65f;
        } else if ((orientation != Configuration.ORIENTATION_LANDSCAPE) && (scale > 1.4f)) {
            result = 1.4f;
        } else {
            result = scale;
        }

        return result;
    }

    /**
     * 最大値、最小値の範囲内に調整する。
     *
     * @param value 調整前の値
     * @return 調整後の値
     */
    public static int clampPaddingPx(int value, Resources resources) {
        // The upper bound is 48 dp converted with the display density. At density 2.0 the range is
        // 0 to 96 px, so 120 becomes 96 and -5 becomes 0.
        int result;
        if (value < 0) {
            result = 0;
        } else {
            if (value > 48.0f * resources.getDisplayMetrics().density) {
                result = (int) (48.0f * resources.getDisplayMetrics().density);
            } else {
                result = value;
            }
        }

        return result;
    }

    /**
     * Writes a preset size into the stored tenkey and QWERTY side margins and the shared floating
     * bottom padding for one orientation, when they are all below a threshold. Returns true when
     * anything was written; clearForcedMargins reverses it.
     */
    public static boolean applyForceMargins(Context context, boolean portrait) {
        boolean margin = false;
        if (portrait) {
            margin = applyForceMarginsPort(context);
        } else {
            margin = applyForceMarginsLand(context);
        }
        return margin;
    }

    /**
     * The threshold and the preset size come from dimension resources in pixels.
     */
    private static boolean applyForceMarginsPort(Context context) {
        Resources res = context.getResources();
        int borderThreshold = res.getDimensionPixelSize(R.dimen.kbd_force_margin_threshold);
        int borderSize = res.getDimensionPixelSize(R.dimen.kbd_force_margin_size);
        boolean positionApplied = false;
        PrefReader pref = new PrefReader(context);
        PrefWriter prefWriter = new PrefWriter(context);
        // テンキー
        int left = pref.getInt(R.string.pref_tenkey_kbd_left_margin, 0);
        int right = pref.getInt(R.string.pref_tenkey_kbd_right_margin, 0);
        // QWERTY
        int qleft = pref.getInt(R.string.pref_qwerty_kbd_left_margin, 0);
        int qright = pref.getInt(R.string.pref_qwerty_kbd_right_margin, 0);
        // ボトムパディング（テンキー＆QWERTY 共通）
        int bottomPadding = pref.getInt(R.string.pref_sip_floating_bottom_padding_port, 0);
        // Each keyboard group is checked and written on its own. Both checks use the bottom
        // padding read before any write, so writing it for the tenkey group does not stop the
        // QWERTY group from also being set.
        if ((left < borderThreshold) && (right < borderThreshold) && (bottomPadding < borderThreshold)) {
            prefWriter.putInt(R.string.pref_tenkey_kbd_left_margin, borderSize);
            prefWriter.putInt(R.string.pref_tenkey_kbd_right_margin, borderSize);
            prefWriter.putInt(R.string.pref_sip_floating_bottom_padding_port, borderSize);
            prefWriter.commit();
            positionApplied = true;
        }
        if ((qleft < borderThreshold) && (qright < borderThreshold) && (bottomPadding < borderThreshold)) {
            prefWriter.putInt(R.string.pref_qwerty_kbd_left_margin, borderSize);
            prefWriter.putInt(R.string.pref_qwerty_kbd_right_margin, borderSize);
            prefWriter.putInt(R.string.pref_sip_floating_bottom_padding_port, borderSize);
            prefWriter.commit();
            positionApplied = true;
        }
        return positionApplied;
    }

    /**
     * Same steps as applyForceMarginsPort, applied to the landscape preference keys.
     */
    private static boolean applyForceMarginsLand(Context context) {
        Resources res = context.getResources();
        int borderThreshold = res.getDimensionPixelSize(R.dimen.kbd_force_margin_threshold);
        int borderSize = res.getDimensionPixelSize(R.dimen.kbd_force_margin_size);
        boolean positionApplied = false;
        PrefReader pref = new PrefReader(context);
        PrefWriter prefWriter = new PrefWriter(context);
        // テンキー
        int left = pref.getInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
        int right = pref.getInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
        // QWERTY
        int qleft = pref.getInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
        int qright = pref.getInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
        // ボトムパディング（テンキー＆QWERTY 共通）
        int bottomPadding = pref.getInt(R.string.pref_sip_floating_bottom_padding_land, 0);
        if ((left < borderThreshold) && (right < borderThreshold) && (bottomPadding < borderThreshold)) {
            prefWriter.putInt(R.string.pref_tenkey_kbd_left_margin_land, borderSize);
            prefWriter.putInt(R.string.pref_tenkey_kbd_right_margin_land, borderSize);
            prefWriter.putInt(R.string.pref_sip_floating_bottom_padding_land, borderSize);
            prefWriter.commit();
            positionApplied = true;
        }
        if ((qleft < borderThreshold) && (qright < borderThreshold) && (bottomPadding < borderThreshold)) {
            prefWriter.putInt(R.string.pref_qwerty_kbd_left_margin_land, borderSize);
            prefWriter.putInt(R.string.pref_qwerty_kbd_right_margin_land, borderSize);
            prefWriter.putInt(R.string.pref_sip_floating_bottom_padding_land, borderSize);
            prefWriter.commit();
            positionApplied = true;
        }
        return positionApplied;
    }

    /**
     * Reverses applyForceMargins for one orientation. A group is reset to 0 only when both its
     * side margins and the shared bottom padding still equal the preset size exactly, so margins
     * the user changed afterwards are kept.
     */
    public static boolean clearForcedMargins(Context context, boolean portrait) {
        boolean margin = false;
        if (portrait) {
            margin = clearForcedMarginsPort(context);
        } else {
            margin = clearForcedMarginsLand(context);
        }
        return margin;
    }

    private static boolean clearForcedMarginsPort(Context context) {
        Resources res = context.getResources();
        int borderSize = res.getDimensionPixelSize(R.dimen.kbd_force_margin_size);
        boolean positionApplied = false;
        PrefReader pref = new PrefReader(context);
        PrefWriter prefWriter = new PrefWriter(context);
        // テンキー
        int left = pref.getInt(R.string.pref_tenkey_kbd_left_margin, 0);
        int right = pref.getInt(R.string.pref_tenkey_kbd_right_margin, 0);
        // QWERTY
        int qleft = pref.getInt(R.string.pref_qwerty_kbd_left_margin, 0);
        int qright = pref.getInt(R.string.pref_qwerty_kbd_right_margin, 0);
        // ボトムパディング（テンキー＆QWERTY 共通）
        int bottomPadding = pref.getInt(R.string.pref_sip_floating_bottom_padding_port, 0);
        // Example: with a preset size of 24 px, tenkey margins 24 and 24 and bottom padding 24 all
        // become 0, while a left margin of 30 leaves the group alone. The QWERTY check reuses the
        // bottom padding read above, so it can still match after the tenkey reset.
        if ((left == borderSize) && (right == borderSize) && (bottomPadding == borderSize)) {
            prefWriter.putInt(R.string.pref_tenkey_kbd_left_margin, 0);
            prefWriter.putInt(R.string.pref_tenkey_kbd_right_margin, 0);
            prefWriter.putInt(R.string.pref_sip_floating_bottom_padding_port, 0);
            prefWriter.commit();
            positionApplied = true;
        }
        if ((qleft == borderSize) && (qright == borderSize) && (bottomPadding == borderSize)) {
            prefWriter.putInt(R.string.pref_qwerty_kbd_left_margin, 0);
            prefWriter.putInt(R.string.pref_qwerty_kbd_right_margin, 0);
            prefWriter.putInt(R.string.pref_sip_floating_bottom_padding_port, 0);
            prefWriter.commit();
            positionApplied = true;
        }
        return positionApplied;
    }

    /**
     * Same steps as clearForcedMarginsPort, applied to the landscape keys.
     */
    private static boolean clearForcedMarginsLand(Context context) {
        Resources res = context.getResources();
        int borderSize = res.getDimensionPixelSize(R.dimen.kbd_force_margin_size);
        boolean positionApplied = false;
        PrefReader pref = new PrefReader(context);
        PrefWriter prefWriter = new PrefWriter(context);
        // テンキー
        int left = pref.getInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
        int right = pref.getInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
        // QWERTY
        int qleft = pref.getInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
        int qright = pref.getInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
        // ボトムパディング（テンキー＆QWERTY 共通）
        int bottomPadding = pref.getInt(R.string.pref_sip_floating_bottom_padding_land, 0);
        if ((left == borderSize) && (right == borderSize) && (bottomPadding == borderSize)) {
            prefWriter.putInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
            prefWriter.putInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
            prefWriter.putInt(R.string.pref_sip_floating_bottom_padding_land, 0);
            prefWriter.commit();
            positionApplied = true;
        }
        if ((qleft == borderSize) && (qright == borderSize) && (bottomPadding == borderSize)) {
            prefWriter.putInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
            prefWriter.putInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
            prefWriter.putInt(R.string.pref_sip_floating_bottom_padding_land, 0);
            prefWriter.commit();
            positionApplied = true;
        }
        return positionApplied;
    }

    /**
     * キャリア関連設定再構成関数
     */
    public static boolean applyCarrierSettings(Context context) {
        // 現在キャリア取得
        PrefReader prefReader = new PrefReader(context);
        // The operator is read before PrefWriter.clearAll, so the value compared below is the one
        // from before the reset. When clearAll returns false nothing else runs and false is
        // returned.
        int carrierSetting = prefReader.getIntFromString(R.string.pref_operator, -1);

        // After a successful reset the steps run in this order: compare carrier codes and
        // reinitialize the engine if they differ, release the downloaded dictionary, reset hard
        // key preferences, delete the skin folders, clear the account within a session, and
        // activate MiviTiaSettings.
        boolean result = PrefWriter.clearAll(context);
        if (result) {
            BaseAtokInputMethodService imService = BaseAtokInputMethodService.getInstance();

            Carrier currentCarrier;
            // With emoji support available the current carrier is always UNICODE; otherwise
            // DeviceHelper.detectCarrier decides.
            if (EmojiSupport.isAvailable()) {
                currentCarrier = Carrier.UNICODE;
            } else {
                currentCarrier = DeviceHelper.detectCarrier();
            }

            int lastCarrierInt;
            // Same 0 to 4 mapping as loadSettings, but converted straight to
            // DeviceHelper.carrierCode values for comparison. Any other stored value, including -1
            // for none, uses the detected carrier.
            switch (carrierSetting) {
                case 0:
                    lastCarrierInt = DeviceHelper.carrierCode(Carrier.GEN);
                    break;
                case 1:
                    lastCarrierInt = DeviceHelper.carrierCode(Carrier.DCM);
                    break;
                case 2:
                    lastCarrierInt = DeviceHelper.carrierCode(Carrier.KDDI);
                    break;
                case 3:
                    lastCarrierInt = DeviceHelper.carrierCode(Carrier.SBM);
                    break;
                case 4:
                    lastCarrierInt = DeviceHelper.carrierCode(Carrier.UNICODE);
                    break;
                default:
                    lastCarrierInt = DeviceHelper.carrierCode(DeviceHelper.detectCarrier());
                    break;
            }

            int carrierSetInt = DeviceHelper.carrierCode(currentCarrier);
            // Equal codes skip engine reinitialization and leave the operator preference untouched
            // here.
            if (lastCarrierInt != carrierSetInt) {
                boolean engineUpdated = true;
                try {
                    DeviceHelper.initEngine(context, lastCarrierInt,
                            carrierSetInt);
                } catch (IOException e) {
                    // An IOException from the engine reinitialization is logged, the old carrier
                    // stays stored so a later reset retries, and the reset carries on with the
                    // remaining steps.
                    LogHelper.logWarningWithCause("Settings", "clearAll", e);
                    engineUpdated = false;
                }

                // The new carrier is recorded only after a successful reinitialization in the
                // emoji case. It goes through the running service when there is one, so its
                // in-memory settings follow; otherwise it is written straight into the preference.
                if (!engineUpdated) {
                    PrefWriter.saveString(context, R.string.pref_operator, Integer.toString(lastCarrierInt));
                } else if (EmojiSupport.isAvailable()) {
                    if (imService != null) {
                        imService.getInputSettings().setCarrier(imService, currentCarrier);
                    } else {
                        PrefWriter.saveString(context, R.string.pref_operator, Integer.toString(carrierSetInt));
                    }

                }
            }

            // 辞書の破棄
            if (imService != null) {
                imService.releaseDownloadDictionary();
            }

            DeviceKeyboards.initHardKeyPref(context);

            // Each named folder is removed recursively under skins/ in the app's files directory.
            final String CUSTOM_SKIN_DIR_01 = "カスタム1";
            final String CUSTOM_SKIN_DIR_02 = "カスタム2";
            final String TRANSPARENT_SKIN_DIR = "transparent";
            // スキンフォルダの削除
            SkinStorage.deleteRecursively(new File(context.getFilesDir() + File.separator + "skins/" + CUSTOM_SKIN_DIR_01));
            SkinStorage.deleteRecursively(new File(context.getFilesDir() + File.separator + "skins/" + CUSTOM_SKIN_DIR_02));
            SkinStorage.deleteRecursively(new File(context.getFilesDir() + File.separator + "skins/" + TRANSPARENT_SKIN_DIR));

            // The session is closed in finally even if clearing the account throws; a null session
            // skips both clearing and closing.
            ContentSessionManager.Session session = null;
            try {
                session = ContentSessionManager.getInstance(context).openSession();
                if (session != null) {
                    session.getAccount().clear();
                }
            } finally {
                if (session != null) {
                    session.close();
                }
            }

            MiviTiaSettings.getInstance(context).activate(true);

        }

        // The result reports only whether clearAll succeeded; failures in later steps, such as
        // engine reinitialization, do not change it.
        return result;
    }

    /**
     * Reads every preference into fields and is public, so it can be called again to refresh the
     * snapshot. It also writes back in two places: an unknown gesture position type is saved as 0,
     * and a missing available-tenkey value is derived and saved. It further calls
     * themeManager.selectTheme and DeviceKeyboards.initHardKeyPref.
     */
    public void loadSettings(Context context) {
        Resources res = context.getResources();
        PrefReader pref = new PrefReader(context);
        // compact is true when SystemUtils.isLargeScreen returns false.
        layoutSettings = new LayoutSettings(res.getDimensionPixelSize(R.dimen.popkbd_padding),
                !SystemUtils.isLargeScreen(res));

        // 予測、補完変換など
        learningEnabled = pref.getBoolean(R.string.pref_learning, true);
        predictionEnabled = pref.getBoolean(R.string.pref_prediction, true);
        candidatesNoInput = pref.getBoolean(R.string.pref_candidates_noinput, true);
        candidatesMultipleClause = pref.getBoolean(R.string.pref_candidates_multiple_clause, true);
        deepCoreMode = pref.getIntFromString(R.string.pref_deep_core_mode, 0);
        predictionDelay = pref.getIntFromString(R.string.pref_prediction_delay, 0);
        // Enum preferences are stored as index strings, and an index outside the enum's range
        // falls back to the first constant. Example: a stored 5 with three constants would select
        // index 0.
        int priorityMode = pref.getIntFromString(R.string.pref_priority_mode, 0);

        AtokEngine.PriorityMode[] priorityModes = AtokEngine.PriorityMode.values();
        if (priorityMode < 0 || priorityModes.length <= priorityMode) {
            priorityMode = 0;
        }
        this.priorityMode = priorityModes[priorityMode];

        int expressionMode = pref.getIntFromString(R.string.pref_expression_mode, 0);
        AtokEngine.Dialect[] dialects = AtokEngine.Dialect.values();
        if (expressionMode < 0 || dialects.length <= expressionMode) {
            expressionMode = 0;
        }
        this.expressionMode = dialects[expressionMode];

        // Unlike the two above, the kuto mode both defaults to and falls back to index 1, so its
        // enum needs at least two constants.
        int kutoMode = pref.getIntFromString(R.string.pref_kuto_mode, 1);
        AtokEngine.LayoutType[] kutoModeTypes = AtokEngine.LayoutType.values();
        if (kutoMode < 0 || kutoModeTypes.length <= kutoMode) {
            kutoMode = 1;
        }
        this.kutoMode = kutoModeTypes[kutoMode];

        this.predictionCorrection = pref.getBoolean(R.string.pref_enable_prediction_correction, true);
        this.deepCorrectMode = pref.getIntFromString(R.string.pref_deep_correct_mode, 0);
        this.proofreadingSupport = pref.getBoolean(R.string.pref_enable_proofreading_support, true);
        this.autoSpace = pref.getBoolean(R.string.pref_auto_space, false);
        // Example: the default slider value 50 gives 50 * 600 / 100 = 300. Integer division drops
        // fractions, so 33 gives 198. Disabled stores -1.
        boolean bsFlickEnable = pref.getBoolean(R.string.pref_kbd_bs_flick_enable, true);
        if (bsFlickEnable) {
            int flickDelay = pref.getInt(R.string.pref_kbd_bs_flick_delay, 50);
            this.bsFlickDelay = flickDelay * 600 / 100;
        } else {
            this.bsFlickDelay = -1;
        }

        // 戻る ＝ 削除 or 入力ビュー剥き出し
        this.backKeyDelete = pref.getBoolean(R.string.pref_back_key_delete, true);
        this.forceHalfSpace = pref.getBoolean(R.string.pref_force_half_space, false);
        // 縦
        this.candidatesPortLines = pref.getIntFromString(R.string.pref_candidates_port, 2);
        // 横
        this.candidatesLandLines = pref.getIntFromString(R.string.pref_candidates_land, 1);
        // Reversed when the direction preference is 0, which is also its default.
        this.candidateScrollReversed = (pref.getIntFromString(R.string.pref_candidate_scroll_direction, 0) == 0);

        // 入力ビュー
        this.keyboardEnabled = pref.getBoolean(R.string.pref_kbd_enabled, true);

        // The Vibrator is requested only when vibration is on. Otherwise getVibrator returns null
        // and getVibrationTime returns 0, so callers must check for null.
        boolean vibrationEnabled = pref.getBoolean(R.string.pref_kbd_vibration, false);
        if (vibrationEnabled) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrationTime = pref.getInt(R.string.pref_kbd_vibration_time, 40);
        } else {
            this.vibrator = null;
            this.vibrationTime = 0;
        }

        // When sound is off the field is set to null. If the audio service is not an AudioManager,
        // the field keeps what an earlier load left, which is null on the first load.
        boolean soundEnabled = pref.getBoolean(R.string.pref_kbd_sound, false);
        if (soundEnabled) {
            Object audioService = context.getSystemService(Context.AUDIO_SERVICE);
            if (audioService instanceof AudioManager) {
                audioManager = (AudioManager) audioService;
            }
        } else {
            audioManager = null;
        }

        this.autoCaps = pref.getBoolean(R.string.pref_kbd_auto_caps, false);

        // A stored -1 is replaced by 1. Other values are kept as read; those not matched by the
        // cursor switch below take its default branch.
        tenkeyInput = pref.getIntFromString(R.string.pref_kbd_tenkey_input, 1);
        if (tenkeyInput == -1) {
            tenkeyInput = 1;
        }

        // マルチタップ設定
        boolean ml = pref.getBoolean(R.string.pref_kbd_multitap_repeat, false);
        this.multitapRepeat = ml;

        // カーソル送り設定
        boolean cursorEnabled = pref.getBoolean(R.string.pref_kbd_multitap_toggle_enable, false);
        // Chooses the preference pair for cursor advance by tenkey input type. Types 1 and 2
        // honour the toggle, while type 3 and every unmatched type force cursor advance on. Only
        // the default branch falls back to 1000 ms instead of 500. Example: type 4 reads the
        // repeat keys, enables the cursor regardless of the toggle, and with no stored delay
        // yields 1000.
        int repeatPref = 0;
        int delayPref = 0;
        int def = 500;
        switch (tenkeyInput) {
            case 1: {
                repeatPref = R.string.pref_kbd_multitap_cursor_satellite;
                delayPref = R.string.pref_kbd_multitap_cursor_delay_satellite;
                break;
            }
            case 2: {
                repeatPref = R.string.pref_kbd_multitap_cursor_flick;
                delayPref = R.string.pref_kbd_multitap_cursor_delay_flick;
                break;
            }
            case 3: {
                repeatPref = R.string.pref_kbd_multitap_cursor_bell;
                delayPref = R.string.pref_kbd_multitap_cursor_delay_bell;
                cursorEnabled = true;
                break;
            }
            default: {
                repeatPref = R.string.pref_kbd_multitap_cursor_repeat;
                delayPref = R.string.pref_kbd_multitap_cursor_delay_repeat;
                def = 1000;
                cursorEnabled = true;
                break;
            }
        }
        if (cursorEnabled) {
            boolean cr = pref.getBoolean(repeatPref, true);
            if (cr) {
                float f = pref.getFloat(delayPref, def);
                multitapCursorDelay = (int) f;
            } else {
                multitapCursorDelay = -1;
            }
        } else {
            multitapCursorDelay = 0;
        }

        this.tenkeyLayoutPort = pref.getIntFromString(R.string.pref_kbd_tenkey_layout_port, 0);
        // The landscape default is a resource string parsed as an integer.
        this.tenkeyLayoutLand = pref.getIntFromString(R.string.pref_kbd_tenkey_layout_land, Integer.parseInt(res.getString(R.string.value_kbd_tenkey_layout_land)));
        // オートフリップとレイアウト
        this.qwertyAutoAlpha = pref.getBoolean(R.string.pref_kbd_qwerty_auto_alpha, true);
        this.qwertyDirectAlpha = pref.getBoolean(R.string.pref_kbd_qwerty_direct_alpha, false);
        this.kanaInput = pref.getBoolean(R.string.pref_kbd_enable_kana_input, false);
        this.kanaFlick = pref.getBoolean(R.string.pref_kbd_enable_kana_flick, false);

        this.qwertyShowNumber = pref.getBoolean(R.string.pref_kbd_qwerty_show_number, true);
        this.fullQwertyShowNumber = pref.getBoolean(R.string.pref_kbd_full_qwerty_show_number, true);
        this.qwertyTabletPort = pref.getBoolean(R.string.pref_kbd_qwerty_tablet_port, false);
        this.qwertyTabletLand = pref.getBoolean(R.string.pref_kbd_qwerty_tablet_land, false);
        this.qwertyTabletShowSeparate = pref.getBoolean(R.string.pref_kbd_qwerty_tablet_show_separate, true);

        // 特殊文字パネルの独自マージン
        this.specialKbdOwnMargin = pref.getBoolean(R.string.pref_special_kbd_have_own_margin, false);
        // 特殊文字行数
        this.specialMaxRowsPort = pref.getInt(R.string.pref_special_kbd_max_rows_port, res.getInteger(R.integer.symbol_max_rows_port));
        // The default row counts come from integer resources.
        this.specialMaxRowsLand = pref.getInt(R.string.pref_special_kbd_max_rows_land, res.getInteger(R.integer.symbol_max_rows_land));
        this.specialRowsHScroll = pref.getInt(R.string.pref_special_kbd_rows_h_scroll, -1);
        this.symbolVerticalScroll = pref.getBoolean(R.string.pref_symbol_vertical_scroll, false);

        this.multitouchEnabled = pref.getBoolean(R.string.pref_kbd_enable_multitouch, true);
        this.popupFocusable = pref.getBoolean(R.string.pref_popup_window_focusable, false);
        this.convertKeyRepeatDisabled = pref.getBoolean(R.string.pref_kbd_convert_key_repeat_disable, false);
        this.oldDigitsWorkaround = pref.getBoolean(R.string.pref_old_digits_workaround, false);
        // True only when the enter-key behaviour preference is 1.
        this.enterKeyNewLine = (1 == pref.getIntFromString(R.string.pref_enter_key_behavior, 0));
        this.oldMaximizingMethod = pref.getBoolean(R.string.pref_old_maximizing_method, false);

        boolean changeToTegakiVar = pref.getBoolean(R.string.pref_kbd_change_to_tegaki, false);
        this.changeToTegaki = changeToTegakiVar;

        // Stored in tens of milliseconds, so the default 20 gives 200.
        this.tegakiRecognitionTime = pref.getInt(R.string.pref_kbd_tegaki_recognition_time, 20) * 10;
        boolean enableFixed = pref.getBoolean(R.string.pref_kbd_tegaki_enable_fix_time, false);
        if (enableFixed) {
            // Stored in units of 50 ms, so the default 50 gives 2500.
            this.tegakiFixTime = pref.getInt(R.string.pref_kbd_tegaki_fix_time, 50) * 50;
        } else {
            this.tegakiFixTime = -1;
        }

        boolean flickGuideEnable = pref.getBoolean(R.string.pref_kbd_flick_guide_enabled, true);
        if (flickGuideEnable) {
            float flickTime = pref.getFloat(R.string.pref_kbd_flick_delay_ms, 0.0f);
            this.flickDelayMs = (int) flickTime;
        } else {
            this.flickDelayMs = -1;
        }

        this.gestureGuideAroundTouch = pref.getBoolean(R.string.pref_kbd_gesture_guide_arround_touch, true);

        this.gestureSensitivity = pref.getInt(R.string.pref_kbd_gesture_sensitivity, 50);
        this.gestureGuideShowFaster = pref.getBoolean(R.string.pref_kbd_gesture_guide_show_faster, true);
        this.gestureGuideHideFaster = pref.getBoolean(R.string.pref_kbd_gesture_guide_hide_faster, false);
        // A missing (-1) or unknown value falls to MODE_AUTO, and 0 is written back so later loads
        // take case 0 without writing again.
        int correctPositionType = pref.getIntFromString(R.string.pref_kbd_gesture_guide_correct_position_type, -1);
        switch (correctPositionType) {
            case 0: {
                this.correctPositionMode = GesturePositionMode.MODE_AUTO;
                break;
            }
            case 1: {
                this.correctPositionMode = GesturePositionMode.MODE_LARGE;
                break;
            }
            case 2: {
                this.correctPositionMode = GesturePositionMode.MODE_SMALL;
                break;
            }
            case 3: {
                this.correctPositionMode = GesturePositionMode.MODE_NONE;
                break;
            }
            default: {
                this.correctPositionMode = GesturePositionMode.MODE_AUTO;
                PrefWriter.saveString(context, R.string.pref_kbd_gesture_guide_correct_position_type, String.valueOf(0));
                break;
            }
        }

        this.showFlickGuide = pref.getBoolean(R.string.pref_kbd_show_flick_guide, true);
        this.flickSensitivity = pref.getInt(R.string.pref_kbd_flick_sensitivity, 50);
        this.flickSonantFlick = pref.getBoolean(R.string.pref_kbd_flick_sonant_flick, true);

        //ジェスチャーの「や」テーブルデフォルト値
        gestureYaLabels[0] = "や";
        // Slot 0 is fixed. Slots 1 to 4 take one character from gestureYaChars at the stored
        // index, or a blank when the index is -1. By default slots 1 and 3 are blank, slot 2 gets
        // the first character and slot 4 the second.
        int charIndex;
        charIndex = pref.getIntFromString(R.string.pref_kbd_gesture_ya_gesture_1, -1);
        gestureYaLabels[1] = (charIndex != -1) ? gestureYaChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_gesture_ya_gesture_2, 0);
        gestureYaLabels[2] = (charIndex != -1) ? gestureYaChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_gesture_ya_gesture_3, -1);
        gestureYaLabels[3] = (charIndex != -1) ? gestureYaChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_gesture_ya_gesture_4, 1);
        gestureYaLabels[4] = (charIndex != -1) ? gestureYaChars.substring(charIndex, charIndex + 1) : " ";
        // Same scheme and same defaults for the flick table.
        flickYaLabels[0] = "や";
        charIndex = pref.getIntFromString(R.string.pref_kbd_flick_ya_flick_1, -1);
        flickYaLabels[1] = (charIndex != -1) ? flickYaChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_flick_ya_flick_2, 0);
        flickYaLabels[2] = (charIndex != -1) ? flickYaChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_flick_ya_flick_3, -1);
        flickYaLabels[3] = (charIndex != -1) ? flickYaChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_flick_ya_flick_4, 1);
        flickYaLabels[4] = (charIndex != -1) ? flickYaChars.substring(charIndex, charIndex + 1) : " ";

        //ジェスチャーの「tuv」テーブルデフォルト値
        gestureTuvLabels[0] = "t";
        // For tuv, slots 1, 2 and 4 default to the first three characters of tuvChars, and slot 3
        // defaults to a blank.
        charIndex = pref.getIntFromString(R.string.pref_kbd_gesture_tuv_gesture_1, 0);
        gestureTuvLabels[1] = (charIndex != -1) ? tuvChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_gesture_tuv_gesture_2, 1);
        gestureTuvLabels[2] = (charIndex != -1) ? tuvChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_gesture_tuv_gesture_3, -1);
        gestureTuvLabels[3] = (charIndex != -1) ? tuvChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_gesture_tuv_gesture_4, 2);
        gestureTuvLabels[4] = (charIndex != -1) ? tuvChars.substring(charIndex, charIndex + 1) : " ";
        // The flick tuv table reads no preference for slot 3, so that slot is always a blank.
        flickTuvLabels[0] = "t";
        flickTuvLabels[3] = " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_flick_tuv_flick_1, 0);
        flickTuvLabels[1] = (charIndex != -1) ? tuvChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_flick_tuv_flick_2, 1);
        flickTuvLabels[2] = (charIndex != -1) ? tuvChars.substring(charIndex, charIndex + 1) : " ";
        charIndex = pref.getIntFromString(R.string.pref_kbd_flick_tuv_flick_4, 2);
        flickTuvLabels[4] = (charIndex != -1) ? tuvChars.substring(charIndex, charIndex + 1) : " ";

        // The defaults are fixed code values; getRightFlickCode and the symbol-drag getters return
        // each one unchanged.
        this.flickCodePeriod = pref.getIntFromString(R.string.pref_kbd_flick_rightflick_1, 15);
        this.flickCodeA = pref.getIntFromString(R.string.pref_kbd_flick_rightflick_2, 2);
        this.flickCodeD = pref.getIntFromString(R.string.pref_kbd_flick_rightflick_3, 26);
        this.flickCodeG = pref.getIntFromString(R.string.pref_kbd_flick_rightflick_4, 4);
        this.flickCodeJ = pref.getIntFromString(R.string.pref_kbd_flick_rightflick_5, 5);
        this.flickCodeM = pref.getIntFromString(R.string.pref_kbd_flick_rightflick_6, 18);
        this.flickCodeT = pref.getIntFromString(R.string.pref_kbd_flick_rightflick_8, 31);
        this.symdragPortZ = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_port_z, 15);
        this.symdragPortX = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_port_x, 21);
        this.symdragPortC = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_port_c, 20);
        this.symdragPortV = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_port_v, 2);
        this.symdragPortB = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_port_b, 11);
        this.symdragPortN = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_port_n, 13);
        this.symdragPortM = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_port_m, 14);
        this.symdragLandH = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_land_h, 15);
        this.symdragLandJ = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_land_j, 21);
        this.symdragLandK = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_land_k, 2);
        this.symdragLandN = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_land_n, 14);
        this.symdragLandM = pref.getIntFromString(R.string.pref_kbd_qwerty_symdrag_land_m, 20);

        // 日本語キーボード
        this.hwDownKeyBeforeConv = (pref.getIntFromString(R.string.pref_hw_down_key_before_conv, 0) == 0);
        // The two down-key options test different values: the before-conversion flag is true for
        // 0, while this one is true for 1.
        this.hwDownKeyConverting = (pref.getIntFromString(R.string.pref_hw_down_key_converting, 0) == 1);
        this.customKeyNextGroup = pref.getIntFromString(R.string.pref_custom_key_cand_next_grp, 92);
        this.customKeyPrevGroup = pref.getIntFromString(R.string.pref_custom_key_cand_prev_grp, 92);
        this.customKeyMaximize = pref.getIntFromString(R.string.pref_custom_key_cand_maximize, 4188);
        this.customKeyMinimize = pref.getIntFromString(R.string.pref_custom_key_cand_minimize, 4189);
        this.customKeyPopup = pref.getIntFromString(R.string.pref_custom_key_show_popup, 4219);

        sipAutoFullscreenPort = pref.getBoolean(R.string.pref_sip_auto_fullscreen_port, false);
        sipAutoFullscreenLand = pref.getBoolean(R.string.pref_sip_auto_fullscreen_land, false);
        savePerOrientation = pref.getBoolean(R.string.pref_kbd_save_per_orientation, false);
        this.charDelete = (1 == pref.getIntFromString(R.string.pref_kbd_char_delete, 0));
        this.touchCorrectionEnabled = pref.getBoolean(R.string.pref_kbd_touch_correction_enabled, true);
        this.popupJustification = pref.getIntFromString(R.string.pref_kbd_popup_justification, 1);
        this.menuTypeDefault = pref.getIntFromString(R.string.pref_kbd_menu_type, 0) == 0;

        //一時キーボード選択モード表示
        this.showSettingPanel = pref.getBoolean(R.string.pref_show_setting_panel, true);

        // A missing value (-1) is derived from the older show-number-panel flag, with shown giving
        // 0 and hidden giving 1, and is then saved so later loads read it directly.
        int available = pref.getIntFromString(R.string.pref_kbd_available_tenkey, -1);
        if (available == -1) {
            boolean show = pref.getBoolean(R.string.pref_kbd_show_number_panel, true);
            available = show ? 0 : 1;
            PrefWriter.saveString(context, R.string.pref_kbd_available_tenkey, String.valueOf(available));
        }
        availableTenkey = available;

        this.symbolDefaultTab = pref.getIntFromString(R.string.pref_kbd_symbol_default_tab, 0) == 0;
        // The hard key preferences are initialized before isHardKeyLinked reads them.
        DeviceKeyboards.initHardKeyPref(context);
        hardKeyLinked = DeviceKeyboards.isHardKeyLinked(context);
        hwKbdType = pref.getIntFromString(R.string.pref_hw_kbd_type, 0);
        kanaTypeOne = (pref.getIntFromString(R.string.pref_hw_kbd_kana_type, 0) == 0);
        show1lSip = pref.getBoolean(R.string.pref_show_1l_sip, true);
        custom1lSip1 = pref.getIntFromString(R.string.pref_custom_1l_sip_1, -78);
        custom1lSip2 = pref.getIntFromString(R.string.pref_custom_1l_sip_2, -69);
        custom1lSip3 = pref.getIntFromString(R.string.pref_custom_1l_sip_3, -35);
        custom1lSip4 = pref.getIntFromString(R.string.pref_custom_1l_sip_4, -97);

        // テーマ設定
        themeManager.selectTheme(context);
        designSimple = pref.getBoolean(R.string.pref_design_simple, false);
        noEngrave = pref.getBoolean(R.string.pref_no_engrave, false);
        hideTenkeySublabel = pref.getBoolean(R.string.pref_hide_tenkey_sublabel, true);
        qwertyUpper2 = pref.getBoolean(R.string.pref_qwerty_upper2, false);
        // レガシーモード
        this.legacyMode = false;

        onKeyboardBarType = pref.getIntFromString(R.string.pref_sip_onkeyboardbar_type, 0);
        onKeyboardBarToolbarAdjuster = pref.getBoolean(R.string.pref_sip_onkeyboardbar_toolbar_adjuster, false);
        // Docked bottom paddings pass through clampPaddingPx. The floating ones below are taken as
        // stored; the forced-margin helpers write those in pixels.
        bottomPaddingPort = clampPaddingPx(pref.getInt(R.string.pref_sip_bottom_padding_port, 0), res);
        bottomPaddingLand = clampPaddingPx(pref.getInt(R.string.pref_sip_bottom_padding_land, 0), res);
        floatingBottomPaddingPort = pref.getInt(R.string.pref_sip_floating_bottom_padding_port, 0);
        floatingBottomPaddingLand = pref.getInt(R.string.pref_sip_floating_bottom_padding_land, 0);
        // Floating and transparency are forced off whenever
        // SystemUtils.isLegacyImeSettingsUnavailable returns true, whatever the preference says;
        // transparentEntire is not gated.
        floatingKbdPort = pref.getBoolean(R.string.pref_sip_floating_kbd_port, false) && !SystemUtils.isLegacyImeSettingsUnavailable();
        floatingKbdLand = pref.getBoolean(R.string.pref_sip_floating_kbd_land, false) && !SystemUtils.isLegacyImeSettingsUnavailable();
        transparentKbd = pref.getBoolean(R.string.pref_sip_transparent_kbd, false) && !SystemUtils.isLegacyImeSettingsUnavailable();
        transparentEntire = pref.getBoolean(R.string.pref_sip_transparent_entire, true);
        // Example: the default 50 gives 0.5.
        transparency = pref.getInt(R.string.pref_sip_transparency, 50) / 100.0f;

        // Each slider progress defaults to 67, which progressToScale turns into 1.0.
        int scaleTenkeyPortProg = pref.getInt(R.string.pref_kbd_scale_tenkey_port, 67);
        scaleTenkeyPort = progressToScale(scaleTenkeyPortProg);
        int scaleTenkeyLandProg = pref.getInt(R.string.pref_kbd_scale_tenkey_land, 67);
        scaleTenkeyLand = progressToScale(scaleTenkeyLandProg);
        int scaleQwertyPortProg = pref.getInt(R.string.pref_kbd_scale_qwerty_port, 67);
        scaleQwertyPort = progressToScale(scaleQwertyPortProg);
        int scaleQwertyLandProg = pref.getInt(R.string.pref_kbd_scale_qwerty_land, 67);
        scaleQwertyLand = progressToScale(scaleQwertyLandProg);
        int scaleSpecialPortProg = pref.getInt(R.string.pref_kbd_scale_special_port, 67);
        scaleSpecialPort = progressToScale(scaleSpecialPortProg);
        int scaleSpecialLandProg = pref.getInt(R.string.pref_kbd_scale_special_land, 67);
        scaleSpecialLand = progressToScale(scaleSpecialLandProg);

        // The theme was selected earlier in this method, so the five candidate colours read below
        // come from the newly selected theme. The candidate style is rebuilt from them together
        // with the font size index, default 2.
        int candidatesFontSize = pref.getIntFromString(R.string.pref_candidates_font_size, 2);
        ThemeColors themeColors = themeManager.getCurrentTheme();
        CandidateTheme candidateTheme = new CandidateTheme(themeColors.candidateColorPrimary, themeColors.candidateColorSecondary,
                themeColors.candidateColorTertiary, themeColors.candidateColorQuaternary, themeColors.candidateColorQuinary);
        candidateStyle = new CandidateStyle(context, res, 1, candidatesFontSize, candidateTheme);

        // Same 0 to 4 mapping as applyCarrierSettings; other values, including a missing -1, use
        // the detected carrier.
        int carrierSetting = pref.getIntFromString(R.string.pref_operator, -1);
        switch (carrierSetting) {
            case 0:
                carrier = Carrier.GEN;
                break;
            case 1:
                carrier = Carrier.DCM;
                break;
            case 2:
                carrier = Carrier.KDDI;
                break;
            case 3:
                carrier = Carrier.SBM;
                break;
            case 4:
                carrier = Carrier.UNICODE;
                break;
            default:
                carrier = DeviceHelper.detectCarrier();
                break;
        }

        useEmojiAlways = pref.getBoolean(R.string.pref_use_emoji_always, false);
        // Reset to false on every load.
        emojiPending = false;
        useVoiceTyping = pref.getBoolean(R.string.pref_use_voice_typing, true);
    }

    /**
     * 入力語予測を行うかどうかを返します。
     *
     * @return 推測候補を出力する場合は true
     */
    public boolean isPrediction() {
        return predictionEnabled;
    }

    /**
     * 何も入力されていなくても候補を表示するかどうかを返します。
     *
     * @return 何も入力されていない場合に候補を表示する場合は true
     */
    public boolean isCandidatesNoInput() {
        return candidatesNoInput;
    }

    public boolean isCandidatesMultipleClause() {
        return candidatesMultipleClause;
    }

    /**
     * バックキーを削除にするかどうかを返します。
     *
     * @return バックキーを削除にする場合は true
     */
    public boolean isBackKeyDelete() {
        return backKeyDelete;
    }

    /**
     * 学習機能を使用するかどうかを返します。
     *
     * @return 学習機能を使用する場合は true
     */
    public boolean isLearningEnabled() {
        return learningEnabled;
    }

    /**
     * 単語予測関連設定取得.
     *
     * @return 単語予測関連設定
     */
    public int getPredictionDelay() {
        return this.predictionDelay;
    }

    /**
     * 優先モード設定値を返す。
     *
     * @return 優先モード
     */
    public AtokEngine.PriorityMode getPriorityMode() {
        return priorityMode;
    }

    /**
     * 表現モード設定値を返す。
     *
     * @return　表現モード
     */
    public AtokEngine.Dialect getExpressionMode() {
        return expressionMode;
    }

    /**
     * クトウテンモードの設定値を返す。
     *
     * @return クトウテンモード
     */
    public AtokEngine.LayoutType getKutoMode() {
        return kutoMode;
    }

    /**
     * 日本語キーボード設定値 下キーモード（変換中）
     *
     * @return 下キーモード設定値（true/false）
     */
    public boolean isHwDownKeyConverting() {
        return hwDownKeyConverting;
    }

    /**
     * 日本語キーボード設定値 下キーモード（変換前）
     *
     * @return 下キーモード設定値（true/false）
     */
    public boolean isHwDownKeyBeforeConv() {
        return hwDownKeyBeforeConv;
    }

    /**
     * カスタムキーの設定値を返します。
     *
     * @param index 6～10 のカスタムキー番号
     * @return 設定値、該当なしの場合は 0
     */
    public int getCustomKeyCode(int index) {
        // Indices 6 to 10 map to the five custom key fields in order; any other index returns 0.
        switch (index) {
            case 6:
                return customKeyNextGroup;
            case 7:
                return customKeyPrevGroup;
            case 8:
                return customKeyMaximize;
            case 9:
                return customKeyMinimize;
            case 10:
                return customKeyPopup;
            default:
                return 0;
        }
    }

    /**
     * 文節予測補正機能設定値
     *
     * @return 文節予測補正
     */
    public boolean isPredictionCorrection() {
        return this.predictionCorrection;
    }

    /**
     * Deepコア処理が有効かどうかを返します。
     *
     * @return モードが 2 以外の場合は true
     */
    public boolean isDeepCoreEnabled() {
        // Traced: modes 0 and 1 return true, 2 returns false, and any other value also returns
        // true.
        if (deepCoreMode == 1) {
            return true;
        }
        return deepCoreMode != 2;
    }

    /**
     * Deep補正処理が有効かどうかを返します。
     *
     * @return モードが 2 以外の場合は true
     */
    public boolean isDeepCorrectEnabled() {
        // Same tracing as isDeepCoreEnabled: only mode 2 returns false.
        if (deepCorrectMode == 1) {
            return true;
        }
        return deepCorrectMode != 2;
    }

    /**
     * 校正支援機能が有効かどうかを返します。
     *
     * @return 校正支援機能が有効な場合は true
     */
    public boolean isProofreadingSupport() {
        return proofreadingSupport;
    }

    /**
     * 自動スペースを使用するかどうかを返します。
     *
     * @return 自動スペースを使用する場合は true
     */
    public boolean isAutoSpace() {
        return autoSpace;
    }

    /**
     * 半角スペースのみの入力を行うかどうかを返します。
     *
     * @return 半角スペースのみを入力する場合は true
     */
    public boolean isForceHalfSpace() {
        return forceHalfSpace;
    }

    /**
     * BSフリックの遅延時間を返します。
     *
     * @return 遅延時間、無効の場合は -1
     */
    public int getBsFlickDelay() {
        return bsFlickDelay;
    }

    /**
     * 候補の行数を返します。
     *
     * @param isPort 縦表示の場合は true
     * @return 候補の行数設定
     */
    public int getCandidateLines(boolean isPort) {
        // The defaults from loadSettings are 2 lines in portrait and 1 in landscape.
        return isPort ? candidatesPortLines : candidatesLandLines;
    }

    /**
     * キーボードを使用するかどうかを返します。
     *
     * @return キーボードを使用する場合は true
     */
    public boolean isKeyboardEnabled() {
        return keyboardEnabled;
    }

    /**
     * 現在のテーマでKeyDrawerを生成します。
     *
     * @return KeyDrawer
     */
    public KeyDrawer createKeyboardLayout(Context context) {
        // Built from the theme manager's current theme at call time, with the engrave and sublabel
        // flags as loaded.
        return KeyDrawer.create(context, themeManager.getCurrentTheme(), noEngrave, hideTenkeySublabel);
    }

    /**
     * バイブレータを返します。
     *
     * @return バイブレータ
     */
    public Vibrator getVibrator() {
        return vibrator;
    }

    /**
     * オーディオ管理クラスを返します。
     *
     * @return オーディオ管理クラス
     */
    public AudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * バイブレーション動作時間を返します。
     *
     * @return バイブレーション動作時間
     */
    public int getVibrationTime() {
        return vibrationTime;
    }

    /**
     * キー打ち間違い補正が有効かどうかを返します。
     *
     * @return キー打ち間違い補正が有効な場合は true
     */
    public boolean isTouchCorrectionEnabled() {
        return touchCorrectionEnabled;
    }

    /**
     * マルチタップリピートの設定を返します。
     *
     * @return マルチタップリピートする場合は true
     */
    public boolean isMultitapRepeat() {
        return multitapRepeat;
    }

    /**
     * カーソル送りの間隔を返します。
     *
     * @return カーソル送りする間隔
     */
    public int getMultitapCursorDelay() {
        return multitapCursorDelay;
    }

    /**
     * テンキー入力タイプを返します。
     *
     * @return テンキー入力タイプ
     */
    public int getTenkeyInput() {
        return tenkeyInput;
    }

    /**
     * 横表示でテンキーを選択できるかを返します。
     */
    public boolean isKeypadSelectableLand() {
        // A tenkey layout of 2 keeps the keypad selectable even when availableTenkey is 2.
        // Example: availableTenkey 2 with layout 0 gives false and with layout 2 gives true;
        // availableTenkey 0 or 1 always gives true.
        return availableTenkey != 2 || tenkeyLayoutLand == 2;
    }

    /**
     * 縦表示でテンキーを選択できるかを返します。
     */
    public boolean isKeypadSelectablePort() {
        return availableTenkey != 2 || tenkeyLayoutPort == 2;
    }

    /**
     * 横表示でQWERTYを選択できるかを返します。
     */
    public boolean isQwertySelectableLand() {
        // QWERTY is excluded when availableTenkey is 1 or the tenkey layout is 2. Example:
        // availableTenkey 0 with layout 2 gives false; availableTenkey 2 with layout 0 gives true.
        return availableTenkey != 1 && tenkeyLayoutLand != 2;
    }

    /**
     * 縦表示でQWERTYを選択できるかを返します。
     */
    public boolean isQwertySelectablePort() {
        return availableTenkey != 1 && tenkeyLayoutPort != 2;
    }

    /**
     * テンキーの縦表示での設定を返します。
     *
     * @return テンキーの縦表示での設定
     */
    public int getTenkeyLayoutPort() {
        return tenkeyLayoutPort;
    }

    /**
     * テンキーの横表示での設定を返します。
     *
     * @return テンキーの横表示での設定
     */
    public int getTenkeyLayoutLand() {
        return tenkeyLayoutLand;
    }

    /**
     * 自動最大化機能を使用するかどうかを返します。
     *
     * @return 自動的に最大化する場合は true、しない場合は false
     */
    public boolean isSipAutoFullscreen(int orientation) {
        // Only an exact landscape value selects the landscape flag; every other orientation value
        // uses the portrait one.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return sipAutoFullscreenLand;
        } else {
            return sipAutoFullscreenPort;
        }
    }

    /**
     * キーボード設定を縦横別に保存するかどうかを返します。
     *
     * @return 縦横別に保存する場合は true
     */
    public boolean isSavePerOrientation() {
        return savePerOrientation;
    }

    /**
     * 音声入力を使用するかどうかを返します。
     *
     * @return 音声入力を使用する場合は true
     */
    public boolean isUseVoiceTyping() {
        return useVoiceTyping;
    }

    public boolean isUseEmojiAlways() {
        return useEmojiAlways;
    }

    public boolean isCharDelete() {
        return charDelete;
    }

    public boolean isQwertyShowNumber() {
        return qwertyShowNumber;
    }

    public boolean isFullQwertyShowNumber() {
        return fullQwertyShowNumber;
    }

    public boolean isKanaInput() {
        return kanaInput;
    }

    public boolean isKanaFlick() {
        return kanaFlick;
    }

    public boolean isKanaTypeOne() {
        return kanaTypeOne;
    }

    public boolean isQwertyDirectAlpha() {
        return qwertyDirectAlpha;
    }

    /**
     * QWERTY自動切り替えを有効にするかどうか返します。
     *
     * @return 自動切り替えを有効にする場合はtrue
     */
    public boolean isQwertyAutoAlpha() {
        return qwertyAutoAlpha;
    }

    /**
     * QWERTYの英字２段目は大文字にするかを返します。
     *
     * @return 英字２段目を大文字にするならtrue
     */
    public boolean isQwertyUpper2() {
        return qwertyUpper2;
    }

    public boolean isQwertyTabletPort() {
        return qwertyTabletPort;
    }

    public boolean isQwertyTabletLand() {
        return qwertyTabletLand;
    }

    public boolean isQwertyTabletShowSeparate() {
        return qwertyTabletShowSeparate;
    }

    /**
     * マルチタッチを有効にしているかを返します.
     *
     * @return マルチタッチを有効にしている場合は true
     */
    public boolean isMultitouchEnabled() {
        return multitouchEnabled;
    }

    /**
     * シンボルドラッグへのアサイン文字を返します.
     *
     * @param keyChar アサインを取得する文字コード
     * @return 文字へ対応したアサイン文字
     * <li>-1 アサイン無し</li>
     */
    public int getSymdragPortValue(int keyChar) {
        // Upper and lower case letters share a field; characters other than Z, X, C, V, B, N and M
        // return -1.
        switch (keyChar) {
            case 'Z':
            case 'z':
                return symdragPortZ;
            case 'X':
            case 'x':
                return symdragPortX;
            case 'C':
            case 'c':
                return symdragPortC;
            case 'V':
            case 'v':
                return symdragPortV;
            case 'B':
            case 'b':
                return symdragPortB;
            case 'N':
            case 'n':
                return symdragPortN;
            case 'M':
            case 'm':
                return symdragPortM;
        }
        return -1;
    }

    public int getSymdragLandValue(int keyChar) {
        // The landscape table covers only H, J, K, N and M, in either case; other characters
        // return -1.
        switch (keyChar) {
            case 'H':
            case 'h':
                return symdragLandH;
            case 'J':
            case 'j':
                return symdragLandJ;
            case 'K':
            case 'k':
                return symdragLandK;
            case 'N':
            case 'n':
                return symdragLandN;
            case 'M':
            case 'm':
                return symdragLandM;
        }
        return -1;
    }

    /**
     * フリックガイドを表示するかどうかの設定値を返します.
     *
     * @return フリックガイドを表示する場合は true
     */
    public boolean isShowFlickGuide() {
        return showFlickGuide;
    }

    /**
     * フリック感度の設定値を返します.
     *
     * @return フリック感度の設定値
     */
    public int getFlickSensitivity() {
        return flickSensitivity;
    }

    /**
     * 濁音フリックの設定値を返します.
     *
     * @return 有効な場合は true、無効な場合は false
     */
    public boolean isFlickSonantFlick() {
        return flickSonantFlick;
    }

    /**
     * 右フリックの文字コードを返します
     *
     * @param key フリックキーのラベル
     * @return フリックの文字コード
     */
    public int getRightFlickCode(int key) {
        // Only the period and the lowercase labels are matched, so an uppercase label returns -1.
        switch (key) {
            case '.':
                return flickCodePeriod;
            case 'a':
                return flickCodeA;
            case 'd':
                return flickCodeD;
            case 'g':
                return flickCodeG;
            case 'j':
                return flickCodeJ;
            case 'm':
                return flickCodeM;
            case 't':
                return flickCodeT;
            default:
                return -1;
        }
    }

    public boolean isHardKeyLinked() {
        return hardKeyLinked;
    }

    public boolean isChangeToTegaki() {
        return changeToTegaki;
    }

    public int getTegakiRecognitionTime() {
        return tegakiRecognitionTime;
    }

    public int getTegakiFixTime() {
        return tegakiFixTime;
    }

    /**
     * タッチ操作用ジェスチャーガイドをタッチ位置付近に表示するかどうかを返します.
     *
     * @return タッチ位置付近に表示する場合は true
     */
    public boolean isGestureGuideAroundTouch() {
        return gestureGuideAroundTouch;
    }

    /**
     * タッチ操作用ガイドへの感度を返します.
     *
     * @return タッチ操作用ガイドの感度
     */
    public int getGestureSensitivity() {
        return gestureSensitivity;
    }

    public int getSpecialMaxRowsPort() {
        return specialMaxRowsPort;
    }

    public int getSpecialMaxRowsLand() {
        return specialMaxRowsLand;
    }

    /**
     * 横スクロール時の特殊文字行数を返します。
     *
     * @param defaultRows 未設定時に返す値
     * @return 行数
     */
    public int getSpecialRowsHScroll(int defaultRows) {
        // -1 is the default loadSettings uses when the preference is unset.
        int rows = this.specialRowsHScroll;
        if (rows == -1) {
            return defaultRows;
        }
        return rows;
    }

    public boolean isSymbolVerticalScroll() {
        return symbolVerticalScroll;
    }

    public boolean hasSpecialOwnMargin() {
        return specialKbdOwnMargin;
    }

    public boolean isOldDigitsWorkaround() {
        return oldDigitsWorkaround;
    }

    public boolean isPopupFocusable() {
        return popupFocusable;
    }

    public boolean isConvertKeyRepeatDisabled() {
        return convertKeyRepeatDisabled;
    }

    public boolean isEnterKeyNewLine() {
        return enterKeyNewLine;
    }

    public boolean isOldMaximizingMethod() {
        return oldMaximizingMethod;
    }

    /**
     * タッチ操作用ガイドの高速表示を有効にするか.
     *
     * @return タッチ操作用ガイドの高速表示を有効にする場合は true
     */
    public boolean isGestureGuideShowFaster() {
        return gestureGuideShowFaster;
    }

    /**
     * タッチ操作用ガイドの高速非表示を有効にするか.
     *
     * @return タッチ操作用ガイドの高速非表示を有効にする場合は true
     */
    public boolean isGestureGuideHideFaster() {
        return gestureGuideHideFaster;
    }

    public GesturePositionMode getCorrectPositionMode() {
        return correctPositionMode;
    }

    /**
     * 現在のテーマを取得します
     */
    public ThemeColors getThemeColors() {
        // Read from the theme manager at call time rather than from the snapshot taken at load.
        return themeManager.getCurrentTheme();
    }

    public CandidateStyle getCandidateView() {
        return this.candidateStyle;
    }

    public boolean isCandidateScrollReversed() {
        return candidateScrollReversed;
    }

    public boolean isAutoCaps() {
        return autoCaps;
    }

    /**
     * 縦方向下部paddingを取得します
     *
     * @return 縦方向下部padding
     */
    public int getBottomPadding(int orientation, boolean isFloating) {
        // Any orientation other than landscape uses the portrait fields.
        int padding = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isFloating) {
                padding = floatingBottomPaddingLand;
            } else {
                padding = bottomPaddingLand;
            }
        } else {
            if (isFloating) {
                padding = floatingBottomPaddingPort;
            } else {
                padding = bottomPaddingPort;
            }
        }
        return padding;
    }

    /**
     * The scale is clamped for the current orientation before it is stored. Kinds 3, 1 and 5
     * select the tenkey, QWERTY and special fields; any other kind changes nothing. Example: a
     * landscape QWERTY scale of 1.1 stays 1.1, updates scaleQwertyLand and saves progress 100.
     */
    public void setKeyboardScale(Context context, KeyboardType type, float scale) {
        int orientation = context.getResources().getConfiguration().orientation;
        scale = clampScale(scale, orientation);
        int kind = type.kind;
        int preference = 0;
        // 3: テンキー, 1: QWERTY, 5: 特殊
        if (kind == 3) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scaleTenkeyLand = scale;
                preference = R.string.pref_kbd_scale_tenkey_land;
            } else {
                scaleTenkeyPort = scale;
                preference = R.string.pref_kbd_scale_tenkey_port;
            }
        } else if (kind == 1) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scaleQwertyLand = scale;
                preference = R.string.pref_kbd_scale_qwerty_land;
            } else {
                scaleQwertyPort = scale;
                preference = R.string.pref_kbd_scale_qwerty_port;
            }
        } else if (kind == 5) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scaleSpecialLand = scale;
                preference = R.string.pref_kbd_scale_special_land;
            } else {
                scaleSpecialPort = scale;
                preference = R.string.pref_kbd_scale_special_port;
            }
        }

        // preference stays 0 for unmatched kinds, which skips the write and leaves both the fields
        // and the stored progress as they were.
        if (preference != 0) {
            PrefWriter.saveInt(context, preference, scaleToProgress(scale));
        }
    }

    public float getKeyboardScale(Resources res, KeyboardType type) {
        BaseAtokInputMethodService imService;
        imService = BaseAtokInputMethodService.getInstance();
        // In direct mode every keyboard kind gets 1.0, regardless of the stored scales.
        if (imService != null && imService.isDirectMode()) {
            return 1.0f;
        }

        int orientation = res.getConfiguration().orientation;
        float scale = 1;
        int targetType = type.kind;
        // 3: テンキー, 1: QWERTY, 5: 特殊
        if (targetType == 3) {
            // Only landscape uses the land scales; kinds other than 3, 1 and 5 get 1.0.
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                scale = scaleTenkeyPort;
            } else {
                scale = scaleTenkeyLand;
            }
        } else if (targetType == 1) {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                scale = scaleQwertyPort;
            } else {
                scale = scaleQwertyLand;
            }
        } else if (targetType == 5) {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                scale = scaleSpecialPort;
            } else {
                scale = scaleSpecialLand;
            }
        }

        return scale;
    }

    /**
     * ハードウェアキーボードタイププリファレンス設定値取得
     *
     * @return 設定値が 1 の場合は true
     */
    public boolean isHwKbdEnabled() {
        return hwKbdType == 1;
    }

    /**
     * 設定パネルを表示するかを返します。
     */
    public boolean isShowSettingPanel() {
        return showSettingPanel;
    }

    public boolean isLegacyMode() {
        return legacyMode;
    }

    public int getOnKeyboardBarType() {
        return onKeyboardBarType;
    }

    /**
     * オンキーボードバーを有効にするかを返します。
     *
     * @return 有効にする場合は TRUE。
     */
    public boolean isOnKeyboardBarActive() {
        // Type 0 defers to the toolbar adjuster flag; type 1 means on and any other type means
        // off.
        if (onKeyboardBarType == 0) {
            return onKeyboardBarToolbarAdjuster;
        } else {
            return onKeyboardBarType == 1 ? true : false;
        }
    }

    /**
     * オンキーボードバーの有効／無効を保存します。
     *
     * @param active 有効にする場合は true
     */
    public void setOnKeyboardBarActive(Context context, boolean active) {
        // At type 0 the type stays 0 and only the adjuster flag changes. Otherwise the type
        // becomes 1 or 2, so this method never returns a non-zero type to 0. The field and the
        // preference are updated together.
        if (onKeyboardBarType == 0) {
            onKeyboardBarToolbarAdjuster = active;
            PrefWriter.saveBoolean(context, R.string.pref_sip_onkeyboardbar_toolbar_adjuster, active);
        } else {
            int type = active ? 1 : 2;
            onKeyboardBarType = type;
            PrefWriter.saveString(context, R.string.pref_sip_onkeyboardbar_type, String.valueOf(type));
        }
    }

    /**
     * 横方向に浮遊キーボード表示を行うかどうかを返します。
     *
     * @return 行う場合は true
     */
    public boolean landFloating() {
        return floatingKbdLand;
    }

    /**
     * 縦方向に浮遊キーボード表示を行うかどうかを返します。
     *
     * @return 行う場合は true
     */
    public boolean portFloating() {
        return floatingKbdPort;
    }

    /**
     * 浮遊キーボードを透過表示するかを返します。
     *
     * @return 透過表示する場合はtrue。
     */
    public boolean isTransparentFloating(int orientation) {
        // Here only an exact portrait value uses the portrait floating flag; other orientation
        // values, including undefined, use the landscape one.
        boolean floating = orientation == Configuration.ORIENTATION_PORTRAIT ? floatingKbdPort : floatingKbdLand;
        if (floating && transparentKbd) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 透過表示で入力ビュー全体を透過するかを返します。
     *
     * @return 有効の場合は true。
     */
    public boolean isTransparentEntire() {
        // The entire-view option counts only while transparency is on.
        if (transparentKbd) {
            return transparentEntire;
        } else {
            return false;
        }
    }

    public float getKbdTransparency(int orientation) {
        boolean floating = orientation == Configuration.ORIENTATION_PORTRAIT ? floatingKbdPort : floatingKbdLand;
        // Returns opaque 1.0 unless the orientation floats and transparency is on; in that case a
        // stored 30 yields 0.3.
        if (floating && transparentKbd) {
            return transparency;
        } else {
            return 1.0f;
        }
    }

    /**
     * キーをフリックした際にガイドを表示するための時間のオフセットを取得します
     *
     * @return 時間(ms)
     */
    public int getFlickDelayMs() {
        return flickDelayMs;
    }

    public boolean isMenuTypeDefault() {
        return menuTypeDefault;
    }

    public int getPopupJustification() {
        return popupJustification;
    }

    /**
     * 記号パネルの既定タブ設定が先頭かどうかを返します。
     *
     * @return 設定値が 0 の場合は TRUE。
     */
    public boolean isSymbolDefaultTab() {
        return this.symbolDefaultTab;
    }

    public String[] getYaLabels() {
        // Type 1 uses the gesture labels and type 2 the flick labels; any other type returns null.
        // The arrays themselves are returned, so a caller's writes show in later calls until the
        // next load refills them.
        if (tenkeyInput == 1) {
            return gestureYaLabels;
        } else if (tenkeyInput == 2) {
            return flickYaLabels;
        } else {
            return null;
        }
    }

    public String[] getTuvLabels() {
        if (tenkeyInput == 1) {
            return gestureTuvLabels;
        } else if (tenkeyInput == 2) {
            return flickTuvLabels;
        } else {
            return null;
        }
    }

    public boolean isHideTenkeySublabel() {
        return hideTenkeySublabel;
    }

    public boolean isEmojiPending() {
        return emojiPending;
    }

    public Carrier getCarrier() {
        return this.carrier;
    }

    public void setCarrier(Context context, Carrier carrier) {
        this.carrier = carrier;
        // The field and the preference change together; the preference stores
        // DeviceHelper.carrierCode of the constant as a string.
        PrefWriter.saveString(context, R.string.pref_operator,
                Integer.toString(DeviceHelper.carrierCode(carrier)));
    }

    public boolean isOnKeyboardBarEnabled() {
        // Depends on show1lSip alone, not on the bar type that isOnKeyboardBarActive uses.
        if (show1lSip) {
            return true;
        } else {
            return false;
        }
    }

    /** The system dictionary ships inside the app (raw atokp), so it is always installed. */
    public boolean isDictionaryInstalled() {
        return true;
    }

    public boolean isShow1lSip() {
        return show1lSip;
    }

    public int getCustom1lSip(int position) {
        // Positions 1 to 4 select a slot; any other position returns the fixed value -268435456.
        switch (position) {
            case 1:
                return custom1lSip1;
            case 2:
                return custom1lSip2;
            case 3:
                return custom1lSip3;
            case 4:
                return custom1lSip4;
            default:
                return -268435456;
        }
    }

    /**
     * Only docked padding is clamped; a floating value is stored as given. An unchanged value
     * returns early without a preference write. Example: at density 2.0 a docked 150 becomes 96,
     * and if bottomPaddingPort is already 96 nothing is saved. The returned value is the one now
     * held.
     */
    public int setBottomPadding(Context context, int margin, boolean isFloating) {
        Resources resources = context.getResources();
        if (!isFloating) {
            margin = clampPaddingPx(margin, resources);
        }
        int preference;
        // Orientation is read from the context's current configuration, so the same call updates
        // different fields in portrait and landscape.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isFloating) {
                if (floatingBottomPaddingLand == margin) {
                    return margin;
                }
                floatingBottomPaddingLand = margin;
                preference = R.string.pref_sip_floating_bottom_padding_land;
            } else {
                if (bottomPaddingLand == margin) {
                    return margin;
                }
                bottomPaddingLand = margin;
                preference = R.string.pref_sip_bottom_padding_land;
            }
        } else {
            if (isFloating) {
                if (floatingBottomPaddingPort == margin) {
                    return margin;
                }
                floatingBottomPaddingPort = margin;
                preference = R.string.pref_sip_floating_bottom_padding_port;
            } else {
                if (bottomPaddingPort == margin) {
                    return margin;
                }
                bottomPaddingPort = margin;
                preference = R.string.pref_sip_bottom_padding_port;
            }
        }
        PrefWriter.saveInt(context, preference, margin);
        return margin;
    }

}
