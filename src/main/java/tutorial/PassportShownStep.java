/*
 * Applying this step only sets the passport-shown flag to true.
 */
package tutorial;

public abstract class PassportShownStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setPassportShown(true);
    }
}
