/*
 * Sets the serial-required flag and clears the account-linked flag in the same step.
 */
package tutorial;

public abstract class SerialRequiredStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setSerialRequired(true);
        state.setAccountLinked(false);
    }
}
