/*
 * Records one analytics event when the tutorial option is selected, then has the hosting activity
 * schedule the input-method picker and shows a short toast. The event type comes from the tutorial
 * state first and then from the activity's contract flags.
 */
package com.taltero.mobile.core.tutorial;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;
import analytics2.EventHolder;
import tutorial.TutorialSelectListener;
import tutorial.TutorialState;

/**
 * Sends an analytics event for how the tutorial selection was reached, then continues the tutorial.
 */
public class TutorialSelectCallback extends TutorialSelectListener {

    /**
     * Supplies the hosting activity and the context used for every analytics call and for the
     * toast.
     */
    private final Fragment fragment;

    public TutorialSelectCallback(Fragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onTutorialSelected(TutorialState state) {
        // The base listener's handling runs before any event is sent.
        super.onTutorialSelected(state);
        // The cast fails with a ClassCastException if the fragment is hosted by any other
        // activity.
        TutorialActivity activity = (TutorialActivity)fragment.requireActivity();
        // Analytic section
        if (state.isProfilePromoted()) {
            Analytics.getInstance()
                    .sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SELECT_ATOK_PROMOTED), fragment.requireContext());
        } else if (state.isLoggedIn()) {
            Analytics.getInstance()
                    .sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SELECT_ATOK_NEW_LOGIN), fragment.requireContext());
        } else if (state.isAccountCreating()) {
            Analytics.getInstance()
                    .sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SELECT_ATOK_CREATED), fragment.requireContext());
        } else if (activity.isLoginContracted()) {
            if (activity.isContractedUser()) {
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SELECT_ATOK_LOGIN), fragment.requireContext());
            } else {
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SELECT_ATOK_SERIAL), fragment.requireContext());
            }
        } else if (activity.isNewContract()) {
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SELECT_ATOK_RESUME_N), fragment.requireContext());
        } else {
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_SELECT_ATOK_RESUME_L), fragment.requireContext());
        }

        // This runs after the event is sent, on every branch.
        activity.scheduleImePicker();
        Toast.makeText(fragment.requireContext().getApplicationContext(),
                R.string.tutorial_open_language_toast, Toast.LENGTH_SHORT).show();
    }
}
