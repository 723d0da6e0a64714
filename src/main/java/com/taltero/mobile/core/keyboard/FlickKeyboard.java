/*
 * Adds swipe scrolling for up to two scrollable key areas on top of the base touch handler. A
 * gesture counts as a swipe only if its first event lies inside an area and, until the flicked
 * flag is set, it has travelled at least half an item or group size. From then on, every scroll
 * and fling of that gesture goes to the area. onScroll moves the area's content directly,
 * onFlingEvent feeds velocity to a MomentumScrollHandler wrapping the same area, onPress resets
 * those trackers for each touch, and reset clears the flag so the next gesture must cross the
 * threshold again.
 */
package com.taltero.mobile.core.keyboard;

import android.inputmethodservice.Keyboard;
import android.view.MotionEvent;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.MomentumScrollHandler;

/**
 * スクロールキーを有するキーボードのベースクラス。
 */
public abstract class FlickKeyboard extends KeyboardTouchHandler {

    /**
     * Set by the swipe checks once the threshold is crossed and cleared only by reset, so small
     * moves later in the same gesture still count as swipes.
     */
    private boolean flicked;

    private final ScrollableKey upSwipeArea;
    private final ScrollableKey2 downSwipeArea;
    private final MomentumScrollHandler upSwipeTracker;
    private final MomentumScrollHandler downSwipeTracker;

    public FlickKeyboard(BaseAtokInputMethodService ime, AtokBaseKeyboard keyboard, ScrollableKey upSwipeArea, ScrollableKey2 downSwipeArea) {
        super(ime, keyboard);
        this.upSwipeArea = upSwipeArea;
        this.downSwipeArea = downSwipeArea;
        // A tracker exists exactly when its area does, so a true swipe check implies a non-null
        // tracker in onFlingEvent.
        this.upSwipeTracker = (upSwipeArea == null) ? null : new MomentumScrollHandler(upSwipeArea);
        this.downSwipeTracker = (downSwipeArea == null) ? null : new MomentumScrollHandler(downSwipeArea);
    }

    /**
     * down-swipe判定
     * @param e1 開始時のイベント
     * @param e2 現在のイベント
     * @return スクロール対象かの判断
     */
    private boolean isDownSwipe(MotionEvent e1, MotionEvent e2) {
        if (downSwipeArea != null && downSwipeArea.isInside((int) e1.getX(), (int) e1.getY())) {
        	// Only horizontal travel counts here: with an item width of 100, the current point
        	// must be at least 50 px from the start in x before the first swipe is accepted.
        	if (!flicked && (Math.abs(e1.getX() - e2.getX()) < downSwipeArea.getItemWidth() / 2.0f)) {
                return false;
            }
            flicked = true;
            return true;
        }
        return false;
    }

    /**
     * UP-swipe判定
     */
    private boolean isUpSwipe(MotionEvent e1, MotionEvent e2) {
        if (upSwipeArea != null && upSwipeArea.isInside((int) e1.getX(), (int) e1.getY())) {
            if (!flicked) {
                // orientation 0 measures vertical travel and any other value measures horizontal
                // travel, both against half the group height.
                if (upSwipeArea.orientation == 0) {
                    if (Math.abs(e1.getY() - e2.getY()) < upSwipeArea.getGroupHeight() / 2.0f) {
                        return false;
                    }
                } else {
                    if (Math.abs(e1.getX() - e2.getX()) < upSwipeArea.getGroupHeight() / 2.0f) {
                        return false;
                    }
                }
            }
            flicked = true;
            return true;
        }
        return false;
    }

    @Override
    public void onPress(AtokKey key, int touchX, int touchY, TouchEventInfo.HitTestResult result) {
    	// タッチ単位でリセット
    	if (upSwipeTracker != null) {
    		upSwipeTracker.reset();
    	}
    	if (downSwipeTracker != null) {
    		downSwipeTracker.reset();
    	}
    	super.onPress(key, touchX, touchY, result);
	}

	@Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The down area is tested first, so a start point lying in both areas goes to the down
        // area; its scroll result is ignored and the event is reported as handled.
        if (isDownSwipe(e1, e2)) {
        	downSwipeArea.containsPoint(distanceX, 0.0f);
            return true;
        }
        if (isUpSwipe(e1, e2)) {
            return upSwipeArea.containsPoint(distanceX, distanceY);
        }
        return false;
    }

    /**
     * スクロールキーの状態をクリアする。
     */
    @Override
    public void reset() {
    	if (upSwipeArea != null) {
            upSwipeArea.clearPressed();
        }
        if (downSwipeArea != null) {
        	downSwipeArea.clearPressed();
        }
        flicked = false;
    	super.reset();
    }

    @Override
    public boolean onFlingEvent(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	// 削除キー上からのフリックは処理しない
        Keyboard.Key key = keyboardView.getKeyByCode(Keyboard.KEYCODE_DELETE);
        // Flings that start on the delete key are reported as not handled.
        if (key != null && key.isInside((int) e1.getX(), (int) e1.getY())) {
            return false;
        }

    	if (isDownSwipe(e1, e2)) {
            downSwipeTracker.addVelocity(velocityX, 0.0f);
            return true;
        }
        if (isUpSwipe(e1, e2)) {
    		if (upSwipeArea.orientation == 0) {
    			upSwipeTracker.addVelocity(0.0f, velocityY);
    		} else {
    			upSwipeTracker.addVelocity(velocityX, 0.0f);
    		}
            return true;
        }
        return false;
	}

    @Override
	protected void dispatchKey(AtokKey key) {
		// These two key codes page the down area forward or back by one item width instead of
		// reaching the base dispatch.
		switch (key.getCode()) {
        case -44:
            downSwipeArea.setScrollOffset(downSwipeArea.getScrollOffset() + (int) downSwipeArea.getItemWidth());
            break;
        case -45:
            downSwipeArea.setScrollOffset(downSwipeArea.getScrollOffset() - (int) downSwipeArea.getItemWidth());
            break;
        default:
            super.dispatchKey(key);
            break;
        }
	}
}
