/*
 * Turns touch callbacks from the keyboard view into key presses, slides, drags and committed text
 * for the input service. onPress, onSwipe and onRelease share per-touch state. currentKey captures
 * an arrow key or a blocked space key, so later moves go to the slide handlers instead of the
 * preview controller. dragLeft and dragRight track a drag started on codes -30 or -31. Codes leave
 * through sendKeyCode, which may drop or substitute them, while PreviewPopup and the space popup
 * show feedback during slides; onRelease must read currentKey before releaseCurrentKey clears it,
 * and reset tears all of this state down.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.content.ContextCompat;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.CyclicCandidateList;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.FeedbackHelper;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.taltero.mobile.core.view.PopupMenuWindow;
import com.welralin.atokmobile2.pv.service.R;

/**
 * Also acts as a popup menu listener: selected menu items arrive through sendKey and take the same
 * path as tapped keys.
 */
public class KeyboardTouchHandler implements PopupMenuWindow.MenuItemSelectListener {

    /**
     * Origin of the current slide in view coordinates. onSlideMove moves it after each code it
     * sends, so a long slide sends one code per threshold distance travelled.
     */
    private int touchStartX;
    private int touchStartY;

    /**
     * Key captured for the whole touch, either an arrow key or a blocked space key. While it is
     * set, moves go to the slide handlers and handleKey dispatches only this key, and only on long
     * press.
     */
    protected AtokKey currentKey;
    private final PreviewPopup preview;
    protected final KeyPreviewController stateMachine;
    private boolean flickEnabled;
    private Callback callback;

    /**
     * onRepeat ignores a key whose code equals this value. handleKeyUp sets it after code 10, and
     * onPress restores this starting value on every press.
     */
    private int lastCode = -268435456;

    protected final BaseAtokInputMethodService service;
    protected final AtokBaseKeyboard keyboardView;


    public KeyboardTouchHandler(BaseAtokInputMethodService ime, AtokBaseKeyboard view) {

        touchStartX = -1;
        touchStartY = -1;

        service = ime;
        keyboardView = view;

        stateMachine = new KeyPreviewController(ime, view);

        callback = view;

        // When this is false, dispatchKey opens the change popup for code -78 instead of sending
        // the code.
        flickEnabled = ime.getInputSettings().isMenuTypeDefault();

        DisplayMetrics metrics = new DisplayMetrics();
        ime.getWindow().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each threshold is 0.2 inch converted to pixels on its own axis; at 420 dpi that is 84
        // px.
        flickThresholdX = (int) (0.2f * metrics.xdpi);
        flickThresholdY = (int) (0.2f * metrics.ydpi);

        preview = new PreviewPopup(ime);
    }

    /**
     * Handles a move while an arrow key is captured: it shows a preview and sends one directional
     * code each time the touch passes a threshold from the origin. Horizontal checks come first,
     * so a diagonal move past both thresholds counts as left or right. Example with an 84 px
     * threshold and origin x=100: moving to x=10 gives 10 < 16, which sends -17 and moves the
     * origin to 10.
     */
    private final void onSlideMove(int x, int y) {

        final AtokKey key = currentKey;
        final boolean action = key.isInside(x, y);
        // There is nothing to show until the touch leaves the key or a preview is already up.
        if (action && !preview.isShowing()) {
            return;
        }
        if (!preview.isShowing()) {
            // A new preview starts with the key text, and a direction found below replaces it.
            preview.setPreviewText(key.text.toString());
        }
        final Resources res = service.getResources();
        // -99: the touch has not left the key in any direction
        int code = -99;
        if (x < touchStartX - flickThresholdX) {
            preview.setPreviewText(res.getString(R.string.key_prev_left));
            code = -17;
        } else if (x > touchStartX + flickThresholdX) {
            preview.setPreviewText(res.getString(R.string.key_prev_right));
            code = -18;
        } else if (y < touchStartY - flickThresholdY) {
            preview.setPreviewText(res.getString(R.string.key_prev_up));
            code = -15;
        } else if (y > touchStartY + flickThresholdY) {
            preview.setPreviewText(res.getString(R.string.key_prev_down));
            code = -16;
        }
        preview.showPreview(x, y);

        if (code != -99) {
            // Moving the origin here means the next code needs another full threshold of travel.
            service.processKeyCode(code, null);
            touchStartX = x;
            touchStartY = y;
        }
    }

