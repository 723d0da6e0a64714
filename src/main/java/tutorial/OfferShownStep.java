/*
 * Applying this step only sets the offer-shown flag to true.
 */
package tutorial;

public abstract class OfferShownStep implements Step {
    @Override
    public void apply(TutorialState state) {
        state.setOfferShown(true);
    }
}
