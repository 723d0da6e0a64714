/*
 * Resets four flags to false: account linked, serial required, login shown and profile saved.
 */
package tutorial;

public abstract class ClearAccountStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setAccountLinked(false);
        state.setSerialRequired(false);
        state.setLoginShown(false);
        state.setProfileSaved(false);
    }
}
