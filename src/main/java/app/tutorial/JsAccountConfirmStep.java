/*
 * Tutorial step that runs the inherited PassportShownStep behaviour and then reports whether the
 * account was confirmed by promoting a profile or by creating one.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import analytics2.Analytics;
import analytics2.EventHolder;
import tutorial.PassportShownStep;
import tutorial.TutorialState;

public class JsAccountConfirmStep extends PassportShownStep {
    private Fragment fragment;


    public JsAccountConfirmStep( Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        super.apply( state);
        // Any state that is not promoted, including a logged-in one, is reported as a creation.
        if (state.isProfilePromoted()) {
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_CONFIRM_PROMOTE_JSACCOUNT), fragment.requireContext());
        } else {
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_CONFIRM_CREATE_JSACCOUNT), fragment.requireContext());
        }
    }
}
