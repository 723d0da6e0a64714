/*
 * Applying this step only sets the profile-saved flag to true.
 */
package tutorial;

public abstract class ProfileSavedStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setProfileSaved(true);
    }
}
