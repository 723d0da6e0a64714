/*
 * Shows one button that leads toward selecting the input method. If the input method is not yet
 * enabled, a tap sets pendingOpen and goes to IM_ENABLE. When the fragment resumes afterwards,
 * onResume checks again and moves on to IM_SELECT if the method is now enabled. If it is already
 * enabled, the tap goes straight to IM_SELECT. Each resume with a TutorialState also sends one
 * analytics event, chosen from that state and the activity's contract flags.
 */
package com.taltero.mobile.core.tutorial;

import android.os.Bundle;
import android.os.Handler;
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
import tutorial.TutorialState;

import com.taltero.mobile.core.common.SystemUtils;

public class TutorialOpenLanguageFragment extends TutorialFragment {
    private TutorialActivity activity;
    /**
     * True only between a tap that went to IM_ENABLE and the next onResume, which clears it.
     */
    private boolean pendingOpen = false;
    private final StepFactory navigator = getHelper();
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tutorial_open_language, container, false);
        activity = (TutorialActivity) requireActivity();

        Button button = (Button) view.findViewById(R.id.open_language_button);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // Set before the check and cleared again in the enabled
                                          // branch, so it stays true only on the IM_ENABLE path.
                                          pendingOpen = true;
                                          Step nextStep;
                                          if (!SystemUtils.isInputMethodEnabled(activity)) {
                                              nextStep = navigator.createStep(TutorialScreen.IM_ENABLE);
                                          } else {
                                              nextStep = navigator.createStep(TutorialScreen.IM_SELECT);
                                              pendingOpen = false;
                                          }
                                          activity.handleStepResult(nextStep);
                                      }
                                  }
        );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No event is sent when getAccount() returns null. Otherwise the checks run in order and
        // the first that holds picks the event: promoted profile, logged in, then account
        // creating. If none holds, the activity's contract flags choose among LOGIN, SERIAL,
        // RESUME_N and RESUME_L.
        TutorialState account = activity.getAccount();
        if (account != null) {
            if (account.isProfilePromoted()) {
                Analytics.getInstance().sendIfTutorialUnfinished(
                        new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_SELECT_OPENED_PROMOTED),
                        activity);
            } else if (account.isLoggedIn()) {
                Analytics.getInstance().sendIfTutorialUnfinished(
                        new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_SELECT_OPENED_NEW_LOGIN),
                        activity);
            } else if (account.isAccountCreating()) {
                Analytics.getInstance().sendIfTutorialUnfinished(
                        new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_SELECT_OPENED_CREATED),
                        activity);
            } else {
                // Example: a state that is neither promoted, logged in nor creating, with
                // isLoginContracted true and isContractedUser false, sends
                // TUTORIAL_ENABLE_SELECT_OPENED_SERIAL.
                if (activity.isLoginContracted()) {
                    if (activity.isContractedUser()) {
                        Analytics.getInstance().sendIfTutorialUnfinished(
                                new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_SELECT_OPENED_LOGIN),
                                activity);
                    } else {
                        Analytics.getInstance().sendIfTutorialUnfinished(
                                new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_SELECT_OPENED_SERIAL),
                                activity);
                    }
                } else {
                    if (activity.isNewContract()) {
                        Analytics.getInstance().sendIfTutorialUnfinished(
                                new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_SELECT_OPENED_RESUME_N),
                                activity);
                    } else {
                        Analytics.getInstance().sendIfTutorialUnfinished(
                                new EventHolder(Analytics.EventType.TUTORIAL_ENABLE_SELECT_OPENED_RESUME_L),
                                activity);
                    }
                }
            }
        }

        // On return from the enable step, this goes to IM_SELECT only if the input method is now
        // enabled and isAdded() holds. The flag is cleared either way, so a failed attempt needs
        // another tap.
        if (pendingOpen) {
            if (SystemUtils.isInputMethodEnabled(activity) && isAdded()) {
                // The analytics event above has already been sent by the time this step change
                // happens, on the same resume.
                Step nextStep = navigator.createStep(TutorialScreen.IM_SELECT);
                activity.handleStepResult(nextStep);
            }
            pendingOpen = false;
        }
    }
}
