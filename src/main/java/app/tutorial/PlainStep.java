package app.tutorial;

import tutorial.ClearAccountStep;
import tutorial.TutorialState;

/**
 * This step holds no fragment and sends no analytics; only ClearAccountStep's behaviour applies.
 */
public class PlainStep extends ClearAccountStep {
    @Override
    public void apply(TutorialState state) {
        super.apply( state);
    }
}