    /**
     * Handles a move while a blocked space key is captured. Inside the key it shows the plain
     * space preview, and directly above the key within its width it shows the upper preview.
     * Anywhere else the key is given up; currentKey is then null, so onRelease sends no space code
     * for this touch.
     */
    private void handleSpaceSlide(int x, int y) {

        final AtokKey key = currentKey;
        // Keeps the view's own key preview from competing with the space preview.
        keyboardView.keyboardView.setPreviewSuppressed(true);

        if (key.isInside(x, y)) {
            showSpacePreview(SpaceKind.SPACE);

        } else {
            if ((key.x <= x) && (x <= key.x + key.width) && (y <= key.y)) {
                showSpacePreview(SpaceKind.SPACE_UPPER);

            } else {
                releaseCurrentKey();
                dismissSpacePopup();
                keyboardView.keyboardView.setPreviewSuppressed(false);
            }
        }
    }

    /**
     * On release of a captured arrow key, a tap that never showed a preview sends the key's first
     * code; otherwise the direction from the last origin picks the code. Because onSlideMove moves
     * the origin after each code, a release adds a code only for travel beyond the last one sent.
     */
    private final void handleSlideRelease(int x, int y) {

        final Keyboard.Key key = currentKey;

        // -99: no key code to send
        int code = -99;
        if (key.isInside(x, y) && !preview.isShowing()) {
            code = key.codes[0];
        } else {
            if (x < touchStartX - flickThresholdX) {
                code = -17;
            } else if (x > touchStartX + flickThresholdX) {
                code = -18;
            } else if (y < touchStartY - flickThresholdY) {
                code = -15;
            } else if (y > touchStartY + flickThresholdY) {
                code = -16;
            }
        }
        if (code != -99) {
            service.processKeyCode(code, null);
        }
        if (preview.isShowing()) {
            preview.hidePreview();
        }
    }

    /**
     * On release of a captured space key, a release above the key within its width sends -62, a
     * release inside the key sends -61, and anywhere else sends nothing.
     */
    private final void handleSpaceRelease(int x, int y) {

        final Keyboard.Key key = currentKey;
        if ((key.x <= x) && (x <= key.x + key.width) && (y < key.y)) {
            sendKeyCode(-62);
        } else if (key.isInside(x, y)) {
            sendKeyCode(-61);
        }
        dismissSpacePopup();
        keyboardView.keyboardView.setPreviewSuppressed(false);
    }

    /**
     * Shows the label for the given slide position at the key's horizontal centre: on its top edge
     * for SPACE, and one key height higher for SPACE_UPPER.
     */
    private void showSpacePreview(SpaceKind kind) {

        if (currentKey == null) {
            return;
        }

        String label = "";
        int x = 0;
        int y = 0;
        AtokKey key = null;

        final boolean mainPanel = keyboardView.isInputPanelVisible();
        final Resources res = service.getResources();

        switch (kind) {
            case SPACE:
                key = currentKey;
                // The plain label comes from the key text only while the input panel is visible;
                // otherwise it stays empty.
                if (mainPanel && (key.text != null)) {
                    final CharSequence text = key.text;
                    label = text.toString();
                }
                x = key.x + key.width / 2;
                y = key.y;
                break;

            case SPACE_UPPER:
                key = currentKey;
                // The upper label depends on whether the service's space character is the ASCII
                // space.
                if (service.getSpaceChar() == ' ') {
                    label = res.getString(R.string.key_prev_space_full);
                } else {
                    label = res.getString(R.string.key_prev_space_half);
                }
                x = key.x + key.width / 2;
                y = key.y - key.height;
                break;
        }
        if (key == null) {
            return;
        }

        // With the input panel visible, the label goes through the view's preview. The preview is
        // unsuppressed only for this call, so the suppression set by handleSpaceSlide stays in
        // force.
        if (mainPanel) {
            keyboardView.keyboardView.setPreviewSuppressed(false);
            keyboardView.keyboardView.notifyPreviewText(x, y, label);
            keyboardView.keyboardView.setPreviewSuppressed(true);

        } else {

            // The separate popup is created on first use and reused afterwards.
            if (spacePopup == null) {
                spacePopup = new KeyPreviewPopup(service, keyboardView.keyboardView);
            }
            spacePopup.showLabel(keyboardView.keyboardView, x, y, label);
        }
    }

