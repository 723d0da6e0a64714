/*
 * Tracks the soft keyboard's current layout type, the last input mode picked in each keyboard
 * group, and a sub-state value, and stores the layout and two of the group settings in the default
 * shared preferences under keys prefixed by the screen orientation. load fills the state only
 * while the mode is EMPTY, so it must come before the first save. changeMode and selectMode keep
 * modeSettings in step with the current group, and applyToService pushes the group and input mode
 * to the input method service. getIconResId chooses the status icon from the same state.
 */
package com.taltero.mobile.core.keyboard;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import java.util.Locale;

public final class KeyboardModeState {
    private int subState;
    private KeyboardType mode;
    /**
     * Indexed by KeyboardType group: each slot holds the input mode last chosen in that group, so
     * a group value of 7 or more would overflow this array in changeMode and selectMode.
     */
    private final int[] modeSettings;

    public KeyboardModeState() {
        this.subState = 0;
        this.mode = KeyboardType.EMPTY;
        this.modeSettings = new int[7];
    }

    /**
     * Keys start with the orientation number, so portrait (1) writes "1type", "1mode1" and
     * "1mode3"; only slots 1 and 3 are stored, while load reads all seven.
     */
    private void saveMode(final SharedPreferences.Editor editor, final int orientation) {
        final String orientationKey = Integer.toString(orientation);
        editor.putInt(orientationKey + "type", this.mode.ordinal());
        for (int i = 0; i < this.modeSettings.length; ++i) {
            if (i == 3 || i == 1) {
                editor.putInt(orientationKey + "mode" + i, this.modeSettings[i]);
            }
        }
    }

    /**
     * A hardware keyboard shows only an ATOK on or off icon, whatever the mode. Otherwise the icon
     * follows the current input mode.
     */
    int getIconResId(final BaseAtokInputMethodService baseAtokInputMethodService) {
        boolean hardKeyboardMode = baseAtokInputMethodService.isHardKeyboardMode();
        final int icon_hiragana = R.drawable.icon_hiragana;
        if (hardKeyboardMode) {
            if (baseAtokInputMethodService.isAtokEnabled()) {
                return icon_hiragana;
            }
            return R.drawable.icon_atokoff;
        }
        else {
            // Input modes 1, 2 and 4 get the alphabet, hiragana and number icons; any other value
            // gets the base icon.
            switch (this.mode.inputMode) {

                case 1: {
                    return R.drawable.icon_alphabet;
                }
                case 2: {
                    return icon_hiragana;
                }
                case 4: {
                    if (baseAtokInputMethodService.isHardKeyboardMode()) {
                        return R.drawable.icon_alphabet;
                    }
                    return R.drawable.icon_number;
                }

                default: {
                    return R.drawable.icon_base;
                }

            }
        }
    }

    int getSubState() {
        return this.subState;
    }

    KeyboardType getMode() {
        return this.mode;
    }

    /**
     * subState is left as it is, and because mode goes back to EMPTY, the next load reads the
     * preferences again.
     */
    void reset() {
        this.mode = KeyboardType.EMPTY;
        for (int i = 0; i < this.modeSettings.length; ++i) {
            this.modeSettings[i] = 0;
        }
    }

    public boolean isTenKeyMode() {
        return this.mode.layout == 2;
    }

    public void load(final BaseAtokInputMethodService baseAtokInputMethodService) {
        // Once a mode is set, stored values never overwrite it.
        if (this.mode != KeyboardType.EMPTY) {
            return;
        }
        final int orientation = baseAtokInputMethodService.getResources().getConfiguration().orientation;
        final String orientationKey = Integer.toString(orientation);
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseAtokInputMethodService);
        final int defaultType;
        // Only the exact default locale Locale.JAPAN starts on the hiragana ten-key layout when
        // nothing is stored; any other locale starts on QWERTY alphabet.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            defaultType = KeyboardType.TENKEY_HIRAGANA.ordinal();
        }
        else {
            defaultType = KeyboardType.QWERTY_ALPHABET.ordinal();
        }
        final int storedType = defaultSharedPreferences.getInt(orientationKey + "type", defaultType);
        // A stored ordinal outside the enum, for example after the constants change, falls back to
        // the first constant.
        this.mode = KeyboardType.values()[(storedType >= 0 && storedType < KeyboardType.values().length) ? storedType : 0];
        // Sends the loaded mode through withInputMode, the same step changeMode uses.
        this.mode = this.mode.withInputMode(this.mode.inputMode);
        for (int i = 0; i < this.modeSettings.length; ++i) {
            // The in-memory value is the default, so a missing key keeps what is already there
            // (zero after construction or reset).
            this.modeSettings[i] = defaultSharedPreferences.getInt(orientationKey + "mode" + i, this.modeSettings[i]);
        }
    }

    public void save(final BaseAtokInputMethodService baseAtokInputMethodService, final boolean savePerOrientation) {
        // The empty, symbol, code list, sentence and special input modes are never written, so the
        // stored mode stays the last ordinary layout.
        if (this.mode != KeyboardType.EMPTY && this.mode != KeyboardType.SYMBOL_GENERAL && this.mode != KeyboardType.SYMBOL_EMOTICON && this.mode != KeyboardType.SYMBOL_PICTOGRAM && this.mode != KeyboardType.CODE_LIST && this.mode != KeyboardType.SENTENCE_INPUT && this.mode != KeyboardType.SPECIAL_INPUT) {
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(baseAtokInputMethodService).edit();
            final int orientation = baseAtokInputMethodService.getResources().getConfiguration().orientation;
            this.saveMode(edit, orientation);
            if (!savePerOrientation) {
                // Also store the mode for the other orientation.
                int otherOrientation = Configuration.ORIENTATION_UNDEFINED;
                // Portrait and landscape swap. Any other orientation value leaves
                // ORIENTATION_UNDEFINED, so only the current orientation is written.
                switch (orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE: {
                        otherOrientation = Configuration.ORIENTATION_PORTRAIT;
                        break;
                    }
                    case Configuration.ORIENTATION_PORTRAIT: {
                        otherOrientation = Configuration.ORIENTATION_LANDSCAPE;
                        break;
                    }
                }
                if (otherOrientation != Configuration.ORIENTATION_UNDEFINED) {
                    this.saveMode(edit, otherOrientation);
                }
            }
            // commit writes to storage before it returns.
            edit.commit();
        }
    }

    void shiftMode(final int shift) {
        this.mode = this.mode.withShiftState(shift);
    }

    /**
     * Records the new input mode under its group, so a later selectMode back to this group
     * restores it.
     */
    void changeMode(final int inputMode) {
        this.mode = this.mode.withInputMode(inputMode);
        this.modeSettings[this.mode.group] = this.mode.inputMode;
    }

    void setSubState(final int subState) {
        this.subState = subState;
    }

    void setMode(final KeyboardType mode) {
        this.mode = mode;
    }

    /**
     * Moves to another group and restores the input mode remembered for it, or 0 if none was set
     * or loaded.
     */
    void selectMode(final int group) {
        this.mode = this.mode.withGroup(group);
        this.mode = this.mode.withInputMode(this.modeSettings[this.mode.group]);
    }

    public void applyToService(final BaseAtokInputMethodService baseAtokInputMethodService) {
        baseAtokInputMethodService.setKeyboardMode(this.mode.group, this.mode.inputMode);
        baseAtokInputMethodService.updateInputModeIndicator(this.mode.group, this.mode.inputMode);
    }
}
