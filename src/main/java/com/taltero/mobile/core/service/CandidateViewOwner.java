package com.taltero.mobile.core.service;

import com.taltero.mobile.core.view.DimmedPopupWindow;

/**
 * An owner of a candidate view.
 */
public interface CandidateViewOwner {
    DimmedPopupWindow getCandidateView();

    void setCandidateView(DimmedPopupWindow view);
}
