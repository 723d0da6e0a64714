/*
 * Recognizes press, show-press, long-press, tap, scroll and fling from a single-pointer stream of
 * touch events and reports them to a GestureDetector.OnGestureListener. The down event is copied
 * and kept as the origin for every report. Timed handler messages deliver show-press and
 * long-press, and starting a scroll cancels them. A slop, never smaller than the system touch
 * slop, decides when movement becomes a scroll. Up or cancel clears the tracker, pending messages
 * and flags, but keeps the copied down event until the next down.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.taltero.mobile.core.keyboard.PointerEventHelper;

public final class TouchGestureDetector {

    private final GestureDetector.OnGestureListener listener;
    private final int maxFlingVelocity;
    private final int minFlingVelocity;

    private VelocityTracker velocityTracker;
    private MotionEvent currentDown;
    private float lastX;
    private float lastY;
    private boolean scrolling;
    private boolean longPressEnabled;
    private boolean longPressTriggered;
    private boolean axisSlop;
    private boolean anchorDuringSlop;

    private int slopSquared;
    private final int touchSlopSquared;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the detector. Message
     * 2 reports show-press. Message 1 reports long-press only when longPressEnabled is set, and
     * then marks it so later moves and the up are ignored.
     */
    private final Handler gestureHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // LONG PRESS
                    if (longPressEnabled) {
                        longPressTriggered = true;
                        listener.onLongPress(currentDown);
                    }
                    return;
                case 2: // SHOW PRESS
                    listener.onShowPress(currentDown);
                    return;
                default:
                    return;
            }
        }
    };


    public TouchGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        this.listener = listener;
        ViewConfiguration config = ViewConfiguration.get(context);
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        int touchSlop = config.getScaledTouchSlop();
        slopSquared = touchSlopSquared = touchSlop * touchSlop;
    }

    private void resetState() {
        cancelPendingMessages();
        recycleVelocityTracker();
        scrolling = false;
        longPressTriggered = false;
    }

    private void cancelPendingMessages() {
        int[] what = new int[]{1, 2};
        gestureHandler.removeMessages(what[0]);
        gestureHandler.removeMessages(what[1]);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        int action = event.getAction();
        float y = event.getY();
        float x = event.getX();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);
        // Masking drops the pointer index, so secondary pointer down and up events match no case
        // and only feed the velocity tracker.
        switch (action & MotionEvent.ACTION_MASK) {
            case 0: // START
                cancelPendingMessages();
                if (currentDown != null) {
                    currentDown.recycle();
                }
                currentDown = MotionEvent.obtain(event);
                // Both times count from the down time in uptime milliseconds, which
                // sendEmptyMessageAtTime expects. Show-press comes after the tap timeout;
                // long-press comes after the tap plus long-press timeouts.
                long time = currentDown.getDownTime() + TAP_TIMEOUT;
                gestureHandler.sendEmptyMessageAtTime(2, time);
                gestureHandler.sendEmptyMessageAtTime(1, LONG_PRESS_TIMEOUT + time);
                lastX = x;
                lastY = y;
                scrolling = false;
                longPressTriggered = false;
                handled = listener.onDown(event);
                break;

            case MotionEvent.ACTION_MOVE: // MOVE
                // After a long press, or while several pointers are down, movement is neither
                // scrolled nor checked against the slop.
                if (longPressTriggered || PointerEventHelper.getPointerCount(event) > 1) {
                    break;
                }
                float distanceX = lastX - x;
                float distanceY = lastY - y;
                if (scrolling) {
                    // The anchor advances only when a report is sent, so sub-pixel moves add up
                    // until one axis reaches 1 pixel.
                    if (Math.abs(distanceX) >= 1 || Math.abs(distanceY) >= 1) {
                        lastX = x;
                        lastY = y;
                        handled = listener.onScroll(currentDown, event, distanceX, distanceY);
                    }
                } else {
                    float deltaX = x - currentDown.getX();
                    float deltaY = y - currentDown.getY();
                    // With slop 10 (squared 100), a move of 8 by 8 from the down point starts a
                    // scroll in the default mode (64 + 64 > 100). It does not in per-axis mode,
                    // where one axis alone must exceed 10.
                    boolean shouldScroll = axisSlop ? deltaX * deltaX > slopSquared || deltaY * deltaY > slopSquared
                            : deltaX * deltaX + deltaY * deltaY > slopSquared;
                    if (shouldScroll) {
                        lastX = x;
                        lastY = y;
                        scrolling = true;
                        cancelPendingMessages();
                        handled = listener.onScroll(currentDown, event, distanceX, distanceY);
                    } else  if (anchorDuringSlop) {
                        lastX = x;
                        lastY = y;
                    }
                }
                break;

            case MotionEvent.ACTION_UP: // UP
                if (!longPressTriggered) {
                    if (scrolling) {
                        // Velocity is in pixels per second, capped at the system maximum; a fling
                        // needs either axis above the system minimum.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                        float velocityX = velocityTracker.getXVelocity();
                        float velocityY = velocityTracker.getYVelocity();
                        if (Math.abs(velocityY) > minFlingVelocity ||
                                Math.abs(velocityX) > minFlingVelocity) {
                            handled = listener.onFling(currentDown, event, velocityX, velocityY);
                        }
                    } else {
                        // A tap released before the show-press message fired reports onShowPress
                        // first, then onSingleTapUp.
                        if (gestureHandler.hasMessages(2)) {
                            listener.onShowPress(currentDown);
                        }
                        handled = listener.onSingleTapUp(event);
                    }
                }
                // FALLTHROUGH
            case MotionEvent.ACTION_CANCEL: // CANCEL
                resetState();
                break;
        }
        return handled;
    }

    public void setSlop(float slop, boolean axisSlop, boolean anchorDuringSlop) {
        // The slop can only raise the threshold: with a system touch slop of 8, slop 5 gives
        // max(64, 25) = 64. The value stays in force for later gestures until changed.
        slopSquared = Math.max(touchSlopSquared, (int)(slop * slop));
        this.axisSlop = axisSlop;
        this.anchorDuringSlop = anchorDuringSlop;
    }

    private final static int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private final static int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
}
