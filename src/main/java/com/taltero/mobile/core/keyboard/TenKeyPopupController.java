/*
 * On the number ten-key in symbol input mode, a press on a special key becomes a symbol popup
 * drawn on three neighbouring keys. onPress claims pendingKey, labels the neighbours with symbols
 * and posts a 300 ms message that switches them to symbol style. onSwipe drives updateTouch to
 * track highlights. onRelease hands off to handleRelease, which sends either the pending key or
 * the popup symbol under the finger, then restores the neighbours and clears pendingKey. While a
 * key is pending, repeats are suppressed.
 */
package com.taltero.mobile.core.keyboard;

import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public abstract class TenKeyPopupController extends KeyboardTouchHandler {
    /**
     * With symbolMode true, each neighbour gets its popup symbol label; with false, the symbol
     * labels are blanked to a space. Codes other than 35, 42 and 48 leave popupKeys null.
     */
    protected void buildPopupKeysWithSpace(boolean symbolMode) {
        // reset
        popupKeys = null;

        // build keys
        switch (pendingKey.getCode()) {
        case 35:
            popupKeys = new AtokKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(57);
            popupKeys[0].setSymbolLabel(".");
            popupKeys[1] = keyboardView.getKeyByCode(54);
            popupKeys[1].setSymbolLabel(":");
            popupKeys[2] = keyboardView.getKeyByCode(51);
            popupKeys[2].setSymbolLabel(")");
            break;

        case 42:
            popupKeys = new AtokKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(55);
            popupKeys[0].setSymbolLabel("/");
            popupKeys[1] = keyboardView.getKeyByCode(52);
            popupKeys[1].setSymbolLabel("-");
            popupKeys[2] = keyboardView.getKeyByCode(49);
            popupKeys[2].setSymbolLabel("+");
            break;

        case 48:
            popupKeys = new AtokKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(56);
            popupKeys[0].setSymbolLabel(",");
            popupKeys[1] = keyboardView.getKeyByCode(53);
            popupKeys[1].setSymbolLabel("=");
            popupKeys[2] = keyboardView.getKeyByCode(50);
            popupKeys[2].setSymbolLabel("(");
            break;
        }

        // set label
        if (popupKeys != null) {
            for (int i = 0; i < popupKeys.length; i++) {
                popupKeys[i].pressed = false;
                if (!symbolMode) {
                    popupKeys[i].setSymbolLabel(" ");
                }

                keyboardView.invalidateKey(popupKeys[i]);
            }
        }
    }

    private AtokKey   pendingKey;
    private AtokKey[] popupKeys;
    private Handler   popupHandler;

    /**
     * Pulls an x outside the pending key's column back by half the key width, so popup hit tests
     * act as if the finger were nearer the column. For key x 100 and width 60: x 90 becomes 120, x
     * 170 becomes 140, and x 130 is kept.
     */
    private int adjustX(int x) {
        int delta = pendingKey.x;
        int width = pendingKey.width;
        int shift = (int) (width * 0.5F);

        if (x < delta) {
            delta = x + shift;
        } else if (x > delta + width) {
            delta = x - shift;
        } else {
            delta = x;
        }

        return delta;
    }

    /**
     * Above the top of the last popup key, y is moved down by half the pending key's height. With
     * no popup keys, y is returned unchanged.
     */
    private int adjustY(int y) {
        if (popupKeys != null && popupKeys.length != 0) {
            int delta = y;
            if (delta < popupKeys[(popupKeys.length - 1)].y) {
                delta += (int) (pendingKey.height * 0.5F);
            }

            return delta;
        }
        else {
            return y;
        }
    }

    private final void updateTouch(int x, int y) {
        // Runs before the null check, so preview deferral is set on every call.
        keyboardView.keyboardView.setDeferPreview(true);

        // do nothing if no pressing key
        if (null == pendingKey) {
            return;
        }

        // check other keys
        if (!pendingKey.isInside(x, y)) {
            AtokKey atokkey = keyboardView.getKeyAt(x, y);
            pendingKey.pressed = false;
            keyboardView.invalidateKey(pendingKey);
            // Sliding onto another special key restores the old neighbours and at once builds the
            // symbol popup for the new key.
            if (isSpecialKey(atokkey)) {
                if (atokkey != pendingKey) {
                    buildPopupKeys(false);
                    pendingKey = atokkey;
                    buildPopupKeys(true);
                }
            }
            else if (null != popupHandler) {
                // Leaving the key for anything else while the 300 ms timer is pending cancels the
                // timer and shows the symbol popup immediately.
                this.popupHandler.removeMessages(1);
                this.popupHandler = null;
                this.buildPopupKeys(true);
            }
        }
        else if (!pendingKey.pressed) {
            pendingKey.pressed = true;
            keyboardView.invalidateKey(pendingKey);
        }

        if (popupKeys != null) {
            int adjustedX = adjustX(x);
            int adjustedY = adjustY(y);

            // Highlights the popup key under the adjusted point and clears the others,
            // invalidating only keys whose state changed.
            for (int i = 0; i < popupKeys.length; i++) {
                if (popupKeys[i].isInside(adjustedX, adjustedY)) {
                    if (!popupKeys[i].pressed) {
                        popupKeys[i].pressed = true;
                        keyboardView.invalidateKey(popupKeys[i]);
                    }
                }
                else if (popupKeys[i].pressed) {
                    popupKeys[i].pressed = false;
                    keyboardView.invalidateKey(popupKeys[i]);
                }
            }
        }
    }

    /**
     * Returns true when a pending key existed, which tells onRelease to skip the normal release.
     */
    private final boolean handleRelease(int x, int y) {
        boolean flag;

        if (popupHandler != null) {
            popupHandler.removeMessages(1);
            popupHandler = null;
        }

        if (pendingKey != null) {
            // Releasing inside the pending key sends that key. Otherwise the popup key under the
            // adjusted point sends the first character of its label.
            if (pendingKey.isInside(x, y)) {
                dispatchKey(pendingKey);
            }
            else if (popupKeys != null) {
                int adjustedX = adjustX(x);
                int adjustedY = adjustY(y);

                for (int i = 0; i < popupKeys.length; i++) {
                    if (popupKeys[i].isInside(adjustedX, adjustedY)) {
                        sendKeyCode(popupKeys[i].label.charAt(0));
                    }
                }
            }

            pendingKey.pressed = false;
            keyboardView.invalidateKey(pendingKey);
            // Restores the neighbours' normal labels and style before pendingKey is cleared, since
            // buildPopupKeys reads its code.
            buildPopupKeys(false);
            pendingKey = null;

            keyboardView.keyboardView.setDeferPreview(false);
            flag = true;
        }
        else {
            flag = false;
        }

        return flag;
    }

    /**
     * With symbolMode true, sets symbol labels and SYMBOL style. With false, sets each label to
     * the single character whose code point is the key's own code, with NORMAL style. It first
     * calls buildPopupKeysWithSpace(false), which blanks the symbol labels of the same keys.
     */
    private void buildPopupKeys(boolean symbolMode) {
        // reset
        popupKeys = null;

        // build keys
        buildPopupKeysWithSpace(false);

        switch (pendingKey.getCode()) {
        case 35:
            popupKeys = new AtokKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(57);
            popupKeys[0].setLabel(".");
            popupKeys[1] = keyboardView.getKeyByCode(54);
            popupKeys[1].setLabel(":");
            popupKeys[2] = keyboardView.getKeyByCode(51);
            popupKeys[2].setLabel(")");
            break;

        case 42:
            popupKeys = new AtokKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(55);
            popupKeys[0].setLabel("/");
            popupKeys[1] = keyboardView.getKeyByCode(52);
            popupKeys[1].setLabel("-");
            popupKeys[2] = keyboardView.getKeyByCode(49);
            popupKeys[2].setLabel("+");
            break;

        case 48:
            popupKeys = new AtokKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(56);
            popupKeys[0].setLabel(",");
            popupKeys[1] = keyboardView.getKeyByCode(53);
            popupKeys[1].setLabel("=");
            popupKeys[2] = keyboardView.getKeyByCode(50);
            popupKeys[2].setLabel("(");
            break;
        }

        // set label
        if (popupKeys != null) {
            for (int i = 0; i < popupKeys.length; i++) {
                popupKeys[i].pressed = false;
                if (symbolMode) {
                    popupKeys[i].style = KeyCategory.SYMBOL;
                }
                else {
                    int[] array = new int[] { popupKeys[i].getCode() };
                    String s = new String(array, 0, 1);
                    popupKeys[i].setLabel(s);
                    popupKeys[i].style = KeyCategory.NORMAL;
                }

                keyboardView.invalidateKey(popupKeys[i]);
            }
        }
    }

    public TenKeyPopupController(BaseAtokInputMethodService sip, AtokBaseKeyboard keyboard) {
        super(sip, keyboard);
    }

    @Override
    public void onPress(AtokKey atokkey, int x, int y, TouchEventInfo.HitTestResult hittestresult) {
        super.onPress(atokkey, x, y, hittestresult);

        // Only one popup at a time: the press is ignored while a key is already pending.
        if (isEnabled() && atokkey != null && atokkey.enabled && keyboardView.mode == KeyboardType.TENKEY_NUMBER
            && pendingKey == null && TenKeyKeyboard.isSymbolInputMode(service.getCurrentInputEditorInfo().inputType)
            && isSpecialKey(atokkey)) {
            // Release previous key.
            releaseOthers(hittestresult);

            // Other pointers have been released just above before this key takes over.
            pendingKey = atokkey;
            popupHandler = new Handler() {
                @Override
                public final void handleMessage(Message msg) {
                    buildPopupKeys(true);
                }
            };
            Message message = new Message();
            message.what = 1;
            // Message 1 after 300 ms shows the symbol popup unless a release or a slide cancels it
            // first.
            popupHandler.sendMessageDelayed(message, 300L);
            buildPopupKeysWithSpace(true);
        }
    }

    @Override
    public void onRelease(AtokKey atokkey, int x, int y) {
        if (pendingKey != null && handleRelease(x, y)) {
            return;
        }
        super.onRelease(atokkey, x, y);
    }

    @Override
    public void onRepeat(AtokKey atokkey, boolean singleStroke) {
        // Repeats are dropped while a popup key is pending.
        if (pendingKey == null) {
            super.onRepeat(atokkey, singleStroke);
        }
    }

    boolean isIdle() {
        // Idle means no panel open in stateMachine and no pending popup.
        return !stateMachine.hasPanel() && pendingKey == null;
    }

    @Override
    public void onSwipe(int x, int y) {
        if (pendingKey != null) {
            updateTouch(x, y);
        }
        super.onSwipe(x, y);
    }
}
