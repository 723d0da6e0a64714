/*
 * Holds the last hit key, position and pointer id of one tracked pointer, with pointer id -1
 * meaning no pointer. HitTestResult works over a list of KeyboardGestureHandler objects. It
 * gathers the TouchEventInfo of each handler that holds a pointer, and finds where the requesting
 * handler's info sits among them.
 */
package com.taltero.mobile.core.keyboard;

import java.util.ArrayList;
import java.util.List;

final class TouchEventInfo {
    private AtokKey hitKey;
    private int     pointerId;
    private int     x;
    private int     y;

    static final class HitTestResult {
        private final List hits;
        private List       keys;

        /**
         * Single-slot pool: obtain takes the spare and recycle puts one back, so at most one spare
         * is kept.
         */
        private static HitTestResult pool;

        private TouchEventInfo touchInfo;
        private int            touchedIndex;

        private HitTestResult() {
            hits = new ArrayList();
        }

        private void collectHits() {
            // Rebuilds the hit list whenever touchedIndex is -1, which obtain and recycle both
            // set.
            if (touchedIndex != -1) {
                return;
            }
            hits.clear();
            int nDrawingGesture, index, _touchedIndex = 0;

            for (nDrawingGesture = 0, index = keys.size(); nDrawingGesture < index; nDrawingGesture++) {
                // Each list entry is cast to KeyboardGestureHandler, so the list must hold only
                // those.
                TouchEventInfo _touchInfo = ((KeyboardGestureHandler) keys.get(nDrawingGesture)).getTouchInfo();

                if (!_touchInfo.hasPointer()) {
                    continue;
                }

                if (_touchInfo == touchInfo) {
                    touchedIndex = _touchedIndex;
                }

                hits.add(_touchInfo);
                // Counts only held pointers. For three handlers where the first has no pointer,
                // the second gets index 0.
                _touchedIndex += 1;
            }
        }

        public static HitTestResult obtain(List list, KeyboardGestureHandler keyboardgesturehandler) {
            HitTestResult hittestresult = pool;
            pool = null;

            if (hittestresult == null) {
                hittestresult = new HitTestResult();
            }

            hittestresult.keys = list;
            hittestresult.touchInfo = keyboardgesturehandler.getTouchInfo();
            hittestresult.touchedIndex = -1;

            return hittestresult;
        }

        public int size() {
            collectHits();
            return hits.size();
        }

        public int getTouchedIndex() {
            collectHits();
            return touchedIndex;
        }

        public TouchEventInfo getHit(int index) {
            collectHits();
            // An out-of-range index gives null rather than throwing.
            return (index < 0 || index >= hits.size() ? null : (TouchEventInfo) hits.get(index));
        }

        public void recycle() {
            touchedIndex = -1;
            hits.clear();
            pool = this;
        }

    }

    public TouchEventInfo() {
        pointerId = -1;
    }

    void reset() {
        pointerId = -1;
        hitKey = null;
    }

    AtokKey getHitKey() {
        return hitKey;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    boolean hasPointer() {
        return (pointerId != -1);
    }

    public void set(AtokKey atokkey, int x, int y) {
        this.x = x;
        this.y = y;
        hitKey = atokkey;
    }

    void setPointerId(int pointerId) {
        this.pointerId = pointerId;
    }

    int distanceSquaredTo(int otherX, int otherY) {
        int distanceSquared = -1;

        if (hasPointer()) {
            // Squared distance avoids a square root; an offset of 3 and 4 gives 25. The method
            // returns -1 when no pointer is held.
            distanceSquared = (otherX - x) * (otherX - x) + (otherY - y) * (otherY - y);
        }

        return distanceSquared;
    }

    @Override
    public String toString() {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("TouchEventInfo { HitKey: ").append((hitKey != null ? hitKey.toString() : "null")).append(", PointerId: ").append(pointerId)
                .append(", (x, y) = (").append(x).append(", ").append(y).append(") }");

        return stringbuilder.toString();
    }
}
