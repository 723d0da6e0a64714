/*
 * Sets mail-input-shown and resets the confirmed, account-created and account-linked flags to
 * false.
 */
package tutorial;

public abstract class MailInputStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setMailInputShown(true);
        state.setConfirmed(false);
        state.setAccountCreated(false);
        state.setAccountLinked(false);
    }
}
