package com.taltero.mobile.core.keyboard;

import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.util.ArrayList;

/**
 * Digit popup keyboard — extends TenKeyPopupController.
 * <p>
 * Pressing a digit key (0-9) that has popup characters shows those characters on the digit keys;
 * pressing one of those keys then inputs the character shown on it.
 * <p>
 * Pressing a non-digit key with a positive code and popup characters inserts its popup characters.
 */
public final class DigitPopupKeyboard extends TenKeyPopupController {

    /** Set while the -52 key inserts its popup characters; reported by isLocked(). */
    private static boolean popupActive;

    /** The digit key that triggered the popup. */
    private AtokKey popupKey;

    /** Digit keys with popup characters, in key list order. */
    private final AtokKey[] digitKeys;

    /** Original labels for digit keys (to restore after popup display). */
    private final CharSequence[] originalLabels;

    /** Original subLabel2 strings for digit keys. */
    private final String[] originalTexts;

    /**
     * Scheduled after popup characters are inserted and cancelled before every other dispatch, so
     * at most one callback is pending. Its delay is the multitap cursor delay.
     */
    private final DelayedCallback popupController;

    private final AtokKey leftAuxKey;

    private final AtokKey touTenKey;
    private final AtokKey commaKey;

    public DigitPopupKeyboard(BaseAtokInputMethodService service, AtokBaseKeyboard atokKeyboard) {
        super(service, atokKeyboard);

        // Collect digit keys with popup characters.
        ArrayList<AtokKey> digits = new ArrayList<AtokKey>();
        for (Keyboard.Key k : atokKeyboard.getKeys()) {
            AtokKey key = (AtokKey) k;
            if (isDigitPopupKey(key)) {
                digits.add(key);
            }
        }
        // showPopupCharacters puts popup character i on digitKeys[i], so every popup string must
        // be at least digitKeys.length long, or charAt throws.
        digitKeys = digits.toArray(new AtokKey[digits.size()]);
        leftAuxKey = atokKeyboard.getKeyByCode(-52);

        touTenKey = atokKeyboard.getKeyByCode('\u3001');  // 、
        commaKey = atokKeyboard.getKeyByCode(',');

        // Save original labels.
        originalLabels = new CharSequence[digitKeys.length];
        // Captured once here. restoreKeys writes these values back, which overwrites any later
        // change to the label or subLabel2 of these keys.
        originalTexts = new String[digitKeys.length];
        for (int i = 0; i < digitKeys.length; i++) {
            originalLabels[i] = digitKeys[i].label;
            originalTexts[i] = digitKeys[i].subLabel2;
        }

        KeyboardSettings inputSettings = service.getInputSettings();
        popupController = new DelayedCallback(this, inputSettings.getMultitapCursorDelay());
    }

    // ── Popup activation ──────────────────────────────────────────────

    /** Key is a digit key with popup characters. */
    private boolean isDigitPopupKey(Keyboard.Key key) {
        if (key == null) return false;
        // In inputStyle 4 no key counts as a digit popup key, so the popup display never opens.
        if (keyboardView.mode.inputStyle == 4)
            return false;
        if (key.popupCharacters == null) return false;
        int code = key.codes[0];
        return ('0' <= code && code <= '9');
    }

    private void handleNonDigitKey(AtokKey key) {
        int keyCode = key.getCode();
        boolean hasPopup = keyCode > 0;
        // popupActive is static, so every instance shares it. -52 turns it on only when it is
        // already on or before any input; otherwise -52 is dispatched as a plain key.
        if (keyCode == -52) {
            if (popupActive || getEngineMode() == AtokEngine.ConversionState.BEFORE_INPUT) {
                popupActive = true;
                hasPopup = true;
            } else {
                hasPopup = false;
            }
        } else if (keyCode == -19
                || keyCode == -18) {
            // these keys leave popupActive unchanged
        } else {
            // Any key other than -52, -19 and -18 ends the -52 sequence.
            popupActive = false;
        }

        // Reached for non-positive codes and for -52 when it is not activating. -19 and -52 still
        // restart the delayed callback after dispatch.
        if (!hasPopup) {
            popupController.cancel();
            super.dispatchKey(key);
            if (keyCode == -19 || keyCode == -52) {
                popupController.schedule();
            }
            return;
        }

        CharSequence popupChars = key.popupCharacters;
        // A positive code with no popup characters is dispatched like an ordinary key.
        if (popupChars == null || popupChars.length() == 0) {
            popupController.cancel();
            super.dispatchKey(key);
            return;
        }

        popupController.cancel();
        commitSequence(popupChars);
        popupController.schedule();
    }

