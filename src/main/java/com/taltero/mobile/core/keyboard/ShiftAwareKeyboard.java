/*
 * Adds a lock flag and a popup-character path to the key handling of TenKeyPopupController.
 * handleKey sends character keys (positive codes) down the popup path, and also code -52 when the
 * lock is on or the engine is before input. On that path, popup characters are committed as one
 * sequence and the delayed callback is restarted, while keys without popup characters go to the
 * superclass. The lock is a static field, so every instance shares it, and isLocked reports it.
 */
package com.taltero.mobile.core.keyboard;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public class ShiftAwareKeyboard extends TenKeyPopupController {

    public ShiftAwareKeyboard(BaseAtokInputMethodService service, AtokBaseKeyboard keyboardView) {

        super(service, keyboardView);

        final KeyboardSettings settings = service.getInputSettings();
        // popupEnabled lets long presses also commit popup characters; the callback delay comes
        // from the settings.
        popupEnabled = settings.isMultitapRepeat();
        popupHelper = new DelayedCallback(this, settings.getMultitapCursorDelay());
    }

    @Override
    public final boolean isLocked() {
        return shiftLocked;
    }

    /**
     * Code -52 turns the lock on when it is already on or the engine is before input. Codes -19
     * and -18 leave the lock as it is, and every other code clears it.
     */
    @Override
    protected void handleKey(AtokKey key, boolean longPress) {

        boolean skip = false;
        final int code = key.getCode();

        switch (code) {
            case -52:
                if (shiftLocked || (getEngineMode() == AtokEngine.ConversionState.BEFORE_INPUT)) {
                    skip = true;
                    shiftLocked = true;
                }
                break;

            case -19:
            case -18:
                break;

            default:
                shiftLocked = false;
                break;
        }
        
        skip |= (code > 0); // character keys go through the popup characters path
        if (skip) {
            CharSequence popupChars = key.popupCharacters;

            if ((popupChars == null) || (popupChars.length() == 0)) {
                popupHelper.cancel();
                super.handleKey(key, longPress);

            } else {
                if (!longPress || popupEnabled) {
                    // Any pending callback is cancelled before the commit and started again after
                    // it.
                    popupHelper.cancel();
                    commitSequence(popupChars);
                    popupHelper.schedule();
                }
            }
            return;
        }

        popupHelper.cancel();
        super.handleKey(key, longPress);

        // restart the delayed callback for these keys
        if ((code == -19)
                || (code == -52)) {

            popupHelper.schedule();
        }
    }

    private static boolean shiftLocked = false;

    private final DelayedCallback popupHelper;
    private final boolean popupEnabled;
}
