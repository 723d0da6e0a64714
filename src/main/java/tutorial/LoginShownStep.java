/*
 * Applying this step only sets the login-shown flag to true.
 */
package tutorial;

public abstract class LoginShownStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setLoginShown(true);
    }
}
