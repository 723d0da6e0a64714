package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.FlagTStep;
import tutorial.TutorialState;

public class FragmentPassThroughStep extends FlagTStep {
    private Fragment fragment;


    public FragmentPassThroughStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        // All behaviour comes from FlagTStep; this override only delegates to it.
        super.apply( state);
    }
}
