/*
 * Tutorial step that sends the user to the system input-method settings so the keyboard can be
 * enabled. It runs the inherited IdleStep behaviour, picks one analytics event for the tutorial
 * path taken, and then opens the settings, starts EnableService and shows a hint toast.
 */
package app.tutorial;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import analytics2.Analytics;
import analytics2.EventHolder;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.tutorial.EnableService;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.welralin.atokmobile2.pv.service.R;
import tutorial.IdleStep;
import tutorial.TutorialState;

public class EnableAtokStep extends IdleStep {
    private final Fragment fragment;

    public EnableAtokStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState state) {
        super.apply(state);

        // The cast requires a TutorialActivity host, and any other host throws ClassCastException.
        // The activity answers the contract questions that the state does not hold.
        TutorialActivity activity = (TutorialActivity)fragment.requireActivity();
        // Only the first match sends an event, checked in this order: promoted, logged in,
        // creating, contracted login (split into contracted user or serial), new contract, and
        // otherwise the remaining resume case.
        if( state.isProfilePromoted())
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_ATOK_PROMOTED), fragment.requireContext());
        else if( state.isLoggedIn())
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_ATOK_NEW_LOGIN), fragment.requireContext());
        else if( state.isAccountCreating())
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_ATOK_CREATED), fragment.requireContext());
        else if( activity.isLoginContracted()) {
            if( activity.isContractedUser())
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_ATOK_LOGIN), fragment.requireContext());
            else
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_ATOK_SERIAL), fragment.requireContext());
        }
        else if( activity.isNewContract())
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_ATOK_RESUME_N), fragment.requireContext());
        else
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_ATOK_RESUME_L), fragment.requireContext());





        // These three actions run on every apply, whichever event was chosen above.
        SystemUtils.launchImeSettings(activity,false);
        activity.startService(new Intent(activity.getApplicationContext(), EnableService.class));
        Toast.makeText(fragment.requireContext().getApplicationContext(), R.string.tutorial_open_language_toast, Toast.LENGTH_SHORT).show();
    }
}
