package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.BaseConfirmNumStep;
import tutorial.ModuleMessages;

public class ConfirmNumStep extends BaseConfirmNumStep {
    private Fragment fragment;

    public ConfirmNumStep(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only delegates to the base step; there is no extra behaviour here.
     */
    @Override
    public void apply(ModuleMessages moduleMessages) {
        super.apply(moduleMessages);
    }
}
