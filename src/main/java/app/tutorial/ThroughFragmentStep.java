package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.AccountCreatedStep;
import tutorial.TutorialState;

public class ThroughFragmentStep extends AccountCreatedStep {
    private Fragment fragment;


    public ThroughFragmentStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        // All behaviour comes from AccountCreatedStep; this override only delegates to it.
        super.apply( state);
    }
}
