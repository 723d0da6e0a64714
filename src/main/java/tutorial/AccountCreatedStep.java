/*
 * Records a created account with mail input shown, and clears the confirmed, serial-required and
 * passport-shown flags.
 */
package tutorial;

public abstract class AccountCreatedStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setMailInputShown(true);
        state.setConfirmed(false);
        state.setAccountCreated(true);
        state.setSerialRequired(false);
        state.setPassportShown(false);
    }
}
