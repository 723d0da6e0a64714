/*
 * Turns finger strokes drawn in a handwriting area into typed text for an input method keyboard.
 * The nested touch listener records strokes on the area key. When a stroke is released, a Handler
 * timer recognizes the strokes through the TfrLib engine and replaces the text sent so far, and a
 * second timer may clear the composition later. Dictionaries, the area key, the composing text,
 * candidates and both timers are static, so they are shared by every instance. createPopupMenu
 * must run before any path that reads listener.service.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.TegakiCandidatePopup;
import com.selletor.lib.tfr.TfrCand;
import com.selletor.lib.tfr.TfrFixedDictionary;
import com.selletor.lib.tfr.TfrLib;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 手書き入力UI表現の表現の実装クラスです。
 *
 */
public final class TegakiKeyboard extends AtokBaseKeyboard {

    /**
     * Pending timer that calls resetComposition after candidateDelay; null when no reset is
     * scheduled.
     */
    private static Handler resetHandler = null;

    private KeyboardTouchHandler listener = null;

    private final int holdDelay = 500;

    private final boolean keyRepeatEnabled;

    /**
     * Handwriting area created in createKeyFromXml; it is static, so a later keyboard's XML
     * replaces it.
     */
    private static TegakiKey areaKey = null;

    private final int commitDelay;

    /**
     * Text already sent to the editor for the current strokes; replaced text is removed with
     * delete keys before new text goes out.
     */
    private static String composingText = "";

    private static boolean firstCandidateOnly = true;

    private static boolean moving = false;

    private static ByteBuffer tfrBuffer;

    private static TfrLib tfrLib;

    private static TfrFixedDictionary recDictionary;

    private static TfrFixedDictionary langDictionary;

    private static int candidateCount = 0;

    /**
     * Area section touched on press, or -1; a section action runs only when press and release land
     * in the same section.
     */
    private static int pressedAction = -1;

    private final int candidateDelay;

    private static Handler autoCommitHandler = null;

    /**
     * Deduplicated popup candidates whose index is the key code later handled by sendKey.
     */
    private static String[] candidates = new String[10];

    public TegakiKeyboard(Context context, KeyboardType keyboardType,
            AtokKeyboardView atokKeyboardView, KeyboardSettings settings) {
        super(context, keyboardType, atokKeyboardView, settings);
        // Removes the area key from the ordinary key list so it is drawn and hit-tested only by
        // the handwriting logic below.
        List<Key> keyList = super.getKeys();
        if (areaKey != null) {
            keyList.remove(areaKey);
        }
        for (Key key : getKeys()) {
            AtokKey atokKey = (AtokKey) key;
            atokKey.popupType = 1;
            if (atokKey.getCode() == -100) {
                atokKey.enabled = false;
                atokKey.pressable = false;
            }
        }

        keyRepeatEnabled = settings.isMultitapRepeat();
        commitDelay = settings.getTegakiRecognitionTime();
        candidateDelay = settings.getTegakiFixTime();

        if (keyRepeatEnabled) {
            for (Key key : getKeys()) {
                int code = key.codes[0];
                // With repeat on, key -19 repeats; other codes up to 32 (except -52) are skipped,
                // and any remaining key repeats only if it has popup characters, e.g. -52 with
                // popup characters repeats, 10 never does.
                if (code <= 32 && code != -52 || code == -19) {
                    if (code == -19) {
                        key.repeatable = true;
                    }
                    continue;
                }
                if (key.popupCharacters != null) {
                    key.repeatable = true;
                }
            }
        }
    }

    /**
     * Routes touches inside the handwriting area to stroke capture and section actions, and passes
     * all other touches to the base handler.
     */
    private class TegakiTouchListener extends KeyboardTouchHandler {

        public TegakiTouchListener(BaseAtokInputMethodService service, AtokBaseKeyboard keyboard) {
            super(service, keyboard);
        }

