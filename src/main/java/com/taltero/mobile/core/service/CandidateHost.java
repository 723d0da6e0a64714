/*
 * Declares what a candidate list host offers beyond CandidateController: selection and position,
 * visibility, item count, its View, hiding, and handling a SearchResult event.
 */
package com.taltero.mobile.core.service;

import android.view.View;

import app.cloud.dic.SearchResult;

import com.welralin.candidateview2.CandidateController;

/**
 * A host of a candidate list view.
 */
public interface CandidateHost extends CandidateController {

    void setSelection(int selectedPosition);

    boolean isShowing();

    int getCount();

    View getView();

    void hide();

    boolean handleEvent(SearchResult event);

    int getPosition();

    boolean isEmpty();

}
