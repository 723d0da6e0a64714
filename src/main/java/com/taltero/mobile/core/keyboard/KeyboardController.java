/*
 * Decides which keyboard the input method shows. It holds the current mode in a KeyboardModeState,
 * resolves that mode to an instance through KeyboardCache, and hands the instance to the
 * AtokKeyboardView. Most entry points (mode-change codes, toggles, editor start and finish,
 * orientation changes) first adjust the mode state and then call applyKeyboard. applyKeyboard
 * applies the password and split-tenkey constraints, swaps the view's keyboard only when the
 * instance differs, records the last regular keyboard per orientation and persists state.
 * Keyboards chosen for certain text variations are stored in the default SharedPreferences under
 * keys from prefKey. Several entry points return early while no view has been set.
 */
package com.taltero.mobile.core.keyboard;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;

import analytics2.KeyboardUsageCounter;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

public final class KeyboardController {
    /**
     * Set from isTenKeyMode after an explicit shift in onModeChange, and in toggleCompactLayout.
     * While it is true, toggleLayout always shifts with 2.
     */
    private boolean alternateMode;
    private final KeyboardCache keyboardCache = new KeyboardCache();
    private final KeyboardModeState keyboardState = new KeyboardModeState();
    private final KeyboardUsageCounter keyboardStats;
    /**
     * The last regular keyboard for each orientation value 0 to 3, used when leaving a special
     * keyboard. Every slot starts as tenkey hiragana except landscape (index 2), which starts as
     * qwerty hiragana.
     */
    private KeyboardType[] lastKeyboards = {KeyboardType.TENKEY_HIRAGANA, KeyboardType.TENKEY_HIRAGANA, KeyboardType.QWERTY_HIRAGANA, KeyboardType.TENKEY_HIRAGANA};
    private AtokKeyboardView keyboardView;
    private final BaseAtokInputMethodService service;

    /**
     * False while the editor's input type forces a keyboard (number classes or the listed text
     * variations). In that state saveState stores only the per-variation choice, and onFinishInput
     * resets the mode.
     */
    private boolean inputEnabled = true;
    /**
     * The last value passed to onOrientationChanged; it starts false.
     */
    private boolean landscape;
    private boolean qwertySeparated;
    private boolean tenkeyLeftSide;

    public KeyboardController(BaseAtokInputMethodService service) {
        // These start true, but loadState overwrites both from preferences that default to false.
        this.qwertySeparated = true;
        this.tenkeyLeftSide = true;
        this.service = service;
        this.keyboardStats = KeyboardUsageCounter.getInstance(service.getApplicationContext());
    }

    /**
     * inputType keeps the class in its low nibble and the variation in bits 4 to 11. Only the text
     * class (1) with the URI, email, password, visible-password, web-email or web-password
     * variations is saved, which is the same list onStartInput loads for, so saved and loaded keys
     * match.
     */
    private void saveKeyboardForEditor() {
        int currentInputType = this.service.getCurrentInputEditorInfo().inputType;
        int variation = currentInputType & 0xFF0;
        if ((currentInputType & 0xF) == 1
                && (variation == 0x80
                || variation == 0x90
                || variation == 0xE0
                || variation == 0x10
                || variation == 0x20
                || variation == 0xD0)) {
            saveKeyboardPref(variation, this.keyboardState.getMode());
        }
    }

