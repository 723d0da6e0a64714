/*
 * Applying this step only sets the cloud-shown flag to true.
 */
package tutorial;

public abstract class CloudShownStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setCloudShown(true);
    }
}
