/*
 * Tracks one pointer on the keyboard view and turns its raw events into presses, moves, repeats,
 * releases and gestures for a KeyboardTouchHandler. onTouch records the hit key in touchInfo and
 * feeds the event to a GestureDetector, whose callbacks (onDown, onScroll, onFling, onLongPress,
 * onDoubleTap) run on this object. It then handles the action itself for previews, moves and
 * release. Key repeat runs through RepeatTimer, whose messages call scheduleRepeat, which
 * reschedules itself until the next event cancels it. setController must be called before any
 * touch arrives, because most paths call the controller without a null check.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

final class KeyboardGestureHandler implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    /**
     * Every message sent through this handler has what 0, so cancel removes all pending repeat
     * ticks at once.
     */
    public class RepeatTimer {
        private final Handler handler;

        final void cancel() {
            handler.removeMessages(0);
        }

        final void schedule(long delayMillis) {
            handler.sendMessageDelayed(new Message(), delayMillis);
        }

        public RepeatTimer() {
            super();
            handler = new Handler() {
                @Override
                public final void handleMessage(Message message) {
                    // Calls back into the outer handler. scheduleRepeat posts the next tick,
                    // forming a loop that stops only when it returns early or cancel is called.
                    scheduleRepeat();
                }
            };
        }
    }

    private final Handler previewHandler;
    private AtokKey       currentKey;
    private AtokKey       downKey;

    private boolean                         enabled;
    private KeyboardTouchHandler            controller;
    private AtokKeyboardView                view;
    private boolean                         scrolled;
    private long                            lastRepeatTime;
    private final GestureDetector           gestureDetector;
    private final RepeatTimer               repeatTimer;
    private final TouchEventInfo            touchInfo;
    /**
     * Set only while the GestureDetector processes an event, so onDown can pass it to the
     * controller; null at all other times.
     */
    private TouchEventInfo.HitTestResult    hitSource;

    KeyboardGestureHandler(Context context) {
        touchInfo = new TouchEventInfo();
        lastRepeatTime = 0L;
        repeatTimer = new RepeatTimer();

        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setIsLongpressEnabled(true);
        gestureDetector.setOnDoubleTapListener(this);

        previewHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                // Delayed preview for special keyboards: it shows whatever key the pointer is over
                // when the message fires, not the key it started on.
                view.setKeyPreview((enabled ? touchInfo.getHitKey() : null));
            }
        };
    }

    private boolean canRepeat(AtokKey atokkey) {
        BaseAtokInputMethodService sip = BaseAtokInputMethodService.getInstance();
        if (!atokkey.repeatable) {
            return false;
        }

        // Code 32 stops repeating while text is composing if the input settings disable convert
        // key repeat.
        if (atokkey.getCode() == 32
                && sip.isComposing()
                && BaseAtokInputMethodService.getInstance().getInputSettings().isConvertKeyRepeatDisabled()) {
            return false;
        }

        return true;
    }

    /**
     * onTouch cancels the repeat timer on every event, so staying on the pressed key must restart
     * it here. Moving to another key reports the move and clears downKey, which ends both the
     * repeat and the extra repeat on release.
     */
    private void onMoveKey(MotionEvent motionevent, int pointerIndex, int x, int y) {
        controller.onSwipe(x, y);

        AtokKey atokkey = touchInfo.getHitKey();
        if (atokkey == downKey && atokkey != null) {
            scheduleRepeat();
        } else if (atokkey != currentKey) {
            controller.onKeyMoved(atokkey, currentKey);
            downKey = null;
        }
    }

    private void scheduleRepeat() {
        AtokKey atokkey = touchInfo.getHitKey();
        if (atokkey == null || scrolled || !canRepeat(atokkey)) {
            return;
        }

        long interval;
        // Negative codes get the 50 ms interval and all others 150 ms; the same value also paces
        // the timer ticks.
        if (atokkey.getCode() < 0) {
            // fast-repeat for control keys
            interval = 50L;
        } else {
            interval = 150L;
        }

        // Fires at most once per interval even if a tick comes early; the tick is rescheduled
        // either way.
        if (System.currentTimeMillis() - lastRepeatTime > interval) {
            controller.onRepeat(atokkey, true);
            lastRepeatTime = System.currentTimeMillis();
        }

        repeatTimer.schedule(interval);
    }

    /**
     * A repeatable key gets one final repeat on release only if the finger is still on the key
     * first pressed, the interval has passed since the last repeat, and the code is not 32. A
     * non-repeatable key gets onRepeat with false here. onRelease is called in every case, even
     * with a null key.
     */
    private void onReleaseKey(MotionEvent motionevent, int pointerIndex, int x, int y) {
        AtokKey atokkey = touchInfo.getHitKey();

        if (atokkey != null && enabled && !scrolled) {
            // Prefers the key from the previous event over the key at the release point.
            AtokKey atokkey1 = currentKey;
            if (atokkey1 == null) {
                atokkey1 = atokkey;
            }

            if (atokkey1.repeatable) {
                long interval;

                if (atokkey1.getCode() < 0) {
                    // fast-repeat for control keys
                    interval = 50L;
                } else {
                    interval = 150L;
                }

                if (atokkey1 == downKey && System.currentTimeMillis() - lastRepeatTime > interval
                    && atokkey1.getCode() != 32)
                {
                    controller.onRepeat(atokkey1, true);
                }
            } else {
                controller.onRepeat(atokkey1, false);
            }
        }

        controller.onRelease(atokkey, x, y);
        downKey = null;
    }

    void resetTouchInfo() {
        touchInfo.reset();
    }

    TouchEventInfo getTouchInfo() {
        return touchInfo;
    }

    // whether the key under this pointer lets other pointers be handled at the same time
    boolean allowsMultiTouch() {
        boolean result = true;
        if (touchInfo.hasPointer()) {
            // The controller's own current key wins over this pointer's hit key when it has one.
            // With no pointer held the answer is true.
            AtokKey atokkey = controller.currentKey;
            if (atokkey == null) {
                atokkey = touchInfo.getHitKey();
            }
            if (atokkey != null && !atokkey.allowsMultiTouch) {
                result = false;
            }
        }
        return result;
    }

    public void reset() {
        currentKey = null;
        downKey = null;
        touchInfo.reset();
        scrolled = false;
        enabled = false;
        lastRepeatTime = 0L;

        if (controller != null) {
            controller.reset();
        }
    }

    public void onTouch(AtokKeyboardView atokkeyboardview, MotionEvent motionevent, int pointerIndex, int pointerId, int x, int y, TouchEventInfo.HitTestResult hittestresult) {
        int action = motionevent.getAction();
        boolean isDown;
        boolean specialKeyboard;
        AtokKey atokkey;

        // Any event stops pending repeat ticks; onMoveKey and onDown restart them when needed.
        repeatTimer.cancel();

        if (!BaseAtokInputMethodService.getInstance().isInputViewShown()) {
            return;
        }

        // Only a down or pointer-down can claim a pointer; other
        // events are dropped unless this handler already holds one.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            isDown = true;
        } else {
            isDown = false;
        }

        if (!isDown && !touchInfo.hasPointer()) {
            return;
        }

        atokkey = atokkeyboardview.getAtokKeyboard().getKeyAt(x, y);
        // A down just above the top edge (y < 0) is hit-tested at y 0, so the top row catches it.
        if (atokkey == null && y < 0 && isDown) {
            atokkey = atokkeyboardview.getAtokKeyboard().getKeyAt(x, 0);
        }

        // An extra finger can only start on a key the controller flags; otherwise the event is
        // dropped before touchInfo changes.
        if (isDown && PointerEventHelper.isMultiTouch(motionevent)) {
            if (!controller.hasFlag(atokkey)) {
                return;
            }
        }

        touchInfo.set(atokkey, x, y);
        if (isDown) {
            touchInfo.setPointerId(pointerId);
        }

        hitSource = hittestresult;

        int actionMasked = action & MotionEvent.ACTION_MASK;
        // GestureDetector is given pointer-down with its action code cleared to ACTION_DOWN (0)
        // and the pointer-index bits kept, and onDown reads the index from those bits. The
        // original action is restored afterwards because the event belongs to the caller.
        if (actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
            gestureDetector.onTouchEvent(motionevent);
        } else {
            int originalAction = motionevent.getAction();
            motionevent.setAction(originalAction & ~MotionEvent.ACTION_MASK);
            gestureDetector.onTouchEvent(motionevent);
            motionevent.setAction(originalAction);
        }
        // hitSource is valid only during the detector callbacks above.
        hitSource = null;
        enabled = atokkeyboardview.isEnabled();
        view = atokkeyboardview;
        specialKeyboard = atokkeyboardview.isSpecialKeyboardType();

        AtokKey atokkey1;

        switch (action & MotionEvent.ACTION_MASK) {
        // ACTION_DOWN
        case MotionEvent.ACTION_DOWN:
        // ACTION_POINTER_DOWN
        case MotionEvent.ACTION_POINTER_DOWN:
            scrolled = false;

            // Special keyboards delay the preview by 100 ms through message 1, which lets an early
            // scroll cancel it; other keyboards show it at once.
            if (specialKeyboard) {
                previewHandler.removeMessages(1);
                previewHandler.sendEmptyMessageDelayed(1, 100L);
            } else {
                atokkeyboardview.setKeyPreview((enabled ? atokkey : null));
            }

            currentKey = atokkey;
            return;

        // ACTION_UP
        case MotionEvent.ACTION_UP:
        // ACTION_MOVE
        case MotionEvent.ACTION_MOVE:
            // ACTION_UP shares this case but skips this block and falls through to the release
            // branch below.
            if (actionMasked == MotionEvent.ACTION_MOVE) {
                // Once a special keyboard has scrolled, a move only tracks the current key: no
                // swipe, repeat or preview.
                if (specialKeyboard && scrolled) {
                    currentKey = atokkey;
                    return;
                }

                onMoveKey(motionevent, pointerIndex, x, y);
                // While the delayed preview is still pending, the preview is left alone. Otherwise
                // it is hidden when scrolled or disabled, or for a second finger over a key the
                // controller does not flag.
                if (currentKey != atokkey && !previewHandler.hasMessages(1)) {
                    atokkey1 = (enabled && !scrolled
                            && (!PointerEventHelper.isMultiTouch(motionevent) ||
                                controller.hasFlag(atokkey))
                            ? atokkey
                            : null);

                    atokkeyboardview.setKeyPreview(atokkey1);
                }
                currentKey = atokkey;
                return;
            }

        // ACTION_POINTER_UP
        case MotionEvent.ACTION_POINTER_UP:
            previewHandler.removeMessages(1);

            // A key change since the last event is reported as a move before the release, so the
            // controller sees them in order.
            if (atokkey != currentKey) {
                onMoveKey(motionevent, pointerIndex, x, y);
            }

            onReleaseKey(motionevent, pointerIndex, x, y);
            atokkeyboardview.setKeyPreview(null);
            touchInfo.reset();
            currentKey = atokkey;

            break;

        // Other actions, such as cancel, reset the controller instead of releasing, so no key is
        // sent.
        default:
            previewHandler.removeMessages(1);
            controller.reset();
            downKey = null;
            atokkeyboardview.setKeyPreview(null);
            touchInfo.reset();
            currentKey = atokkey;
            break;
        }
    }

    public void setController(KeyboardTouchHandler keyboardtouchhandler) {
        controller = keyboardtouchhandler;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionevent) {
        AtokKey atokkey = touchInfo.getHitKey();

        if (!enabled || atokkey == null || !atokkey.enabled) {
            return false;
        }

        // Returns the controller's verdict; true marks the double tap as consumed.
        return controller.shouldIgnore(atokkey);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionevent) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionevent) {
        // The pointer index comes from the action bits, which onTouch keeps when it rewrites
        // pointer-down.
        int pointerIndex = (motionevent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int x = (int) PointerEventHelper.getPointerX(motionevent, pointerIndex);
        int y = (int) PointerEventHelper.getPointerY(motionevent, pointerIndex);
        AtokKey atokkey = touchInfo.getHitKey();

        controller.onPress(atokkey, x, y, hitSource);

        if (atokkey != null) {
            lastRepeatTime = System.currentTimeMillis();

            if (atokkey.repeatable) {
                controller.onRepeat(atokkey, false);
                // The key fires once at once; the first tick then comes after 500 ms. Moving
                // lastRepeatTime 350 ms ahead makes the elapsed gap at that tick only about 150
                // ms, which a control key's 50 ms interval already passes.
                lastRepeatTime += 350L;
                repeatTimer.schedule(500L);
            }
        }

        downKey = atokkey;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        if (!enabled) {
            return false;
        }

        if (controller.onFlingEvent(downEvent, moveEvent, velocityX, velocityY)) {
            // scrolled stays set until the next down and blocks repeat, the release repeat and the
            // preview.
            scrolled = true;
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionevent) {
        AtokKey atokkey = touchInfo.getHitKey();

        if (enabled && atokkey != null && atokkey.enabled) {
            if (!PointerEventHelper.isMultiTouch(motionevent) || controller.hasFlag(atokkey)) {
                // A long press hands the key to handleKeyUp; for a second finger this happens only
                // if the controller flags the key.
                controller.handleKeyUp(atokkey);
            }
        }

        KeyboardType keyboardtype = view.getAtokKeyboard().mode;

        // On the symbol keyboards, a long press over no key also reaches handleKeyUp, with a null
        // key.
        if ((keyboardtype == KeyboardType.SYMBOL_EXTRA ||
             keyboardtype == KeyboardType.SYMBOL_EMOTICON ||
             keyboardtype == KeyboardType.SYMBOL_GENERAL ||
             keyboardtype == KeyboardType.SYMBOL_OTHER) &&
            enabled &&
            atokkey == null &&
            (!PointerEventHelper.isMultiTouch(motionevent) || controller.hasFlag(atokkey)))
        {
            controller.handleKeyUp(atokkey);
        }
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        if (enabled) {
            boolean wasScrolled = scrolled;
            boolean nowScrolled;

            // Once the controller claims a scroll, scrolled stays true until the next down.
            if (controller.onScroll(downEvent, moveEvent, distanceX, distanceY) || scrolled) {
                nowScrolled = true;
            } else {
                nowScrolled = false;
            }
            scrolled = nowScrolled;

            // Runs only on the first scroll on a special keyboard: it un-presses the hit and
            // current keys and drops any preview, whether pending or shown.
            if (!wasScrolled && nowScrolled && view.isSpecialKeyboardType()) {
                AtokKey atokkey = touchInfo.getHitKey();

                if (atokkey != null) {
                    atokkey.pressed = false;
                    controller.keyboardView.invalidateKey(atokkey);
                }

                if (currentKey != null) {
                    currentKey.pressed = false;
                    controller.keyboardView.invalidateKey(currentKey);
                }

                previewHandler.removeMessages(1);
                view.setKeyPreview(null);
            }
        }

        // Always false, so the detector never treats the scroll as consumed.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionevent) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionevent) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionevent) {
        return false;
    }
}