    /**
     * EMPTY is never written. When saving per orientation, the ordinal goes under the current
     * orientation's key. Otherwise the same ordinal is written under both portrait (1) and
     * landscape (2), so either orientation reads it back. Storing ordinals means reordering
     * KeyboardType changes what saved values mean.
     */
    private void saveKeyboardPref(int variation, KeyboardType mode) {
        if (mode != KeyboardType.EMPTY) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.service).edit();
            if (this.service.getInputSettings().isSavePerOrientation()) {
                editor.putInt(prefKey(orientation(), variation), mode.ordinal());
            } else {
                String key1 = prefKey(1, variation);
                String key2 = prefKey(2, variation);
                editor.putInt(key1, mode.ordinal());
                editor.putInt(key2, mode.ordinal());
            }
            editor.commit();
        }
    }

    /**
     * Always flushes the usage counts. It then persists either the general mode state or, while
     * the editor forces a keyboard, only the per-variation choice.
     */
    private void saveState() {
        LogHelper.logDebugTagged(this, "saveState");
        this.keyboardStats.saveCounts();
        if (this.inputEnabled) {
            this.keyboardState.save(this.service, this.service.getInputSettings().isSavePerOrientation());
        } else {
            saveKeyboardForEditor();
        }
    }

    /**
     * The order matters here. The mode state is constrained first, then the emoticon scale is
     * synced from the outgoing keyboard, then the next instance is fetched and the state is pushed
     * to the service. Redraw, icon, notification and saving happen only when the instance actually
     * changes.
     */
    private void applyKeyboard() {
        KeyboardType refKeyboard;
        KeyboardModeState state = this.keyboardState;
        if (!this.landscape) {
            state.setMode(KeyboardType.EMPTY);
        }
        // Password fields allow only sub-states 1 and 4; any other sub-state is switched to 1.
        if (this.service.isPasswordField()) {
            KeyboardType current = state.getMode();
            if (!(current.subState == 1 || current.subState == 4)) {
                state.changeMode(1);
            }
        }
        // In the split tenkey layout, sub-state 4 is replaced: number, phone and datetime classes
        // (2, 4, 3) get sub-state 1, and every other class gets 2.
        if (isTenkeySplitActive() && state.getMode().subState == 4) {
            int inputVariable = this.service.getCurrentInputEditorInfo().inputType & 0xF;
            if (inputVariable == 2 || inputVariable == 4 || inputVariable == 3) {
                state.changeMode(1);
            } else {
                state.changeMode(2);
            }
        }
        AtokBaseKeyboard prev = currentKeyboard();
        // Unless the settings have their own margins, the scale of an outgoing qwerty (group 1) or
        // tenkey (group 3) keyboard is copied to SYMBOL_EMOTICON. This happens before the next
        // keyboard is fetched, so a freshly built emoticon keyboard uses that scale.
        if (!this.service.getInputSettings().hasSpecialOwnMargin() && prev != null && (prev.mode.mode == 3 || prev.mode.mode == 1)) {
            Resources res = this.service.getResources();
            KeyboardSettings settings = this.service.getInputSettings();
            float scale = settings.getKeyboardScale(res, prev.mode);
            if (scale != settings.getKeyboardScale(res, KeyboardType.SYMBOL_EMOTICON)) {
                settings.setKeyboardScale(this.service, KeyboardType.SYMBOL_EMOTICON, scale);
            }
        }
        KeyboardType mode = state.getMode();
        AtokBaseKeyboard next = this.keyboardCache.getKeyboard(this.keyboardView, mode);
        int orientation = orientation();
        state.applyToService(this.service);
        // Compared by identity: the same cached instance means nothing is redrawn or saved.
        if (prev != next) {
            LogHelper.logInfoTagged(this, "reset");
            if (prev != null) {
                refKeyboard = prev.mode;
                // Keyboards in group 5 are not recorded, so restoreDefaultKeyboard returns to the
                // last keyboard outside that group; onAttached is still called on the outgoing
                // keyboard.
                if (refKeyboard.mode != 5) {
                    this.lastKeyboards[orientation] = refKeyboard;
                }
                prev.onAttached();
            }
            this.keyboardView.setKeyboard(next);
            boolean separate = false;
            KeyboardSettings settings = this.service.getInputSettings();
            // Pinch mode is on only for group 1, with the separated preference set and the tablet
            // setting for the current orientation enabled (landscape 2 or portrait 1).
            if (isHiraganaKeyboard() && isQwertySeparated()) {
                if ((settings.isQwertyTabletLand() && orientation == 2) || (settings.isQwertyTabletPort() && orientation == 1)) {
                    separate = true;
                }
            }
            this.keyboardView.getPainter().reset();
            this.keyboardView.setPinchMode(separate);
            this.service.setIconResource(state.getIconResId(this.service));
            this.service.notifyKeyboardMode(mode.mode);
            saveState();
        }
    }

    /**
     * A configuration with no touchscreen (value 1) is never large. Otherwise the result depends
     * only on whether the height in pixels reaches the sip_minimum_height dimension.
     */
    public static boolean isLargeScreen(Resources resources, DisplayMetrics metrics) {
        Configuration configuration = resources.getConfiguration();
        if (configuration.touchscreen == 1) {
            return false;
        }
        if (configuration.keyboard != 3) {
        }
        int ch = metrics.heightPixels;
        return ch >= resources.getDimensionPixelSize(R.dimen.sip_minimum_height);
    }

    /**
     * Does nothing without a view or when the mode is unchanged, so an equal request never reaches
     * applyKeyboard.
     */
    private void changeKeyboard(KeyboardType mode) {
        LogHelper.logInfoTagged(this, "changeKeyboard : " + mode);
        if (this.keyboardView == null) {
            return;
        }
        KeyboardModeState state = this.keyboardState;
        if (state.getMode() != mode) {
            LogHelper.logInfoTagged(this, "changeKeyboard : " + mode);
            state.setMode(mode);
            applyKeyboard();
        }
    }

    /**
     * For example, orientation 1 and variation 0x80 give the key "1inputType_80".
     */
    private String prefKey(int orientation, int inputClass) {
        return new StringBuffer().append(Integer.toString(orientation)).append("inputType_").append(Integer.toHexString(inputClass)).toString();
    }

    private AtokBaseKeyboard currentKeyboard() {
        if (this.keyboardView == null) {
            return null;
        }
        return (AtokBaseKeyboard) this.keyboardView.getKeyboard();
    }

    private int orientation() {
        return this.service.getResources().getConfiguration().orientation;
    }

    /**
     * Reads the current orientation's key, which works in both save modes because the shared mode
     * writes both keys. A missing value, or an ordinal outside the enum's range, falls back to
     * QWERTY_ALPHABET.
     */
    private KeyboardType loadSavedKeyboard(int inputType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.service);
        String key = prefKey(orientation(), inputType);
        int defaultOrdinal = KeyboardType.QWERTY_ALPHABET.ordinal();
        int ordinal = sp.getInt(key, defaultOrdinal);
        KeyboardType[] values = KeyboardType.values();
        if (ordinal < 0 || ordinal >= values.length) {
            ordinal = defaultOrdinal;
        }
        return values[ordinal];
    }

    /**
     * inputType 0 leaves the keyboard free. For example, inputType 0x81 splits into class 1 and
     * variation 0x80, which is a listed variation, so the saved keyboard is loaded and
     * inputEnabled becomes false. Classes 2 to 4 force TENKEY_NUMBER. With no view, nothing
     * happens at all.
     */
    public void onStartInput(EditorInfo attribute) {
        if (this.keyboardView != null) {
            int inputValue = attribute.inputType;
            int inputVariable = inputValue & 0xf;
            inputValue &= 0xff0;
            LogHelper.logInfoTagged(this, "notifyEditorClass : class=" + inputVariable + ", variation=" + inputValue);
            if (attribute.inputType == 0) {
                this.inputEnabled = true;
                this.keyboardView.setEnabled(true);
                return;
            }
            switch (inputVariable) {
                case 1:
                    this.inputEnabled = true;
                    if (inputValue == 0x10 || inputValue == 0x20 || inputValue == 0x80 || inputValue == 0x90 || inputValue == 0xD0 || inputValue == 0xE0) {
                        this.inputEnabled = false;
                        changeKeyboard(loadSavedKeyboard(inputValue));
                    }
                    this.keyboardView.setEnabled(true);
                    return;
                case 2:
                case 3:
                case 4:
                    this.inputEnabled = false;
                    changeKeyboard(KeyboardType.TENKEY_NUMBER);
                    this.keyboardView.setEnabled(true);
                    return;
                default:
                    this.inputEnabled = true;
                    this.keyboardView.setEnabled(true);
                    return;
            }
        }
    }

    /**
     * Saves under the old configuration first. It then records the new orientation as the state's
     * sub-state and clears both the cache and the mode, so the next apply rebuilds.
     */
    public void onConfigurationChanged(Configuration configuration) {
        LogHelper.logInfoTagged(this, "onConfigurationChanged : orient = " + configuration.orientation);
        saveState();
        if (this.keyboardView != null) {
            this.keyboardView.keyboardGestureHandler.clearViews();
        }
        this.keyboardState.setSubState(configuration.orientation);
        resetLayoutState(true);
    }

    /**
     * Saves before clearing the mode, so a keyboard forced by the editor is stored but not kept as
     * the current mode. The cast is valid because createKeyboard builds group 1 as QwertyKeyboard.
     */
    public void onFinishInput(boolean isUnbind) {
        saveState();
        if (!this.inputEnabled) {
            this.keyboardState.setMode(KeyboardType.EMPTY);
        }
        AtokBaseKeyboard keyboard = currentKeyboard();
        if (keyboard != null && keyboard.mode.mode == 1) {
            ((QwertyKeyboard) keyboard).cancelSymbolMode();
        }
    }

    /**
     * Acts only when no keyboard is shown or its panel is selected. Bits 8 to 11 give the target
     * group, bits 12 to 15 the sub-state and bits 16 to 19 the shift; higher bits are not read.
     * For example, 0xF0002300 yields group 3, sub-state 2 and no shift. A code with all three
     * fields zero returns false.
     */
    public boolean onModeChange(int codes) {
        AtokBaseKeyboard keyboard = currentKeyboard();
        if (keyboard == null || keyboard.isPanelSelected()) {
            KeyboardType mode = this.keyboardState.getMode();
            int currentMode = mode.mode;
            int rightMode = (codes & 0xF00) >> 8;
            int subMode = (61440 & codes) >> 12;
            int shiftAfter = (codes & 0xF0000) >> 16;
            LogHelper.logInfoTagged(this, "onModeChange : " + rightMode + ", " + subMode + ", " + shiftAfter);
            if (rightMode == 0 && subMode == 0 && shiftAfter == 0) {
                return false;
            }
            // With no sub-state given, the current one is kept; when leaving group 5, the last
            // regular keyboard's sub-state is used instead. Sub-state 4 is not carried into a
            // different group and becomes 1.
            if (subMode == 0) {
                if (currentMode == 5) {
                    subMode = this.lastKeyboards[orientation()].subState;
                } else {
                    subMode = this.keyboardState.getMode().subState;
                }
                if (currentMode != rightMode && subMode == 4) {
                    subMode = 1;
                }
            }
            // Switching from a special keyboard to group 2 first leaves the SIP layout.
            if (rightMode == 2 && currentMode == 5) {
                AtokKeyboardView kv = this.keyboardView;
                if (kv != null && kv.isInSipLayout()) {
                    this.keyboardView.exitSipLayout();
                }
            }
            if (rightMode != 0) {
                this.keyboardState.selectMode(rightMode);
            }
            this.keyboardState.changeMode(subMode);
            // Usage is counted only when the code names a target group.
            if (rightMode != 0) {
                this.keyboardStats.count(this.keyboardState.getMode());
            }
            // An explicit shift wins. Otherwise a change of group resets the shift to 1 and clears
            // alternateMode.
            if (shiftAfter != 0) {
                this.keyboardState.shiftMode(shiftAfter);
                this.alternateMode = this.keyboardState.isTenKeyMode();
            } else {
                if (currentMode != this.keyboardState.getMode().mode) {
                    this.alternateMode = false;
                    this.keyboardState.shiftMode(1);
                }
            }
            applyKeyboard();
            return true;
        }
        return false;
    }

    /**
     * Uses the orientation's selectability settings (1 is portrait). Groups 1 and 2 flip sub-state
     * 1 and 2. Group 3 moves 1 to 4 when full qwerty is selectable or the class is numeric, and to
     * 2 otherwise; it moves 2 to 1 when the keypad is selectable, else to 4, and 4 to 2. Any other
     * group or sub-state returns false unchanged.
     */
    public boolean toggleMode() {
        AtokBaseKeyboard keyboard = currentKeyboard();
        if (keyboard == null || keyboard.isPanelSelected()) {
            KeyboardModeState state = this.keyboardState;
            Resources res = this.service.getResources();
            boolean useTenKey;
            boolean allowQwertyFull;
            if (res.getConfiguration().orientation == 1) {
                KeyboardSettings settings = this.service.getInputSettings();
                useTenKey = settings.isKeypadSelectablePort();
                allowQwertyFull = settings.isQwertySelectablePort();
            } else {
                KeyboardSettings settings = this.service.getInputSettings();
                useTenKey = settings.isKeypadSelectableLand();
                allowQwertyFull = settings.isQwertySelectableLand();
            }
            int currentMode = state.getMode().mode;
            int currentSub = state.getMode().subState;
            // The default of 2 is what tenkey sub-state 1 gets when neither condition holds.
            int next = 2;
            switch (currentMode) {
                case 1:
                    switch (currentSub) {
                        case 1:
                            next = 2;
                            break;
                        case 2:
                            next = 1;
                            break;
                        default:
                            return false;
                    }
                    break;
                case 2:
                    switch (currentSub) {
                        case 1:
                            next = 2;
                            break;
                        case 2:
                            next = 1;
                            break;
                        default:
                            return false;
                    }
                    break;
                case 3:
                    switch (currentSub) {
                        case 1:
                            int vartiable = this.service.getCurrentInputEditorInfo().inputType & 0xF;
                            if (allowQwertyFull || vartiable == 2 || vartiable == 4 || vartiable == 3) {
                                next = 4;
                                break;
                            }
                            break;
                        case 2:
                            if (useTenKey) {
                                next = 1;
                                break;
                            } else {
                                next = 4;
                                break;
                            }
                        case 4:
                            next = 2;
                            break;
                        default:
                            return false;
                    }
                    break;
                default:
                    return false;
            }
            LogHelper.logInfoTagged(this, "onModeChangeToggle : " + next);
            this.keyboardState.changeMode(next);
            applyKeyboard();
            this.keyboardStats.count(this.keyboardState.getMode());
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the displayed keyboard from its own mode, not the state's, after clearing every
     * cached instance. Special keyboard types first save their float height, and a rotation into
     * landscape with high contrast allowed resets the popup menu.
     */
    public void reloadKeyboard(boolean isRotating) {
        if (this.keyboardView != null && currentKeyboard() != null) {
            AtokBaseKeyboard keyboard = this.keyboardView.getAtokKeyboard();
            if (this.keyboardView.isSpecialKeyboardType() && (keyboard instanceof AbstractAtokKeyboard)) {
                ((AbstractAtokKeyboard) keyboard).saveFloatHeight();
            }
            if (isRotating) {
                if (SystemUtils.isHighContrastAllowed() && BaseAtok.getInstance().getResources().getConfiguration().orientation == 2) {
                    KeyboardTouchHandler pm = keyboard.createPopupMenu(this.service);
                    if (pm != null) {
                        pm.reset();
                    }
                }
            }
            this.keyboardCache.clearAll();
            AtokBaseKeyboard nextKeyboard = this.keyboardCache.getKeyboard(this.keyboardView, currentKeyboard().mode);
            this.keyboardView.setKeyboard(nextKeyboard);
        }
    }

    /**
     * The mode is captured before resetLayoutState sets EMPTY. changeKeyboard then sees a
     * difference and reapplies it, unless the captured mode was EMPTY.
     */
    public void resetKeyboard() {
        if (this.keyboardView != null) {
            if (this.keyboardView.isSpecialKeyboardType()) {
                restoreDefaultKeyboard();
            }
            KeyboardType mode = this.keyboardState.getMode();
            resetLayoutState(true);
            changeKeyboard(mode);
        }
    }

    public boolean isQwertySeparated() {
        return this.qwertySeparated;
    }

    /**
     * Shifts with 2 when alternateMode is set, or when the sub-state is 1 and the flag is true;
     * otherwise it shifts with 1. It returns whether the displayed instance changed.
     */
    public boolean toggleLayout(boolean flag) {
        AtokBaseKeyboard keyboard = currentKeyboard();
        if (keyboard == null) {
            return false;
        }
        KeyboardModeState keyboardModeState = this.keyboardState;
        int mode = 1;
        if (this.alternateMode) {
            mode = 2;
            keyboardModeState.shiftMode(mode);
        } else {
            if (keyboardModeState.getMode().subState == 1 && flag) {
                mode = 2;
            }
            keyboardModeState.shiftMode(mode);
        }
        applyKeyboard();
        return keyboard != currentKeyboard();
    }

    /**
     * Drops every cached keyboard, so later requests build new ones for this view.
     */
    public void setKeyboardView(AtokKeyboardView view) {
        this.keyboardCache.clearAll();
        this.keyboardView = view;
    }

    public void toggleCompactLayout() {
        // alternateMode becomes true exactly when the current group is not tenkey, and that value
        // is passed on as toggleLayout's flag.
        this.alternateMode = !this.keyboardState.isTenKeyMode();
        toggleLayout(this.alternateMode);
    }

    /**
     * Only acts in group 1. The cache is cleared and the flag flipped before updateQwertyMode
     * re-applies the mode, so the rebuilt keyboard sees the new value; the preference is written
     * afterwards.
     */
    public void toggleQwertySeparated() {
        if (isHiraganaKeyboard()) {
            clearCache();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.service).edit();
            this.qwertySeparated ^= true;
            updateQwertyMode();
            editor.putBoolean(this.service.getResources().getString(R.string.pref_qwerty_kbd_separated), this.qwertySeparated);
            editor.commit();
        }
    }

    /**
     * Requires a view, since it is used without a null check.
     */
    public void restoreDefaultKeyboard() {
        if (this.keyboardView.isInSipLayout()) {
            this.keyboardView.exitSipLayout();
        }
        KeyboardModeState state = this.keyboardState;
        state.setMode(this.lastKeyboards[orientation()]);
        applyKeyboard();
    }

    /**
     * Re-sends a mode-change code for the current group. In group 1 the target is 2 when the
     * setting to change to tegaki is on, else 3. The sub-state becomes 2 with auto alpha, or with
     * tegaki and keypad off and sub-state 1; otherwise it is kept. Group 3 targets 1 with
     * sub-state 1 under auto alpha. Group 2 targets 3. Other groups restore the default keyboard.
     */
    public void refreshMode() {
        AtokBaseKeyboard keyboard = currentKeyboard();
        if (keyboard == null || keyboard.isPanelSelected()) {
            int currentMode = this.keyboardState.getMode().mode;
            KeyboardSettings settings = this.service.getInputSettings();
            boolean autoSwitch = settings.isQwertyAutoAlpha();
            boolean useTenkey;
            if (this.service.getResources().getConfiguration().orientation == 1) {
                useTenkey = settings.isKeypadSelectablePort();
            } else {
                useTenkey = settings.isKeypadSelectableLand();
            }
            switch (currentMode) {
                case 1:
                    boolean isChangeToTegaki = settings.isChangeToTegaki();
                    int nextCodes = -268435456;
                    if (autoSwitch || (!isChangeToTegaki && !useTenkey && this.keyboardState.getMode().subState == 1)) {
                        nextCodes = -268427264;
                    }
                    if (!settings.hasSpecialOwnMargin()) {
                        // Transient keyboards are dropped under the same no-own-margin condition
                        // in which applyKeyboard copies the scale to SYMBOL_EMOTICON.
                        this.keyboardCache.clearTransient(orientation());
                    }
                    if (isChangeToTegaki) {
                        onModeChange(nextCodes | 0x200);
                        break;
                    }
                    onModeChange(nextCodes | 0x300);
                    break;
                case 3:
                    int bitMask = autoSwitch ? -268431360 : -268435456;
                    if (!settings.hasSpecialOwnMargin()) {
                        this.keyboardCache.clearTransient(orientation());
                    }
                    onModeChange(bitMask | 0x100);
                    break;
                case 2:
                    onModeChange(-268434688);
                    break;
                default:
                    restoreDefaultKeyboard();
                    break;
            }
        }
    }

    /**
     * Applies only when the sub-state actually differs from 1.
     */
    public void switchToKanaMode() {
        if (this.keyboardState.getMode().subState != 1) {
            this.keyboardState.changeMode(1);
            applyKeyboard();
        }
    }

    public void switchToAlphabetMode() {
        if (this.keyboardState.getMode().subState != 2) {
            this.keyboardState.changeMode(2);
            applyKeyboard();
        }
    }

    /**
     * Only acts in the tenkey group. The flag is stored and the cache cleared before
     * updateTenkeyMode re-applies the mode, and then the preference is written.
     */
    public void setTenkeyLeftSide(boolean tenkeyLeftSide) {
        if (isTenkeyKeyboard()) {
            this.tenkeyLeftSide = tenkeyLeftSide;
            clearCache();
            updateTenkeyMode();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.service).edit();
            editor.putBoolean(this.service.getResources().getString(R.string.pref_tenkey_leftside_kbd), this.tenkeyLeftSide);
            editor.commit();
        }
    }

    public void updateQwertyMode() {
        applyQwertyMode(this.service.getInputSettings().isQwertyAutoAlpha());
    }

    /**
     * For example, with auto switching and a current group other than 1, the code is 0xF0001100,
     * meaning group 1 with sub-state 1; otherwise it is 0xF0000100, which keeps the sub-state.
     */
    public void applyQwertyMode(boolean autoSwitch) {
        int flags = -268435456;
        if (!isHiraganaKeyboard() && autoSwitch) {
            flags = -268431360;
        }
        onModeChange(flags | 0x100);
    }

    /**
     * Targets group 3. The sub-state becomes 2 only when auto alpha is on and the current group is
     * not tenkey; otherwise it is kept.
     */
    public void updateTenkeyMode() {
        boolean autoAlpha = this.service.getInputSettings().isQwertyAutoAlpha();
        int flags = -268435456;
        if (!isTenkeyKeyboard() && autoAlpha) {
            flags = -268427264;
        }
        onModeChange(flags | 0x300);
    }

    public void resetLayoutState(boolean resetMode) {
        this.keyboardCache.clearAll();
        if (resetMode) {
            this.keyboardState.setMode(KeyboardType.EMPTY);
        }
    }

    public void clearCache() {
        this.keyboardCache.clearAll();
    }

    /**
     * Reacts only to an actual change. Entering landscape loads the saved state when the mode is
     * EMPTY, and leaving landscape re-applies the keyboard.
     */
    public void onOrientationChanged(boolean nextLandscape) {
        if (nextLandscape != this.landscape) {
            this.landscape = nextLandscape;
            if (this.keyboardView != null) {
                if (nextLandscape) {
                    if (this.keyboardState.getMode() == KeyboardType.EMPTY) {
                        loadState();
                    }
                } else {
                    applyKeyboard();
                }
            }
        }
    }

    /**
     * While bound with direct input off, the off icon replaces the state's icon.
     */
    public int getIconRes() {
        int iconResId = this.keyboardState.getIconResId(this.service);
        if (this.service.isImeBound()) {
            if (!this.service.isDirectInputOn()) {
                return R.drawable.icon_atokoff;
            }
        }
        return iconResId;
    }

    /**
     * The state's sub-state holds an orientation value (set in onConfigurationChanged and
     * loadState), so it indexes lastKeyboards.
     */
    public KeyboardType getLastKeyboard() {
        return this.lastKeyboards[this.keyboardState.getSubState()];
    }

    public boolean isNormalMode() {
        return this.keyboardState.getMode().subState == 1;
    }

    /**
     * In direct mode only sub-state 1 counts. Otherwise the result is true for tenkey sub-state 4,
     * for qwerty sub-state 1 with direct alpha, and for any qwerty keyboard in a password field.
     */
    public boolean isDirectInputMode() {
        KeyboardType current = this.keyboardState.getMode();
        if (this.service.isDirectMode()) {
            return current.subState == 1;
        }
        if (current.subState == 4 && current.mode == 3) {
            return true;
        }
        if (current.mode == 1 && current.subState == 1 && this.service.getInputSettings().isQwertyDirectAlpha()) {
            return true;
        }
        return current.mode == 1 && this.service.isPasswordField();
    }

    public boolean isEditorKeyboard() {
        return !this.inputEnabled;
    }

    public boolean isTenkeySplitActive() {
        // Uses the landscape layout setting when the stored orientation is 2 and the portrait
        // setting otherwise; layout value 2 means split.
        boolean tenKeyLayout = (this.keyboardState.getSubState() == 2
                ? this.service.getInputSettings().getTenkeyLayoutLand() == 2
                : this.service.getInputSettings().getTenkeyLayoutPort() == 2);
        return isTenkeyKeyboard() && tenKeyLayout;
    }

    public boolean isHiraganaKeyboard() {
        return this.keyboardState.getMode().mode == 1;
    }

    public boolean isSpecialKeyboard() {
        return this.keyboardState.getMode().mode == 5;
    }

    public boolean isQwertyKeyboard() {
        return this.keyboardState.getMode().mode == 1;
    }

    public boolean isTenkeyKeyboard() {
        return this.keyboardState.getMode().mode == 3;
    }

    public boolean isTenkeyLeftSide() {
        return this.tenkeyLeftSide;
    }

    /**
     * Reads the two layout preferences, then resets the state and gives it an orientation if it
     * has none before loading. onStartInput runs after the load, so an editor-forced keyboard
     * overrides the restored mode. The shift is reset to 1 before the keyboard is applied and
     * counted.
     */
    public void loadState() {
        LogHelper.logInfoTagged(this, "loadState");
        Resources res = this.service.getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.service);
        this.qwertySeparated = sp.getBoolean(res.getString(R.string.pref_qwerty_kbd_separated), false);
        this.tenkeyLeftSide = sp.getBoolean(res.getString(R.string.pref_tenkey_leftside_kbd), false);
        this.keyboardState.reset();
        if (this.keyboardState.getSubState() == 0) {
            this.keyboardState.setSubState(this.service.getResources().getConfiguration().orientation);
        }
        this.keyboardState.load(this.service);
        onStartInput(this.service.getCurrentInputEditorInfo());
        this.alternateMode = false;
        KeyboardModeState state = this.keyboardState;
        state.shiftMode(1);
        this.service.setIconResource(state.getIconResId(this.service));
        applyKeyboard();
        this.keyboardStats.count(this.keyboardState.getMode());
    }
}
