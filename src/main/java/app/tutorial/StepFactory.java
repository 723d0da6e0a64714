/*
 * Maps each tutorial screen to a step bound to the fragment, building a fresh step on every call.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import com.taltero.mobile.core.tutorial.TutorialSelectCallback;

import tutorial.Step;
import tutorial.TutorialScreen;

public class StepFactory implements tutorial.StepFactory {
    private Fragment fragment;

    public StepFactory(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Step createStep(TutorialScreen screen) {
        // A null screen throws NullPointerException at this switch.
        switch (screen) {
            case INPUT_MAIL:
                return new CreateJsAccountFromLoginStep(fragment);
            case RE_INPUT_MAIL:
                return new ThroughFragmentStep(fragment);
            case CONFIRM_NUM:
                return new ConfirmNumStep(fragment);
            case CREATE_ACCOUNT:
                return new CreateAccountStep(fragment);
            case CREATE_CONFIRM:
                return new JsAccountConfirmStep(fragment);
            case CREATE_COMPLETE:
                return new CreateCompleteStep(fragment);
            case LOGIN:
                return new NewLoginFromCreateStep(fragment);
            case PROMPT_PROFILE:
                return new PromoteJsAccountStep(fragment);
            case SHOW_SERIAL:
                return new ConfirmContractStep(fragment);
            case NOTIFICATION:
                return new PassThroughStep(fragment);
            case IM_ENABLE:
                return new EnableAtokStep(fragment);
            case IM_SELECT:
                // This screen gets TutorialSelectCallback from the core package instead of a step
                // from this package.
                return new TutorialSelectCallback(fragment);
            case CLOUD_SETTING:
                return new CloudSettingStep(fragment);
            case MYPASSPORT_SETTING:
                return new FragmentPassThroughStep(fragment);
            case ACTIVATE:
                return new ActivateStep(fragment);
            case AGREE_EULA:
                return new LicenseStep(fragment);
            // RESET_TUTORIAL and any screen not listed fall through to a PlainStep, the only step
            // built without the fragment.
            case RESET_TUTORIAL:
            default:
                return new PlainStep();
        }
    }
}