    /**
     * Lets PreviewPopup read its own current size through the outer handler in showPreview.
     */
    static PreviewPopup previewOf(KeyboardTouchHandler handler) {
        return handler.preview;
    }

    /**
     * Returns the square of the key's perimeter: a 100 by 60 key gives 320, and 320 squared is
     * 102400.
     */
    protected static final int touchAreaSize(AtokKey key) {
        int n = (key.width + key.height) * 2;
        return n * n;
    }

    private void dismissSpacePopup() {

        if ((spacePopup != null) && (spacePopup.isShowing())) {
            spacePopup.dismiss();
        }
    }

    /**
     * Moves the pressed look from source to target while no key is captured. A source in a group
     * other than the two grip groups releases every pressed key of that group; any other source
     * releases only itself. Releases here pass false to onReleased, whereas onRelease passes true.
     */
    public void onKeyMoved(AtokKey target, AtokKey source) {

        LogHelper.logDebugTagged(this, "onMove");

        if (currentKey != null) {
            return;
        }

        // release the previously touched key
        if ((source != null) && source.pressed) {

            // check if group key is moving
            final String group = source.groupName;
            if ((group != null) && !"right_grip".equals(group) && !"left_grip".equals(source.groupName)) {
                for (int i = 0, n = keyboardView.keyList.size(); i < n; i++) {
                    AtokKey key = (AtokKey) keyboardView.keyList.get(i);
                    if (key.pressed && group.equals(key.groupName)) {
                        key.onReleased(false);
                    }

                }
            } else {
                source.onReleased(false);
            }

            keyboardView.invalidateKey(source);
        }

        // The target is not pressed while the controller has a panel or the view is disabled.
        if (stateMachine.hasPanel()) {
            return;
        }
        if (isInputActive()) {
            return;
        }

        // press current key
        if ((target != null) && isEnabled() && !target.pressed) {
            target.onPressed();
            keyboardView.invalidateKey(target);
        }
    }

    /**
     * Only refreshes the controller's drawing; pressed keys and the captured key stay as they are.
     */
    public void onCancel() {
        stateMachine.refreshPainter();
    }

    /**
     * Starts a touch on key. An arrow key, or a space key for which isSpaceKeyBlocked holds, is
     * captured as currentKey when nothing is captured yet. Only uncaptured presses reach the
     * controller. Codes -30 and -31 start a drag, and onSwipe turns its later moves into
     * getExtraHeight calls.
     */
    public void onPress(AtokKey key, int x, int y, TouchEventInfo.HitTestResult hitList) {

        LogHelper.logDebugTagged(this, "onPress");

        // reset
        lastCode = -268435456;
        // A press while the panel is showing is forwarded as a hold move before any checks, even
        // for a disabled or null key.
        if (stateMachine.isPanelShowing()) {
            stateMachine.onHoldMove(x, y);
        }
        if (!isEnabled() || (key == null) || !key.enabled) {
            return;
        }

        // check arrow
        if ((currentKey == null) && key.isArrowKey()) {

            currentKey = key;

            touchStartX = x;
            touchStartY = y;

            // The slide preview replaces the view's preview for arrow keys, and other presses
            // re-enable the view's preview.
            keyboardView.keyboardView.setPreviewSuppressed(true);

        } else {
            keyboardView.keyboardView.setPreviewSuppressed(false);
        }

        // check space key
        if ((currentKey == null) && key.isSpaceKeyBlocked(service)) {
            currentKey = key;
        }

        // notify the controller
        if (currentKey == null) {
            stateMachine.onKeyPressed(key.getCode());
        }

        // check swipe
        if (key.getCode() == -30) {
            dragLeft = true;
            dragStartX = x;
            keyboardView.keyboardView.setPreviewSuppressed(true);
            keyboardView.setSpecialKeysPressed(true);

        } else if (key.getCode() == -31) {
            dragRight = true;
            dragStartX = x;
            keyboardView.keyboardView.setPreviewSuppressed(true);
            keyboardView.setSpecialKeysPressed(true);
        }

        // execute
        if (!key.pressed) {
            // An already pressed key is not pressed again, but the press effect still plays.
            key.onPressed();
            keyboardView.invalidateKey(key);
        }
        playPressEffect(key);
    }

