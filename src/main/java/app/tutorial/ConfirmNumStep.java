/*
 * Tutorial step whose apply only runs ConfirmStep's handling and adds no behavior of its own.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.ConfirmStep;
import tutorial.TutorialState;

public class ConfirmNumStep extends ConfirmStep {
    private Fragment fragment;

    public ConfirmNumStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState moduleMessages) {
        super.apply(moduleMessages);
    }
}
