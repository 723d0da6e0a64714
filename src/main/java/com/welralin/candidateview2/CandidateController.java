/*
 * Contract for a candidate display: set or update predictions, set or hide candidates, read the
 * prediction focus, reset, show and dismiss.
 */
package com.welralin.candidateview2;

public interface CandidateController {

    void setPredictions(String[] predictions, int width, boolean auto);

    void updatePredictions(String[] predictions);

    void setCandidates(String text, String[] candidates, int[] spans, int maxWidth, boolean giveFocus);

    void hideCandidates();

    int getPredictFocus();

    void reset();

    void show();

    void dismiss();

}
