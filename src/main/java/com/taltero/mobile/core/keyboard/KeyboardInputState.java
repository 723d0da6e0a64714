/*
 * Immutable snapshot of the inputs that decide key labels: the conversion state, the editor's
 * input type and IME options, the active keyboard, and a set of flags and values passed in. The
 * constructor derives the label fields from these inputs once. equals and hashCode cover the raw
 * inputs only, so two snapshots built from the same inputs compare equal.
 */
package com.taltero.mobile.core.keyboard;

import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;

public final class KeyboardInputState {
    final boolean autoCapitalize;
    final boolean autoCorrect;
    final boolean predictive;
    final boolean afterInput;
    final boolean flagF;
    final boolean flagG;
    final boolean flagH;
    final AtokBaseKeyboard state;
    final int inputType;
    final int imeOptions;
    final boolean flagL;
    final boolean flagM;
    final int valueN;
    final int valueO;
    final boolean flagP;
    final AtokEngine.ConversionState mode;

    // Derived from the values above for the key label updates.
    /** Dark themes take the custom icon variants. */
    final boolean customTheme, customArrow, customSpaceLabel;
    /** The 10-key toggle input keeps bracket labels. */
    final boolean forceBracketLabel;
    /** Something is composing: space and the -83 key convert. */
    final boolean converting;
    /** -26 while composing (convert), else 0 (open the panel). */
    final int convertMode;
    /** -95 after a conversion (post-conversion), -98 before it (kana/eisu), else 0. */
    final int postConvertMode;
    final boolean japanese, hasConvertKeys, canPostConvert, canUndo, canRevert, kanaEisuSwitch;

    KeyboardInputState(AtokEngine.ConversionState mode, boolean autoCapitalize, boolean autoCorrect, boolean predictive, boolean flagF, boolean flagG, boolean flagH, AtokBaseKeyboard state, EditorInfo editorInfo, boolean flagL, boolean flagM, int valueN, int valueO, boolean flagP) {
        this.mode = mode;
        this.autoCorrect = autoCorrect;
        this.autoCapitalize = autoCapitalize;
        this.predictive = predictive;
        this.afterInput = mode != AtokEngine.ConversionState.BEFORE_INPUT;
        this.flagF = flagF;
        this.flagG = flagG;
        this.flagH = flagH;
        this.state = state;
        // A null EditorInfo yields 0 for both inputType and imeOptions.
        this.inputType = editorInfo == null ? 0 : editorInfo.inputType;
        // Once input has started, the mask & -256 clears the low eight bits, which hold the IME
        // action (EditorInfo.IME_MASK_ACTION). For example, 0x10000006 becomes 0x10000000.
        this.imeOptions = editorInfo == null ? 0 : mode == AtokEngine.ConversionState.BEFORE_INPUT ? editorInfo.imeOptions : editorInfo.imeOptions & (-256);
        this.flagL = flagL;
        this.flagM = flagM;
        this.valueN = valueN;
        this.valueO = valueO;
        this.flagP = flagP;
        this.customTheme = this.customArrow = this.customSpaceLabel = flagP;
        this.forceBracketLabel = flagF;
        this.converting = this.afterInput;
        this.convertMode = this.afterInput ? -26 : 0;
        // Trace: BEFORE_INPUT gives afterInput false, so every mode field is 0 and every derived
        // flag false. BEFORE_CONVERT gives converted false, postConvertMode -98 and kanaEisuSwitch
        // true. Any other mode gives converted true, postConvertMode -95, and sets canPostConvert
        // and canRevert.
        boolean converted = this.afterInput && mode != AtokEngine.ConversionState.BEFORE_CONVERT;
        this.postConvertMode = converted ? -95 : this.afterInput ? -98 : 0;
        this.japanese = state.mode.charMode == 2;
        // True when the active keyboard holds a key with code -83 or -84.
        this.hasConvertKeys = state.getKeyByCode(-83) != null || state.getKeyByCode(-84) != null;
        this.canPostConvert = converted;
        this.canUndo = flagF;
        this.canRevert = converted;
        this.kanaEisuSwitch = mode == AtokEngine.ConversionState.BEFORE_CONVERT;
    }

    public int getInputClass() {
        // Mask 15 is InputType.TYPE_MASK_CLASS, keeping only the input class bits.
        return this.inputType & 15;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyboardInputState)) {
            return false;
        }
        KeyboardInputState state = (KeyboardInputState) obj;
        // The keyboard is compared by reference, and its hasExtraKeys results are compared as
        // well. None of the derived label fields take part.
        return this.mode == state.mode && this.autoCorrect == state.autoCorrect && this.autoCapitalize == state.autoCapitalize && this.predictive == state.predictive && this.flagF == state.flagF && this.flagG == state.flagG && this.flagH == state.flagH && this.inputType == state.inputType && this.imeOptions == state.imeOptions && this.state == state.state && this.state.hasExtraKeys() == state.state.hasExtraKeys() && this.flagL == state.flagL && this.flagM == state.flagM && this.valueN == state.valueN && this.valueO == state.valueO && this.flagP == state.flagP;
    }

    @Override
    public int hashCode() {
        // Every value hashed here is also compared in equals, which keeps the two consistent. Each
        // of the four flags sets its own byte, from the top byte for autoCapitalize down to the
        // low byte for hasExtraKeys.
        return (this.mode.hashCode() ^ this.imeOptions ^ this.inputType) ^ this.state.hashCode() ^ ((this.autoCapitalize ? -16777216 : 0) | (this.autoCorrect ? 16711680 : 0) | (this.flagF ? 65280 : 0) | (this.state.hasExtraKeys() ? 255 : 0));
    }
}
