/*
 * Sets the account-linked flag and clears the login-shown, passport-shown and profile-saved flags.
 */
package tutorial;

public abstract class AccountLinkStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setAccountLinked(true);
        state.setLoginShown(false);
        state.setPassportShown(false);
        state.setProfileSaved(false);
    }
}
