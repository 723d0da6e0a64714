package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.BaseCreateAccountStep;
import tutorial.ModuleMessages;

public class CreateAccountStep extends BaseCreateAccountStep {
    private Fragment fragment;

    public CreateAccountStep(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only delegates to the base step; there is no extra behaviour at this level.
     */
    @Override
    public void apply(ModuleMessages moduleMessages) {
        super.apply(moduleMessages);
    }
}