        @Override
        protected void dispatchKey(AtokKey key) {
            // Key -171 first commits any pending recognition at once, so the popup lists
            // candidates for the current strokes.
            if (key != null && key.getCode() == -171) {
                if (key.enabled) {
                    commitOnTimeout();
                    cancelReset();
                    showCandidatePopup();
                }
            } else if (key != null && key.getCode() == -172) {
                cancelAutoCommit();
                cancelReset();
                // Key -172 removes the last stroke; if strokes remain, recognition is rescheduled
                // after holdDelay (500 ms), otherwise the sent text is deleted.
                areaKey.undo();
                invalidateKey(areaKey);
                if (areaKey.hasStrokes()) {
                    scheduleAutoCommit(holdDelay);
                } else {
                    listener.service.setBatchInput(true);
                    int count = composingText.length();
                    for (int i = 0; i < count; i++) {
                        // Each composing character costs one delete and "ヴ" costs two, so "アヴ"
                        // sends three deletes; batch input is turned off just before the final
                        // delete.
                        if ("ヴ".equals(composingText.substring(count - 1 - i, count - i))) {
                            listener.sendKeyCode(Keyboard.KEYCODE_DELETE);
                        }
                        if (i == count - 1) {
                            listener.service.setBatchInput(false);
                        }
                        listener.sendKeyCode(Keyboard.KEYCODE_DELETE);
                    }
                    listener.service.setBatchInput(false);
                    resetComposition();
                }
            } else {
                super.dispatchKey(key);
            }
        }

