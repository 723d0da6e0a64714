/*
 * Connects an Android ScaleGestureDetector to a keyboard pinch listener. The detector calls the
 * inner scale listener, which turns the current finger span into an integer step and passes it on
 * for begin, move and end. Callbacks fire only once touch events are passed to scaleDetector.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.view.ScaleGestureDetector;

import com.taltero.mobile.core.keyboard.AtokKeyboardView;

/**
 * Forwards pinch gestures to a keyboard pinch listener.
 */
class PinchZoomHandler {
    // scale gesture
    ScaleGestureDetector scaleDetector = null;

    // scale listener
    AtokKeyboardView.PinchListener zoomListener = null;

    /**
     * Constructor
     */
    public PinchZoomHandler(Context context, AtokKeyboardView.PinchListener listener) {
        // scaleListener is set by a field initializer, which runs before this constructor body, so
        // it is not null here.
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        zoomListener = listener;
    }

    /**
     * conversion of the SpanSize
     */
    int spanToStep(ScaleGestureDetector detector) {
        // Divides the span in pixels by ten and truncates: a 257.5 px span gives step 25, and
        // under 10 px gives 0.
        return (int)(detector.getCurrentSpan() / 10);
    }
    
    /**
     * Gesture listener
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            /**
             * pinch moved
             */
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if(zoomListener != null) {
                    int step = spanToStep(detector);
                    // A true result marks the move as consumed; otherwise the default handler's
                    // result is returned.
                    if(zoomListener.onPinchMove(step)) {
                        return true;
                    }
                }
                return super.onScale(detector);
            }
            
            /**
             * pinch started
             */
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if(zoomListener != null) {
                    int step = spanToStep(detector);
                    if(zoomListener.onPinchBegin(step)) {
                        return true;
                    }
                }
                return super.onScaleBegin(detector);
            }
            
            /**
             * pinch finished
             */
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // There is no result to report here, so the listener is always told the final step
                // when present.
                if(zoomListener != null) {
                    int step = spanToStep(detector);
                    zoomListener.onPinchEnd(step);
                }
                super.onScaleEnd(detector);
            }
        };
}
