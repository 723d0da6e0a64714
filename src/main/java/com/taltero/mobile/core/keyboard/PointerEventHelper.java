/*
 * Static entry points forward to one shared PointerApiImpl, which wraps MotionEvent's per-pointer
 * id, count and coordinate accessors. The real logic is in getActivePointerIndex, which decides
 * which pointer index an event concerns. That is the only pointer on a single-touch event, the
 * index encoded in a pointer-down or pointer-up action, or, on a move, the pointer lying nearest
 * the touch its gesture handler is tracking.
 */
package com.taltero.mobile.core.keyboard;

import android.view.MotionEvent;

import java.util.List;

public abstract class PointerEventHelper {
    /**
     * One stateless implementation serves all callers.
     */
    static final PointerApi DEFAULT_IMPL = new PointerApiImpl();

    public static int getPointerId(MotionEvent event, int index) {
        return DEFAULT_IMPL.getPointerId(event, index);
    }

    public static int getPointerCount(MotionEvent event) {
        return DEFAULT_IMPL.getPointerCount(event);
    }

    public static boolean isMultiTouch(MotionEvent event) {
        return DEFAULT_IMPL.isMultiTouch(event);
    }

    public static float getPointerX(MotionEvent event, int index) {
        return DEFAULT_IMPL.getPointerX(event, index);
    }

    public static float getPointerY(MotionEvent event, int index) {
        return DEFAULT_IMPL.getPointerY(event, index);
    }

    /**
     * target must hold KeyboardGestureHandler objects indexed by pointer id, because the move case
     * casts each entry to that type.
     */
    public static int getActivePointerIndex(MotionEvent event, List target) {
        return DEFAULT_IMPL.getActivePointerIndex(event, target);
    }

    static class PointerApiImpl implements PointerApi {
        PointerApiImpl() {
        }

        @Override
        public int getPointerId(MotionEvent event, int pointerIndex) {
            return event.getPointerId(pointerIndex);
        }

        @Override
        public int getPointerCount(MotionEvent event) {
            return event.getPointerCount();
        }

        @Override
        public boolean isMultiTouch(MotionEvent event) {
            return event.getPointerCount() > 1;
        }

        @Override
        public float getPointerX(MotionEvent event, int pointerIndex) {
            return event.getX(pointerIndex);
        }

        @Override
        public float getPointerY(MotionEvent event, int pointerIndex) {
            return event.getY(pointerIndex);
        }

        @Override
        public int getActivePointerIndex(MotionEvent event, List target) {
            int pointerCount = event.getPointerCount();
            if (pointerCount <= 1) {
                return 0;
            }
            // getAction holds the action in the low byte and, for pointer events, the pointer
            // index in the next byte. 5 and 6 are ACTION_POINTER_DOWN and ACTION_POINTER_UP, whose
            // index is read directly, so 0x0106 is pointer index 1 going up.
            int action = event.getAction();
            int i = action & 255;
            if (i == 5 || i == 6) {
                return (65280 & action) >>> 8;
            }
            // ACTION_MOVE (2) carries no index, so the nearest pointer is searched for; any other
            // action falls back to index 0.
            return i == 2 ? findClosestPointer(event, pointerCount, target) : 0;
        }

        /**
         * target is indexed by pointer id, and ids at or past its size are skipped. The pointer
         * nearest to its handler's touch wins; handlers without a pointer (distance -1) are skipped,
         * ties keep the lower index, and with none the result is 0.
         */
        private static int findClosestPointer(MotionEvent event, int pointerCount, List target) {
            int bestIndex = 0;
            int bestScore = -1;
            int size = target.size();
            for (int i = 0; i < pointerCount; i++) {
                // Coordinates are truncated to int before distanceSquaredTo.
                int px = (int) event.getX(i);
                int py = (int) event.getY(i);
                int pointerId = event.getPointerId(i);
                if (pointerId < size) {
                    int score = ((KeyboardGestureHandler) target.get(pointerId)).getTouchInfo().distanceSquaredTo(px, py);
                    if (score >= 0 && (bestScore < 0 || score < bestScore)) {
                        bestScore = score;
                        bestIndex = i;
                    }
                }
            }
            return bestIndex;
        }
    }

    interface PointerApi {
        int getActivePointerIndex(MotionEvent motionEvent, List list);

        int getPointerCount(MotionEvent motionEvent);

        int getPointerId(MotionEvent motionEvent, int i);

        float getPointerX(MotionEvent motionEvent, int i);

        float getPointerY(MotionEvent motionEvent, int i);

        boolean isMultiTouch(MotionEvent motionEvent);
    }
}