        /**
         * Section 0 pairs with charMode 2, 1 with 3, 2 with 1 and 3 with 4; a message goes to the
         * service only when the current mode differs.
         */
        private void showModeWarning() {
            switch (pressedAction) {
            case 0:
                if (mode.charMode != 2) {
                    service.sendImeMessage(-268426752, null);
                }
                break;
            case 1:
                if (mode.charMode != 3) {
                    service.sendImeMessage(-268422656, null);
                }
                break;
            case 2:
                if (mode.charMode != 1) {
                    service.sendImeMessage(-268430848, null);
                }
                break;
            case 3:
                if (mode.charMode != 4) {
                    service.sendImeMessage(-268418560, null);
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onPress(AtokKey atokKey, int x, int y, TouchEventInfo.HitTestResult hitTestResult) {
            LogHelper.logVerboseTagged(this, "onPress : " + x + "," + y);
            moving = false;
            pressedAction = -1;

            // While a panel is open, the base handler takes every press and the area is ignored.
            if (stateMachine.hasPanel()) {
                super.onPress(atokKey, x, y, hitTestResult);
                return;
            }

            if (!service.isPopupShowing() && areaKey.isInside(x, y)) {
                int action = areaKey.findSection(x, y);
                if (action == 4) {
                    // Section 4 is the drawing surface; both timers are cancelled so recognition
                    // or reset cannot fire in the middle of a stroke.
                    if (areaKey.canAddStroke()) {
                        moving = true;
                        areaKey.startStroke(x, y);
                        cancelAutoCommit();
                        cancelReset();
                    }
                    invalidateKey(areaKey);
                } else if (action == 5) {
                    pressedAction = action;
                    invalidateKey(areaKey);
                } else if (action != -1) {
                    pressedAction = action;
                    invalidateKey(areaKey);
                }
            } else {
                // Pressing anything outside the area other than an enabled -171 or -172 key drops
                // the strokes; text already sent stays in the editor.
                if (atokKey != null && atokKey.enabled
                        && atokKey.getCode() == -171) {
                } else if (atokKey != null && atokKey.enabled
                        && atokKey.getCode() == -172) {
                } else {
                    resetComposition();
                }
                super.onPress(atokKey, x, y, hitTestResult);
            }

        }

        @Override
        public void onSwipe(int x, int y) {
            LogHelper.logVerboseTagged(this, "onMove : " + x + "," + y);
            // Only a press that started a stroke extends it; other drags go to the base handler.
            if (moving) {
                if (areaKey.canAddStroke()) {
                    areaKey.extendStroke(x, y);
                }
                invalidateKey(areaKey);
            } else {
                super.onSwipe(x, y);
            }
        }

        @Override
        public void onRelease(AtokKey atokKey, int x, int y) {
            LogHelper.logVerboseTagged(this, "onRelease : " + x + "," + y);

            if (moving) {
                if (areaKey.canAddStroke()) {
                    // Finishing a stroke refreshes the delete key and restarts the recognition
                    // timer, so each new stroke pushes recognition back by commitDelay.
                    areaKey.commitStroke(x, y);
                    updateBackspaceKey();
                    scheduleAutoCommit(commitDelay);
                }
                moving = false;
                pressedAction = -1;
                invalidateKey(areaKey);
            } else {
                if (areaKey.isInside(x, y)) {
                    int action = areaKey.findSection(x, y);
                    // Section 5 clears the composition; sections 0 to 3 run showModeWarning; a
                    // release in another section falls through to the base handler.
                    if (action == pressedAction && action != -1) {
                        if (action == 5) {
                            resetComposition();
                        } else {
                            showModeWarning();
                        }
                    } else {
                        super.onRelease(atokKey, x, y);
                    }
                    moving = false;
                    pressedAction = -1;
                    invalidateKey(areaKey);

                } else {
                    if (atokKey != null && atokKey.enabled
                            && atokKey.getCode() == -171) {
                    } else if (atokKey != null && atokKey.enabled
                            && atokKey.getCode() == -172) {
                    } else {
                        resetComposition();
                    }
                    moving = false;
                    pressedAction = -1;
                    super.onRelease(atokKey, x, y);
                }
            }
        }

        @Override
        public void sendKey(int keyCode) {
            final int MAX_CANDIDATE = 10;

            // Codes from 0 up select an entry stored by showCandidatePopup: the composing text is
            // deleted, the chosen text is typed and becomes the new composing text.
            if (0 <= keyCode && keyCode <= MAX_CANDIDATE) {
                listener.service.setBatchInput(true);

                String convText = candidates[keyCode];
                int count = composingText.length();
                for (int i = 0; i < count; i++) {
                    if ("ヴ".equals(composingText.substring(count - 1 - i, count - i))) {
                        listener.sendKeyCode(Keyboard.KEYCODE_DELETE);
                    }
                    // When the chosen text is empty, batch input ends before the last delete
                    // because no characters follow.
                    if (convText.length() == 0 && i == count - 1) {
                        listener.service.setBatchInput(false);
                    }
                    listener.sendKeyCode(Keyboard.KEYCODE_DELETE);
                }
                composingText = convText;
                areaKey.setClearEnabled(true);
                invalidateKey(areaKey);

                int length = convText.length();
                for (int i = 0; i < length; i++) {
                    // Batch input is switched off before the last character, so only the final key
                    // event goes out outside batch mode.
                    if (i == length - 1) {
                        listener.service.setBatchInput(false);
                    }
                    listener.sendKeyCode(convText.charAt(i));
                }
                scheduleReset();
                listener.service.setBatchInput(false);
            } else {
                super.sendKey(keyCode);
            }
        }
    }

    @Override
    void updateKeys(Resources res, KeyboardInputState state) {
        // Base keys are updated first; the delete and -171 keys are then set again from the stroke
        // and composing state.
        super.updateUndoKey(res, state);
        super.updateKeys(res, state);
        updateBackspaceKey();
        updateDoneKey();
    }

    @Override
    public void onAttached() {
        // Does nothing until the area key exists; otherwise unloads the engine dictionaries, stops
        // animation and drops strokes.
        if (areaKey != null) {
            unloadDictionaries();
            listener.service.setBatchInput(false);
            areaKey.stopAnimation();
            resetComposition();
            super.onAttached();
        }
    }

    @Override
    public void clearPressed() {
        // Loads the engine dictionaries and recognition settings for the current mode and starts
        // an empty composition.
        if (areaKey != null) {
            loadDictionaries();
            listener.service.setBatchInput(false);
            areaKey.stopAnimation();
            resetComposition();
            super.clearPressed();
        }
    }

    private void allocateBuffer() {
        // Asks the engine for the working size for the values 128 and 16384; the direct buffer is
        // then passed to every Tfr call.
        int size = tfrLib.TfrGetMemArraySize(128, 16384);
        tfrBuffer = ByteBuffer.allocateDirect(size);
    }

    private void unloadDictionaries() {
        // Returns when the engine was never loaded; otherwise unloads in reverse load order and
        // logs failures without stopping.
        if (tfrLib == null) {
            return;
        }

        {
            int result = tfrLib.TfrLangDicUnload(tfrBuffer, langDictionary);
            if (result < 0) {
                LogHelper.logWarningTagged(this, "TfrLangDicUnload");
            }
        }
        {
            int result = tfrLib.TfrRecDicUnload(tfrBuffer, recDictionary);
            if (result < 0) {
                LogHelper.logWarningTagged(this, "TfrRecDicUnload");
            }
        }
        {
            int result = tfrLib.TfrFreeEnd(tfrBuffer);
            if (result < 0) {
                LogHelper.logWarningTagged(this, "TfrFreeEnd");
            }
        }
    }

    private void loadDictionaries() {
        // Each call makes a new engine and buffer; a failing step logs and returns, so later steps
        // such as the character-kind setting are skipped.
        tfrLib = new TfrLib();
        allocateBuffer();

        {
            int result = tfrLib.TfrFreeStart(tfrBuffer);
            if (result < 0) {
                LogHelper.logWarningTagged(this, "TfrFreeStart");
                return;
            }
        }

        {
            recDictionary = TfrFixedDictionary.CreateDictionary(1);
            int result = tfrLib.TfrRecDicLoad(tfrBuffer, recDictionary);
            if (result < 0) {
                LogHelper.logWarningTagged(this, "TfrRecDicLoad");
                return;
            }
        }

        {
            langDictionary = TfrFixedDictionary
                    .CreateDictionary(2);
            int result = tfrLib.TfrLangDicLoad(tfrBuffer, langDictionary);
            if (result < 0) {
                LogHelper.logWarningTagged(this, "TfrLangDicLoad");
                return;
            }
        }

        {
            // Character size comes from the area key height, matching the frame size used in
            // commitRecognition.
            int size = areaKey.height;
            int result = tfrLib.TfrCharSizeSet(tfrBuffer, size);
            if (result < 0) {
                LogHelper.logWarningTagged(this, "TfrCharSizeSet");
                return;
            }
        }

        // 入力モードごとに認識する文字種を切り替える
        int kind;
        switch (mode.charMode) {
        case 1:
            kind = 4110;
            firstCandidateOnly = false;
            break;
        case 2:
            kind = -1;
            firstCandidateOnly = true;
            break;
        case 3:
            kind = 289;
            firstCandidateOnly = false;
            break;
        case 4:
            kind = 4098;
            firstCandidateOnly = false;
            break;
        default:
            // Unknown modes use kind 0 and keep the earlier firstCandidateOnly value.
            kind = 0;
        }
        {
            int result = tfrLib.TfrRecCharKindSet(tfrBuffer, kind);
            if (result < 0) {
                LogHelper.logWarningTagged(this, "TfrRecCharKindSet");
                return;
            }
        }
    }

    private void commitRecognition() {
        listener.service.setBatchInput(true);
        TfrCand candidates = new TfrCand();
        int recognitionSize = areaKey.height;
        // Recognizes all strokes in one line using the area height as frame size and half of it as
        // the other size value; the result count is kept for showCandidatePopup.
        candidateCount = tfrLib.TfrOneLineRecogWithFrame(tfrBuffer, areaKey.getStrokePoints(), (short) 0,
                (short) recognitionSize, (short) (recognitionSize / 2), '\0', candidates);
        String tmp = candidates.getUNIString(firstCandidateOnly ? 0 : -1);

        int count = composingText.length();
        for (int i = 0; i < count; i++) {
            if ("ヴ".equals(composingText.substring(count - 1 - i, count - i))) {
                listener.sendKeyCode(Keyboard.KEYCODE_DELETE);
            }
            if (tmp.length() == 0 && i == count - 1) {
                listener.service.setBatchInput(false);
            }
            listener.sendKeyCode(Keyboard.KEYCODE_DELETE);
        }
        composingText = tmp;
        // When nothing is recognized, composingText is left empty, so the done key is disabled and
        // later replacements delete nothing.
        if (candidateCount == 0) {
            composingText = "";
        }
        areaKey.setClearEnabled(true);
        invalidateKey(areaKey);
        updateDoneKey();

        int length = tmp.length();
        for (int i = 0; i < length; i++) {
            if (i == length - 1) {
                listener.service.setBatchInput(false);
            }
            listener.sendKeyCode(tmp.charAt(i));
        }
        // After typing, the reset timer starts, so the composition clears after candidateDelay
        // unless cancelled.
        scheduleReset();
        listener.service.setBatchInput(false);
    }

    private void commitOnTimeout() {
        // Commits early only when an auto-commit is still pending; if recognition already ran, the
        // previous result stands.
        if (autoCommitHandler != null) {
            cancelAutoCommit();
            commitRecognition();
        }
    }

    private void scheduleReset() {
        // -1 は自動確定なし
        if (candidateDelay == -1) {
            return;
        }
        if (resetHandler != null) {
            resetHandler.removeMessages(0);
        }
        // The Handler uses the creating thread's looper; the null check ignores a message
        // delivered after cancelReset cleared the field.
        resetHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (resetHandler == null) {
                    return;
                }
                resetHandler = null;
                resetComposition();
            }
        };

        Message msg = new Message();
        msg.what = 0;
        resetHandler.sendMessageDelayed(msg, candidateDelay);
    }

