/*
 * Step with no behaviour of its own: apply runs only TutorialStepBase's flag reset.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import tutorial.TutorialState;

public class PassThroughStep extends TutorialStepBase {
    private Fragment fragment;


    public PassThroughStep( Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        super.apply( state);
    }
}
