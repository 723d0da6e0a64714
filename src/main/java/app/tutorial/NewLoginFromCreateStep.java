/*
 * Tutorial step that runs AccountLinkStep's behaviour and then reports a login that began on the
 * account-creation path.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import analytics2.Analytics;
import analytics2.EventHolder;
import tutorial.AccountLinkStep;
import tutorial.TutorialState;

public class NewLoginFromCreateStep extends AccountLinkStep {
    private Fragment fragment;


    public NewLoginFromCreateStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        super.apply( state);
        // The flag is read after super.apply, so it reflects the inherited step's effect. When the
        // flag is not set, no event is sent.
        if( state.isAccountCreating()) {
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIA_NEW_LOGIN_FROM_CREATE), fragment.requireContext());
        }
    }
}