    private void scheduleAutoCommit(final int delay) {
        if (autoCommitHandler != null) {
            autoCommitHandler.removeMessages(0);
        }
        // Each call replaces the previous timer, so only the latest delay leads to recognition.
        autoCommitHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (autoCommitHandler == null) {
                    return;
                }
                autoCommitHandler = null;
                commitRecognition();
            }
        };

        Message msg = new Message();
        msg.what = 0;
        autoCommitHandler.sendMessageDelayed(msg, delay);
    }

    private void cancelReset() {
        if (resetHandler != null) {
            resetHandler.removeMessages(0);
        }
        resetHandler = null;
    }

    private void cancelAutoCommit() {
        if (autoCommitHandler != null) {
            autoCommitHandler.removeMessages(0);
        }
        autoCommitHandler = null;
    }

    /**
     * Delete is not a stroke-undo on its own, so its code is switched to -172 while strokes exist,
     * letting dispatchKey undo a stroke instead of deleting text.
     */
    private void updateBackspaceKey() {
        // backspaceの状態を確認
        Key key = getKeyByCode(Keyboard.KEYCODE_DELETE);
        if (key == null) {
            return;
        }
        if (areaKey.hasStrokes()) {
            key.codes[0] = -172;
        } else {
            key.codes[0] = Keyboard.KEYCODE_DELETE;
        }
    }

    private void updateDoneKey() {
        AtokKey key = getKeyByCode(-171);
        if (key != null) {
            // The -171 key works only while recognized text is in the editor.
            if (composingText == null || "".equals(composingText)) {
                key.enabled = false;
            } else {
                key.enabled = true;
            }
            invalidateKey(key);
        }
    }

    @Override
    protected final Key createKeyFromXml(Resources res, Keyboard.Row parent,
            int x, int y, XmlResourceParser parser) {
        // Keys whose XML type is "area" become the static handwriting area; all other keys use the
        // base parser.
        if ("area".equals(parser.getAttributeValue(null, "type"))) {
            areaKey = new TegakiKey(res, parent, x, y, parser);
            return areaKey;
        }
        return super.createKeyFromXml(res, parent, x, y, parser);
    }

    @Override
    KeyboardTouchHandler createPopupMenu(BaseAtokInputMethodService service) {
        // Created once and reused; listener.service is read by commit, reset, attach and popup
        // code.
        if (listener == null) {
            listener = new TegakiTouchListener(service, this);
        }
        return listener;
    }

    public void showCandidatePopup() {
        int[] segmentStarts = new int[128];
        int[] segmentLengths = new int[128];
        // Reads segment data for the last recognition; the segment count bounds every candidate
        // query below.
        int count = tfrLib.TfrSegmentGet(tfrBuffer, segmentStarts, segmentLengths);
        ArrayList<String> list = new ArrayList<String>();
        int maxCandidates = 0;
        // Walks at most candidateCount results, skipping duplicates and stopping at 10, so
        // candidates index i matches popup position i.
        for (int i = 0; i < candidateCount; i++) {
            TfrCand tfrCand = new TfrCand();
            int[] candidateStarts = new int[128];
            int[] candidateLengths = new int[128];

            tfrLib.TfrCandGet(tfrBuffer, (short) 1, (short) count, (short) (i + 1), tfrCand,
                    candidateStarts, candidateLengths);

            String tmp = tfrCand.getUNIString(firstCandidateOnly ? 0 : -1);

            if (!list.contains(tmp)) {
                list.add(tmp);
                candidates[maxCandidates++] = tmp;
            }

            if (maxCandidates >= 10) {
                break;
            }
        }

        BaseAtokInputMethodService service = listener.service;

        TegakiCandidatePopup candidatePopup = new TegakiCandidatePopup(service, this, service.getInputView());
        candidatePopup.setListner(listener);
        candidatePopup.setCandidates((String[]) list.toArray(new String[maxCandidates]));
        service.showPopupWindow(candidatePopup.getPopupWindow(), true);
    }

    @Override
    protected AtokKey getKeyAt(int x, int y) {
        // While a stroke is drawn, no key is hit, so dragging across other keys does not press
        // them.
        if (moving) {
            return null;
        }
        return super.getKeyAt(x, y);
    }

    public boolean isFlickEnabled() {
        return false;
    }

    @Override
    void drawKeys(Canvas canvas, boolean changed) {
        super.drawKeys(canvas, changed);

        // The area is drawn over the normal keys and hidden while a popup shows; during animation
        // it invalidates itself to redraw again.
        if (!BaseAtokInputMethodService.getInstance().isPopupShowing()) {
            areaKey.draw(canvas, mode.charMode,
                    pressedAction);
            if (areaKey.isAnimating()) {
                invalidateKey(areaKey);
            }
        }
    }

    public void resetComposition() {
        // Does nothing before the area key exists; otherwise clears strokes, section state,
        // composing text and both timers, and leaves editor text alone.
        if (areaKey != null) {
            areaKey.clearStrokes();
            areaKey.setClearEnabled(false);
            invalidateKey(areaKey);
            moving = false;
            pressedAction = -1;
            composingText = "";
            updateBackspaceKey();
            updateDoneKey();
            cancelAutoCommit();
            cancelReset();
        }
    }

}
