/*
 * Tutorial step that runs the inherited ProfileSavedStep behaviour and then requests the
 * promote-account event without checking the state.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import analytics2.Analytics;
import analytics2.EventHolder;
import tutorial.ProfileSavedStep;
import tutorial.TutorialState;

public class PromoteJsAccountStep extends ProfileSavedStep {
    private Fragment fragment;


    public PromoteJsAccountStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        super.apply( state);
        Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_PROMOTE_JSACCOUNT),fragment.requireContext());
    }
}
