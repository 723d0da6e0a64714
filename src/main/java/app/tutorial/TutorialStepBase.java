/*
 * Base step whose apply only calls resetFlags on the state.
 */
package app.tutorial;

import tutorial.Step;
import tutorial.TutorialState;

public abstract class TutorialStepBase implements Step {
    @Override
    public void apply(TutorialState state) {
        state.resetFlags();
    }
}