    // ── Display adjustment ────────────────────────────────────────────

    /** Place popup characters on the digit keys for browsing. */
    private void showPopupCharacters(AtokKey key) {
        popupKey = key;
        CharSequence chars = key.popupCharacters;

        // Place each character on the corresponding digit key (positionally).
        for (int i = 0; i < digitKeys.length; i++) {
            AtokKey dk = digitKeys[i];
            String ch = Character.toString(chars.charAt(i));
            dk.setLabel(ch);
            dk.subLabel2 = "";
            // An ideographic space marks an empty slot, and that key stays disabled until
            // restoreKeys.
            if ("\u3000".equals(ch)) {
                dk.enabled = false;
            }
        }

        if (leftAuxKey != null) {
            leftAuxKey.enabled = false;
        }
        if (touTenKey != null) {
            touTenKey.enabled = false;
        }
        if (commaKey != null) {
            commaKey.enabled = false;
        }

        keyboardView.keyboardView.invalidate();
    }

    // ── Gesture dispatch ──────────────────────────────────────────────

    @Override
    public void onPress(AtokKey key, int x, int y, TouchEventInfo.HitTestResult hitResult) {
        if (key == null || !key.enabled) {
            super.onPress(key, x, y, hitResult);
            return;
        }
        // While the popup is shown, a non-digit key gets pressed feedback and a key-down notice
        // without the superclass press handling. handleKey and handleKeyUp skip it too.
        if (popupKey != null && !isDigitPopupKey(key)) {
            if (!key.pressed) {
                key.onPressed();
                keyboardView.invalidateKey(key);
            }
            playPressEffect(key);
        } else {
            super.onPress(key, x, y, hitResult);
        }
    }

    @Override
    public void onRelease(AtokKey key, int x, int y) {
        if (key == null || !key.enabled) {
            super.onRelease(key, x, y);
            return;
        }
        if (popupKey != null && !isDigitPopupKey(key)) {
            restoreKeys();
        }
        super.onRelease(key, x, y);
    }

    /** Restore original labels and enabled state. */
    void restoreKeys() {
        // Does nothing when no popup is shown, so callers may call it unconditionally.
        if (popupKey == null) return;

        for (int i = 0; i < digitKeys.length; i++) {
            AtokKey dk = digitKeys[i];
            dk.setLabel(originalLabels[i]);
            dk.subLabel2 = originalTexts[i];
            dk.enabled = true;
        }
        if (leftAuxKey != null) {
            leftAuxKey.enabled = true;
        }
        if (touTenKey != null) {
            touTenKey.enabled = true;
        }
        if (commaKey != null) {
            commaKey.enabled = true;
        }

        keyboardView.keyboardView.invalidate();
        popupKey = null;
    }

    // ── Popup state ───────────────────────────────────────────────────

    @Override
    public final boolean isLocked() {
        return popupActive;
    }

    @Override
    protected final void dispatchKey(AtokKey key) {
        // Disabled keys, including blank popup slots, are dispatched normally and close the popup.
        if (key == null || !key.enabled) {
            super.dispatchKey(key);
            restoreKeys();
            return;
        }

        if (popupKey != null) {
            // Popup display is active.
            if (isDigitPopupKey(key)) {
                // Input the popup character shown on this key.
                popupActive = false;
                // The label holds the character placed by showPopupCharacters.
                sendKeyCode(key.label.charAt(0));
            } else {
                handleNonDigitKey(key);
            }
            // Any enabled key pressed during the popup closes it.
            restoreKeys();
        } else {
            // Popup display not active.
            if (isDigitPopupKey(key)) {
                // Digit key → enter popup display directly.
                showPopupCharacters(key);
                popupController.cancel();
                // Fired at once instead of after the delay.
                popupController.fire();
            } else {
                handleNonDigitKey(key);
            }
        }
    }

    @Override
    protected void handleKey(AtokKey key, boolean pressed) {
        if (key == null || !key.enabled) {
            super.handleKey(key, pressed);
            return;
        }
        if (popupKey == null || isDigitPopupKey(key)) {
            super.handleKey(key, pressed);
        }
    }

    @Override
    public void handleKeyUp(AtokKey key) {
        if (key == null || !key.enabled) {
            super.handleKeyUp(key);
            return;
        }
        // Ignore non-digit keys while the popup characters are shown.
        if (popupKey == null || isDigitPopupKey(key)) {
            super.handleKeyUp(key);
        }
    }
}
