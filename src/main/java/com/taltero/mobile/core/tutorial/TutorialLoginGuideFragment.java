/*
 * Shows a two-button guide that sends the tutorial to INPUT_MAIL to register or to LOGIN to sign
 * in. Each button hands a Step from the navigator to TutorialActivity.handleStepResult.
 * onCreateView inflates the layout and wires both buttons to the hosting activity, and each
 * onResume sends TUTORIAL_GUIDE_LOGIN through sendIfTutorialUnfinished.
 */
package com.taltero.mobile.core.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;
import analytics2.EventHolder;
import app.tutorial.TutorialFragment;
import tutorial.Step;
import tutorial.StepFactory;
import tutorial.TutorialScreen;

public class TutorialLoginGuideFragment extends TutorialFragment {
    private final StepFactory navigator = getHelper();

    /**
     * The activity is passed in and captured by both listeners rather than kept in a field.
     */
    private void bindGuideButtons(final View view, final TutorialActivity activity) {
        Button regButton = (Button) view.findViewById(R.id.register_guide_button);
        regButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Step nextStep = TutorialLoginGuideFragment.this.navigator.createStep(TutorialScreen.INPUT_MAIL);
                activity.handleStepResult(nextStep);
            }
        });
        Button loginButton = (Button) view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Step nextStep = TutorialLoginGuideFragment.this.navigator.createStep(TutorialScreen.LOGIN);
                activity.handleStepResult(nextStep);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not only the first display.
        Analytics.getInstance().sendIfTutorialUnfinished(
                new EventHolder(Analytics.EventType.TUTORIAL_GUIDE_LOGIN), requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_login_guide, container, false);
        TutorialActivity activity = (TutorialActivity) requireActivity();
        bindGuideButtons(view, activity);
        return view;
    }
}