    /**
     * Ends a touch. The slide handlers run before releaseCurrentKey because they read currentKey,
     * which it clears. The drag flags and the preview suppression are cleared, and the controller
     * is notified, even when key is null.
     */
    public void onRelease(AtokKey key, int x, int y) {

        LogHelper.logDebugTagged(this, "onRelease : " + key);

        if (currentKey != null) {

            if (currentKey.isArrowKey()) {
                handleSlideRelease(x, y);

            } else if (currentKey.isSpaceKeyBlocked(service)) {
                handleSpaceRelease(x, y);
            }
        }
        releaseCurrentKey();

        // release swipe
        if (dragRight || dragLeft) {
            dragRight = dragLeft = false;
            dragStartX = -1;
            keyboardView.keyboardView.setPreviewSuppressed(false);
            keyboardView.setSpecialKeysPressed(false);
        }

        stateMachine.onTouchUp();
        if (key == null) {
            return;
        }

        if (key.pressed) {
            key.onReleased(true);
            keyboardView.invalidateKey(key);
        }
    }

    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    public boolean onFlingEvent(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        LogHelper.logDebugTagged(this, "onFling");
        return false;
    }

    /**
     * Routes moves. A captured key takes every move and returns early, so the controller and any
     * drag see none of them.
     */
    public void onSwipe(int x, int y) {

        if (currentKey != null) {
            if (currentKey.isArrowKey()) {
                onSlideMove(x, y);

            } else if (currentKey.isSpaceKeyBlocked(service)) {
                handleSpaceSlide(x, y);
            }
            return;
        }

        if (stateMachine.hasPanel()) {
            stateMachine.onMove(x, y);
        }
        if (!dragRight && !dragLeft) {
            return;
        }

        LogHelper.logDebugMessage("x=" + x + " / prev=" + dragStartX + " = " + (x - dragStartX));

        // Integer division by 5 scales the drag: with dragStartX 100 and x 130 the delta is 6, or
        // -6 for a left drag. The origin advances to x on every call, so steps under 5 px add
        // nothing.
        int delta = (x - dragStartX) / 5;
        if (dragRight) {
            keyboardView.getExtraHeight(delta);

        } else {
            delta *= -1;
            keyboardView.getExtraHeight(delta);
        }
        dragStartX = x;
    }

    /**
     * Skipped when lastCode is -256 or equals the key's code. While the controller has a panel, a
     * repeatable key is handled only when repeatable is true; other keys are handled only while
     * the view is enabled.
     */
    public void onRepeat(AtokKey key, boolean repeatable) {

        if ((lastCode == -256) || key.getCode() == lastCode) {
            return;
        }

        if (key.repeatable && stateMachine.hasPanel()) {
            if (repeatable) {
                handleKey(key, repeatable);
            }

        } else if (isEnabled()) {
            handleKey(key, repeatable);
        }
    }

    public void resetPointers() {
        stateMachine.resetRegions();
    }

    public boolean isLocked() {
        return false;
    }

