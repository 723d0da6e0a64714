package app.tutorial;

import androidx.fragment.app.Fragment;

import com.taltero.mobile.core.lma.ActivateLicenseActivity;
import com.taltero.mobile.core.lma.LicenseManager;

import tutorial.ModuleMessages;
import tutorial.PassiveStep;

public class ActivateStep extends PassiveStep {
    private final Fragment fragment;

    public ActivateStep(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The base step runs first. License activation then starts in tutorial mode with request code
     * 1, and whatever handles the result must match that code.
     */
    @Override
    public void apply(ModuleMessages moduleMessages) {
        super.apply(moduleMessages);
        LicenseManager.startActivateLicenseForResult(fragment.p(), ActivateLicenseActivity.LaunchMode.TUTORIAL, 1);
    }
}
