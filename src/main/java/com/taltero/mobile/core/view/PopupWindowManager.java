/*
 * Keeps a single current DimmedPopupWindow shown over the input view, builds its touch area from
 * anchor views supplied by listeners, and notifies them when it is dismissed. setPopupWindow needs
 * setInputView first. It refuses a popup whose getPadding2 is lower than the current one's, hides
 * the old popup if allowed, shows the new one and becomes its dismiss listener. onDismiss clears
 * the backdrop and notifies listeners. After a CandidateOverlayPopup, it shows again the popup
 * kept by the candidate view's owner.
 */
package com.taltero.mobile.core.view;

import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.CandidateViewOwner;
import com.taltero.mobile.core.service.SuggestionPopup;

import java.util.ArrayList;
import java.util.Iterator;

import popup.CandidateOverlayPopup;

public final class PopupWindowManager implements PopupWindow.OnDismissListener {
    private ArrayList popupListeners = new ArrayList();
    private DimmedPopupWindow popupWindow;
    private AtokInputView inputView;

    /**
     * force ignores shouldDismissOnBack; dismissReason is set before dismiss is called.
     */
    private void hidePopup(boolean force) {
        if (popupWindow!=null && popupWindow.isShowing() && (force || popupWindow.shouldDismissOnBack())) {
            popupWindow.dismissReason = 1;
            LogHelper.logDebugTagged(this, "hidePopup");
            popupWindow.dismiss(); // hide
        }
    }

    public void addListener(PopupListener listener) {
        popupListeners.add(listener);
    }

    /**
     * Returns the active popup if it should be dismissed on onBackPressed.
     */
    public DimmedPopupWindow getActivePopup() {
        // A popup that should not close on back is never returned here, even while it is showing.
        return (popupWindow != null && popupWindow.shouldDismissOnBack()) ? popupWindow : null;
    }

    public void dismissPopup() {
        hidePopup(true);
    }

    /** Detaches listener. */
    public void removeListener(PopupListener listener) {
        if (listener != null)
            popupListeners.remove(listener);
    }

    public void setInputView(AtokInputView inputView) {
        this.inputView = inputView;
    }

    /** Changes current popup window. */
    public boolean setPopupWindow(DimmedPopupWindow pw) {
        LogHelper.logInfoTagged(this, "setPopupWindow");

        if (inputView == null)
            return false;
        // The same popup already showing, or null replacing null, is a no-op that reports success.
        if (popupWindow == pw && (pw == null || pw.isShowing()))
            return true;

        // The current popup is handed to the candidate view owner, so onDismiss can show it again
        // when the overlay closes.
        if (pw instanceof CandidateOverlayPopup) { // transfer current popup to the candidate owner
            CandidateViewOwner currentOwner = inputView.getCandidateView().getContract();
            currentOwner.setCandidateView((SuggestionPopup)popupWindow);
        }

        // don't replace a popup that ranks higher
        if (popupWindow != null && pw != null && popupWindow.getPadding2() > pw.getPadding2()) {
            if (pw.isShowing())
                pw.dismiss();
            return false;
        }

        // The old popup is hidden only if shouldDismissOnBack allows; an old popup left open stops
        // reporting its dismissal here.
        hidePopup(false);
        if (popupWindow != null)
            popupWindow.setOnDismissListener(null);
        popupWindow = pw;
        if (pw != null) {
            // Touch area is the union of all anchor views' screen rects, e.g. (0,1200,1080,1300)
            // and (0,1300,1080,1800) give (0,1200,1080,1800); with no anchors it stays empty.
            Rect touchableArea = new Rect();
            int[] location = new int[2];
            for (Iterator it = popupListeners.iterator(); it.hasNext();) {
                PopupListener listener = (PopupListener) it.next();
                View view = listener.getPopupAnchorView(pw);
                if (view != null) {
                    view.getLocationOnScreen(location);
                    touchableArea.union(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                }
            }
            pw.setTouchArea(touchableArea);

            if (!pw.isShowing())
                pw.showPopup(inputView);
            // The listener is set after showing, so later dismissals of this popup reach
            // onDismiss.
            pw.setOnDismissListener(this);
        }
        return true;
    }

    @Override
    public void onDismiss() {
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(null);
            popupWindow.dismissBackdrop();
            for (Iterator i = popupListeners.iterator(); i.hasNext();) {
                PopupListener listener = (PopupListener) i.next();
                listener.onPopupDismissed(popupWindow);
            }

            // After an overlay popup closes while the input view is shown, the owner's stored
            // popup is shown again and the owner is cleared; popupWindow is not cleared in this
            // branch.
            if (popupWindow instanceof CandidateOverlayPopup && inputView.isShown()) {
                // show the owner's popup again and release it from the owner
                CandidateViewOwner owner = inputView.getCandidateView().getContract();
                DimmedPopupWindow candidateView = owner.getCandidateView();
                BaseAtokInputMethodService.getInstance().showPopup(candidateView, false);
                owner.setCandidateView(null);
            } else
                popupWindow = null;
        }
    }
}
