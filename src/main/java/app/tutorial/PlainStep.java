package app.tutorial;

import tutorial.ClearAStep;
import tutorial.TutorialState;

/**
 * This step holds no fragment and sends no analytics; only ClearAStep's behaviour applies.
 */
public class PlainStep extends ClearAStep {
    @Override
    public void apply(TutorialState state) {
        super.apply( state);
    }
}
