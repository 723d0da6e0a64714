package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.CloudShownStep;
import tutorial.TutorialState;

public class FragmentPassThroughStep extends CloudShownStep {
    private Fragment fragment;


    public FragmentPassThroughStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        // All behaviour comes from CloudShownStep; this override only delegates to it.
        super.apply( state);
    }
}
