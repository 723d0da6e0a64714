/*
 * Tutorial step that may report a login-path analytics event and then hands over to MailInputStep.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import analytics2.Analytics;
import analytics2.EventHolder;
import tutorial.MailInputStep;
import tutorial.TutorialState;

public class CreateJsAccountFromLoginStep extends MailInputStep {
    private Fragment fragment;


    public CreateJsAccountFromLoginStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        // The check runs before super.apply, so it sees the state as it was when this step was
        // entered.
        if( state.isLoggedIn()) {
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_CREATE_JSACCOUNT_FROM_LOGIN), fragment.requireContext());
        }
        super.apply( state);
    }
}
