/*
 * Tutorial step whose apply only runs FinishStep's handling and adds no behavior of its own.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.FinishStep;
import tutorial.TutorialState;

public class CloudSettingStep extends FinishStep {
    private Fragment fragment;

    public CloudSettingStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState moduleMessages) {
        super.apply(moduleMessages);
    }
}
