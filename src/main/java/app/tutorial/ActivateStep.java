/*
 * Tutorial step that runs the base PassiveStep handling first, then starts license activation in
 * tutorial mode for a result, using request code 1.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

import com.taltero.mobile.core.lma.ActivateLicenseActivity;
import com.taltero.mobile.core.lma.LicenseManager;

import tutorial.TutorialState;
import tutorial.PassiveStep;

public class ActivateStep extends PassiveStep {
    private final Fragment fragment;

    public ActivateStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState moduleMessages) {
        super.apply(moduleMessages);
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity.
        LicenseManager.startActivateLicenseForResult(fragment.requireActivity(), ActivateLicenseActivity.LaunchMode.TUTORIAL, 1);
    }
}
