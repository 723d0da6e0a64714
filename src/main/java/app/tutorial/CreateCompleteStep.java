/*
 * Tutorial step that runs LoginShownStep's handling first, then sends exactly one analytics event
 * saying whether the account was promoted or newly created.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import analytics2.Analytics;
import analytics2.EventHolder;

import tutorial.LoginShownStep;
import tutorial.TutorialState;

public class CreateCompleteStep extends LoginShownStep {
    private Fragment fragment;

    public CreateCompleteStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState moduleMessages) {
        super.apply(moduleMessages);
        // With OnboardingState, this reads the eulaAgreed flag set through setProfileSaved. True
        // sends TUTORIAL_COMPLETE_PROMOTED and false sends TUTORIAL_COMPLETE_CREATED; both need
        // the fragment attached.
        if (moduleMessages.isProfilePromoted()) {
            Analytics.getInstance()
                    .sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_COMPLETE_PROMOTED),
                            fragment.requireContext());
        } else {
            Analytics.getInstance()
                    .sendIfTutorialUnfinished(new EventHolder(Analytics.EventType.TUTORIAL_COMPLETE_CREATED),
                            fragment.requireContext());
        }
    }
}
