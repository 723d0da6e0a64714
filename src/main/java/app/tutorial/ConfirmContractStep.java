/*
 * Tutorial step that first runs the inherited OfferShownStep behaviour and then records one
 * contract-confirmation analytics event, chosen from the account state; the fragment only supplies
 * the Context for sending.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import analytics2.Analytics;
import analytics2.EventHolder;
import tutorial.OfferShownStep;
import tutorial.TutorialState;

public class ConfirmContractStep extends OfferShownStep {
    private Fragment fragment;


    public ConfirmContractStep( Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        // The inherited step runs first, so the flags below are read as it left them. Order
        // matters: promoted wins over logged in, and any other state is reported as created.
        super.apply(state );
        if( state.isProfilePromoted())
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_CONFIRM_CONTRACT_PROMOTED), fragment.requireContext());
        else if( state.isLoggedIn())
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_CONFIRM_CONTRACT_NEW_LOGIN), fragment.requireContext());
        else
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_CONFIRM_CONTRACT_CREATED), fragment.requireContext());
    }
}
