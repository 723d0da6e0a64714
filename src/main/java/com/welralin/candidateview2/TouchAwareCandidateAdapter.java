/*
 * Adapter that routes each item touch to its NewCandidateView. It stores the touched index before
 * calling the gesture detector, so onDown can read it, and returns the detector's result.
 */
package com.welralin.candidateview2;

import android.view.MotionEvent;

public final class TouchAwareCandidateAdapter extends CandidateAdapter {
    final NewCandidateView view;

    TouchAwareCandidateAdapter(
            boolean isScrollDirectionVertical,
            NewCandidateView candidateView,
            CandidateList candidates,
            int currentIndex,
            CandidateViewPool itemViewFactory) {

        super(candidates, isScrollDirectionVertical, currentIndex, itemViewFactory);
        view = candidateView;
    }

    @Override
    protected boolean onItemTouch(MotionEvent event, int index) {
        view.setTouchedCandidateIndex(index);

        return view.getGestureDetector().onTouchEvent(event);
    }
}
