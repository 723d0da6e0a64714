/*
 * Tutorial screen that asks for the notification permission. onCreateView inflates the layout,
 * caches the hosting TutorialActivity and wires the button to the activity's permission request.
 * onResume sends an analytics event naming the user's tutorial path each time the screen becomes
 * visible.
 */
package app.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;
import analytics2.EventHolder;
import tutorial.TutorialState;

public class NotificationRequestFragment extends TutorialFragment {

    /**
     * Set in onCreateView; both onResume and the button handler rely on the view having been
     * created before the fragment resumes.
     */
    private TutorialActivity activity;


    private void openPermissionDialog(View v) {
        activity.requestNotificationPermission();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The state comes from the activity, not from a parameter. The first match wins: logged
        // in, creating, contracted login (contracted user or serial), new contract, and otherwise
        // the remaining resume case. There is no promoted branch on this screen.
        TutorialState state = activity.getAccount();
        if( state.isLoggedIn())
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_NOTIFICATION_OPENED_NEW_LOGIN), activity);
        else if( state.isAccountCreating())
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_NOTIFICATION_OPENED_CREATED), activity);
        else if( activity.isLoginContracted()) {
            if( activity.isContractedUser())
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_NOTIFICATION_OPENED_LOGIN), activity);
            else
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_NOTIFICATION_OPENED_SERIAL), activity);
        }
        else if( activity.isNewContract())
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_NOTIFICATION_OPENED_RESUME_N), activity);
        else
            Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_NOTIFICATION_OPENED_RESUME_L), activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_notification_request, container, false);

        // The cast requires a TutorialActivity host.
        activity = (TutorialActivity)requireActivity();


        Button openPermissionDialogButton = view.findViewById(R.id.open_permission_dialog_button);
        openPermissionDialogButton.setOnClickListener(v -> openPermissionDialog(v));

        return view;
    }
}
