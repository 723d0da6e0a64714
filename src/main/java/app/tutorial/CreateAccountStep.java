/*
 * Tutorial step whose apply only runs SerialRequiredStep's handling and adds no behavior of its
 * own.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.SerialRequiredStep;
import tutorial.TutorialState;

public class CreateAccountStep extends SerialRequiredStep {
    private Fragment fragment;

    public CreateAccountStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState moduleMessages) {
        super.apply(moduleMessages);
    }
}