    /**
     * Releases every hit except the touched one and resets each released hit record. Returns true
     * when any hit was released, which needs at least two hits.
     */
    protected final boolean releaseOthers(TouchEventInfo.HitTestResult hitList) {

        boolean ret = false;
        if ((hitList != null) && (hitList.size() > 1)) {

            int touchIndex = hitList.getTouchedIndex();
            for (int i = 0; i < hitList.size(); i++) {
                if (i != touchIndex) {
                    TouchEventInfo hitInfo = hitList.getHit(i);
                    onRelease(hitInfo.getHitKey(), hitInfo.getX(), hitInfo.getY());
                    hitInfo.reset();
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Clears the pressed flag directly rather than through onReleased, redraws the key and drops
     * the capture. Does nothing when no key is captured.
     */
    protected final void releaseCurrentKey() {

        final AtokKey key = currentKey;
        if (key != null) {
            key.pressed = false;
            keyboardView.invalidateKey(key);
            currentKey = null;
        }
    }

    /**
     * Returns to the idle state: no capture, preview, panel, space popup or drag. The view's
     * preview is re-enabled with empty text, and the pressed flag is cleared on every AtokKey in
     * the keyboard.
     */
    public void reset() {

        releaseCurrentKey();

        if (preview.isShowing()) {
            preview.hidePreview();
        }

        if (stateMachine.hasPanel()) {
            stateMachine.dismissNow();
        }
        dismissSpacePopup();

        keyboardView.keyboardView.setPreviewSuppressed(false);

        // clear values
        dragLeft = dragRight = false;

        keyboardView.keyboardView.notifyPreviewText(0, 0, "");

        for (Keyboard.Key k : keyboardView.getKeys()) {
            if (k instanceof AtokKey) {
                ((AtokKey) k).pressed = false;
            }
        }
    }

    protected boolean shouldIgnore(AtokKey key) {
        return false;
    }

    /**
     * Plays a press sound chosen by key code. Plays nothing for a null key, for code -100, or when
     * the settings have no feedback device.
     */
    protected void playPressEffect(AtokKey key) {

        LogHelper.logDebugTagged(this, "doOnPressEffect");

        if ((key == null) || (key.getCode() == -100)) {
            return;
        }

        KeyboardSettings settings = service.getInputSettings();
        if (!FeedbackHelper.hasFeedbackDevice(settings)) {
            return;
        }

        switch (key.getCode()) {

            case -13:
            case -5:
                FeedbackHelper.playSound(settings, 7);
                break;

            case 10:
                FeedbackHelper.playSound(settings, 8);
                break;

            case 32:
                FeedbackHelper.playSound(settings, 6);
                break;

            default:
                FeedbackHelper.playSound(settings, 5);
                break;
        }
    }

    /**
     * Menu selections from PopupMenuWindow reach the input service through the same path as key
     * presses.
     */
    @Override
    public void sendKey(int keyCode) {
        sendKeyCode(keyCode);
    }

    protected final AtokEngine.ConversionState getEngineMode() {
        return service.currentImeState();
    }

    protected final char getCurrentChar() {
        return service.getInputChar();
    }

    protected boolean hasFlag(AtokKey key) {
        return (key != null) && key.allowsMultiTouch;
    }

    public Callback getCallback() {
        return callback;
    }

    /**
     * Moves the capture to key, releasing the old key first; a null key only clears the capture.
     * Setting the key that is already captured does nothing.
     */
    protected final void setCurrentKey(AtokKey key) {

        if (key == currentKey) {
            return;
        }

        // change selected key.
        releaseCurrentKey();
        if (key == null) {
            return;
        }

        key.pressed = true;
        keyboardView.invalidateKey(currentKey = key);
    }


    protected final boolean isSpecialKey(AtokKey key) {

        if (key == null) {
            return false;
        }
        switch (key.getCode()) {

            case 35:
            case 42:
            case 48:
                return true;

            default:
                return false;
        }
    }

    protected final boolean isEnabled() {
        return keyboardView.keyboardView.isEnabled();
    }

    protected final boolean isInputActive() {
        return !keyboardView.keyboardView.isEnabled();
    }

    /**
     * Final gate for outgoing codes. A code is dropped when the controller's panel exists and
     * shouldDismissFor claims it, and code 32 becomes -61 when the service disallows space. In
     * direct mode a code the service treats as delete is delivered as a down and up KeyEvent pair;
     * every other code goes to processKeyCode.
     */
    protected final void sendKeyCode(int keyCode) {

        if (stateMachine.hasPanel() && stateMachine.shouldDismissFor(keyCode)) {
            return;
        }
        if (keyCode == 32 && !service.isSpaceAllowed()) {
            keyCode = -61;
        }

        if (service.isDirectMode() && service.isDeleteKeyCode(keyCode)) {
            service.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            service.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        } else {
            service.processKeyCode(keyCode, null);
        }
    }

    protected final void commitResult(CyclicCandidateList list, boolean flag) {
        service.commitCandidates(list, flag);
    }

    /**
     * Text is dropped while the view is disabled.
     */
    protected final void commitText(CharSequence s, boolean flag) {

        if (isEnabled()) {
            service.inputText(s, flag, false);
        }
    }

    /**
     * Ignored while a key is captured or a drag runs. An empty sequence commits the shared EMPTY
     * list instead of a new one.
     */
    protected final void commitSequence(CharSequence sequence) {

        if (currentKey != null) {
            return;
        }
        if (dragLeft || dragRight) {
            return;
        }

        service.commitCandidates(sequence.length() == 0 ? CyclicCandidateList.EMPTY : new CyclicCandidateList(sequence), false);
    }

    /**
     * Acts only on an enabled key. Code -80 commits the key text, or its label when the text is
     * null, and only when a label exists; the flag passed along is true only in the three symbol
     * modes. Code -78 with flickEnabled false opens the change popup over the key's bounds in mode
     * categories 1 to 3. Every other case sends the code.
     */
    protected void dispatchKey(AtokKey key) {

        boolean callback = false;
        int code = key.getCode();
        if (key.enabled) {
            if (code == -80) {

                if (key.label != null) {
                    switch (keyboardView.mode) {

                        case SYMBOL_GENERAL:
                        case SYMBOL_EMOTICON:
                        case SYMBOL_EXTRA:
                            callback = true;
                            break;
                    }

                    final CharSequence text = key.text;
                    if (text != null) {
                        commitText(text, callback);

                    } else {
                        commitText(key.label, callback);
                    }
                }

            } else {

                if (flickEnabled || (key.getCode() != -78)) {
                    sendKeyCode(code);

                } else {

                    switch (keyboardView.mode.category) {

                        case 1:
                        case 2:
                        case 3:
                            showPreviewAt(new Rect(key.x, key.y, key.x + key.width, key.y + key.height), key.popupType);
                            break;

                        default:
                            sendKeyCode(code);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dispatch is blocked during a drag. While a key is captured, only that key dispatches, and
     * only on long press.
     */
    protected void handleKey(AtokKey key, boolean longPress) {

        if (dragLeft || dragRight) {
            return;
        }
        if ((currentKey != null) && (currentKey != key)) {
            return;
        }
        if ((currentKey != null) && !longPress) {
            return;
        }

        dispatchKey(key);
    }

    /**
     * Codes -97, -84 and -35 open the menu popup. Code 10 sends -60 unless the engine is before
     * input, and records 10 so that onRepeat skips it until the next press.
     */
    public void handleKeyUp(AtokKey key) {

        switch (key.getCode()) {

            case -97:
            case -84:
            case -35:
                keyboardView.showMenuPopup();
                break;

            case 10:
                if (service.currentImeState() != AtokEngine.ConversionState.BEFORE_INPUT) {
                    sendKeyCode(-60);
                    setLastCode(key.getCode());
                }
                break;
        }
    }

    protected final void setLastCode(int code) {
        lastCode = code;
    }

    final boolean registerPreview(DimmedPopupWindow popup) {
        return service.showPopup(popup, false);
    }

    /**
     * Opens the change popup over anchor, or sends -78 directly when the service suppresses key
     * menus. The popup sits at the bottom of the view, raised by the navigation bar height in the
     * emoji picker case. On API 30 and later it is raised by the root window's bottom inset when
     * insets are available; otherwise it is not raised.
     */
    void showPreviewAt(Rect anchor, int kind) {

        if (service.isKeyMenuSuppressed()) {
            sendKeyCode(-78);

        } else {

            final DimmedPopupWindow popup = new KeyPopupWindow(service,
                keyboardView.keyboardView, keyboardView.mode, R.xml.kbd_change_popup, anchor, kind);

            // show
            if (SystemUtils.isEmojiPickerEnabled() && SystemUtils.isHardwareKeyboardIgnored()) {
                int offsetY = SystemUtils.getNavigationBarHeight(service);
                popup.showAtLocation(keyboardView.keyboardView, Gravity.BOTTOM, 0, offsetY);
            } else {
                if (SystemUtils.isAtLeastApi30()) {
                    // 緯度の調整(ナビゲーションバーの分だけ)
                    int offsetY = 0;
                    final WindowInsets insets = keyboardView.keyboardView.getRootWindowInsets();
                    if (insets != null) {
                        offsetY = insets.getSystemWindowInsetBottom();
                        popup.showAtLocation(keyboardView.keyboardView, Gravity.BOTTOM, 0, offsetY);
                    } else {
                        popup.showAtLocation(keyboardView.keyboardView, Gravity.BOTTOM, 0, 0);
                    }
                } else {
                    popup.showAtLocation(keyboardView.keyboardView, Gravity.BOTTOM, 0, 0);
                }
            }
            // Registered with true, whereas the slide preview registers with false through
            // registerPreview.
            service.showPopup(popup, true);
        }
    }

    /**
     * Implemented by the keyboard view, which the constructor stores as the callback.
     */
    interface Callback {

        void onPressed();
        void onReleased();
    }

    /**
     * Floating label shown during an arrow-key slide. It passes every key event on and never takes
     * focus or touches.
     */
    private final class PreviewPopup extends DimmedPopupWindow {

        /**
         * Total horizontal and vertical padding of the background layers, added around the text
         * size.
         */
        private final int paddingX;
        private final int paddingY;
        private final int minWidth;
        private final int minHeight;
        private final int offsetY;
        private final PreviewText text;

        void hidePreview() {
            dismiss();
        }

        /** Themes with their own key art take the preview without its shadow. */
        private boolean isFlatStyle() {
            return service.getInputSettings().getThemeColors().isThemed();
        }

        void setPreviewText(String txt) {
            text.setText(txt);
        }

        /**
         * Places the popup centred on x and above y, converting view coordinates to window
         * coordinates. Example: text width 40, paddingX 20, x 200 and the view at window x 0 give
         * a left edge of 200 - 20 - 10 = 170 and a width of 60, so the popup spans 170 to 230.
         * Only the first show sets the size, raised to the minimums; later calls move the popup
         * and keep its current size.
         */
        void showPreview(int x, int y) {

            final int[] location = new int[2];
            keyboardView.keyboardView.getLocationInWindow(location);

            int windowWidth = (int) text.getTextWidth();
            int windowHeight = (int) text.getTextHeight() + paddingY + 1;
            x = x - windowWidth / 2 - paddingX / 2 + location[0];
            y = y - windowHeight - paddingY / 2 - offsetY + location[1];

            if (!isShowing()) {
                if (windowWidth < minWidth) {
                    windowWidth = minWidth;
                }
                if (windowHeight < minHeight) {
                    windowHeight = minHeight;
                }
                setWidth(windowWidth + paddingX);
                setHeight(windowHeight);

                showAtLocation(keyboardView.keyboardView, Gravity.NO_GRAVITY, x, y - windowHeight);
                registerPreview(this);

            } else {
                getContentView().invalidate();
                update(x, y - previewOf(KeyboardTouchHandler.this).getHeight(),
                    previewOf(KeyboardTouchHandler.this).getWidth(), previewOf(KeyboardTouchHandler.this).getHeight());
            }
        }

        @Override
        public boolean handleKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public boolean handleKeyUp(int keyCode, KeyEvent event) {
            return false;
        }

        public PreviewPopup(Context context) {

            super(context, LIGHT_DIM_COLOR, -1, R.style.AnimationKeyPreview);

            // drawable
            final Resources res = context.getResources();
            final Drawable body = ContextCompat.getDrawable(context, R.drawable.preview_back);
            final Drawable shadow = ContextCompat.getDrawable(context, R.drawable.bg_shadow_preview);
            // Themed styles use the body alone, and other styles stack the shadow under the body.
            // The padding below follows the same choice.
            final LayerDrawable bg = isFlatStyle() ?
                    new LayerDrawable(new Drawable[]{body}) : new LayerDrawable(new Drawable[]{shadow, body});

            // padding
            final Rect bodyPadding = new Rect();
            body.getPadding(bodyPadding);
            final Rect shadowPadding = new Rect();
            shadow.getPadding(shadowPadding);
            if (isFlatStyle()) {
                paddingX = bodyPadding.left + bodyPadding.right;
                paddingY = bodyPadding.top + bodyPadding.bottom;
            } else {
                paddingX = bodyPadding.left + bodyPadding.right + shadowPadding.left + shadowPadding.right;
                paddingY = bodyPadding.top + bodyPadding.bottom + shadowPadding.top + shadowPadding.bottom;
            }

            // initialize limitation
            minWidth = res.getDimensionPixelSize(R.dimen.key_preview_min_width_single);
            if (isFlatStyle()) {
                // Without the shadow layer, the shadow's padding is taken out of the preferred
                // height.
                minHeight = res.getDimensionPixelSize(R.dimen.key_preview_pref_height) - (shadowPadding.top + shadowPadding.bottom);
            } else {
                minHeight = res.getDimensionPixelSize(R.dimen.key_preview_pref_height);
            }
            offsetY = context.getResources().getDimensionPixelSize(R.dimen.key_preview_offset);

            // initialize popup
            setBackgroundDrawable(bg);

            // The popup takes neither focus nor touches, so the keyboard keeps receiving them.
            setFocusable(false);
            setTouchable(false);
            setOutsideTouchable(false);

            // set content
            text = new PreviewText(context);
            text.setBackground(ContextCompat.getDrawable(context, R.drawable.preview_back));
            setContentView(text);
        }
    }

    /**
     * Draws the label centred in its bounds with a bold anti-aliased paint. A null label measures
     * 0 by 0 and draws nothing.
     */
    private final class PreviewText extends View {

        private final boolean ready;
        private final Paint paint;
        private String label;

        private PreviewText(Context context) {

            super(context);
            ready = true;
            label = null;

            final Resources res = context.getResources();

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(res.getDimension(R.dimen.key_preview_font_pref_single));

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
            paint.setTypeface(TypefaceCache.getInstance().getTypeface(Typeface.BOLD));
        }

        void setText(String text) {
            label = text;
        }

        float getTextWidth() {
            return (label == null) ? 0 : paint.measureText(label);
        }

        float getTextHeight() {
            return (label == null) ? 0 : paint.getFontSpacing();
        }

        @Override
        public void draw(Canvas canvas) {

            final Rect clipRect = new Rect(0, 0, getWidth(), getHeight());
            canvas.clipRect(clipRect, Region.Op.INTERSECT);

            if (label == null) {
                return;
            }

            // Baseline that centres the glyphs vertically, where ascent is negative. Height 100,
            // ascent -40 and descent 10 give (100 + 40 - 10) / 2 = 65, so the glyphs span 25 to
            // 75.
            final float offsetY = (getHeight() - paint.ascent() - paint.descent()) * 0.5f;
            canvas.drawText(label, clipRect.centerX(), offsetY, paint);
        }
    }

    /**
     * Tells showSpacePreview which slide position to label: on the space key or above it.
     */
    private enum SpaceKind {
        SPACE,
        SPACE_UPPER,
    }

    /**
     * Set by onPress for codes -30 and -31 and cleared by onRelease and reset. While either flag
     * is set, handleKey and commitSequence do nothing.
     */
    private boolean dragLeft = false;
    private boolean dragRight = false;
    /**
     * x of the last drag move, or -1 when no drag is running.
     */
    private int dragStartX = -1;
    /**
     * Flick distances in pixels, fixed at construction from the display density.
     */
    private int flickThresholdX;
    private int flickThresholdY;

    /**
     * Created on first use by showSpacePreview, and only when the input panel is not visible.
     */
    private KeyPreviewPopup spacePopup = null;
}
