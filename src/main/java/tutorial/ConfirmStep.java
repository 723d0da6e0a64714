/*
 * Applying this step only sets the confirmed flag to true.
 */
package tutorial;

public abstract class ConfirmStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setConfirmed(true);
    }
}
