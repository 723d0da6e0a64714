package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.FlagRStep;
import tutorial.TutorialState;

public class ThroughFragmentStep extends FlagRStep {
    private Fragment fragment;


    public ThroughFragmentStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        // All behaviour comes from FlagRStep; this override only delegates to it.
        super.apply( state);
    }
}
