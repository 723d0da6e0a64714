package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.BaseCloudSettingStep;
import tutorial.ModuleMessages;

public class CloudSettingStep extends BaseCloudSettingStep {
    private Fragment fragment;

    public CloudSettingStep(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only delegates to the base step; this class adds no behaviour of its own.
     */
    @Override
    public void apply(ModuleMessages moduleMessages) {
        super.apply(moduleMessages);
    }
}
