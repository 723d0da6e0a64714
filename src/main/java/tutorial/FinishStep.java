/*
 * Applying this step only sets the finished flag to true.
 */
package tutorial;

public abstract class FinishStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setFinished(true);
    }
}
