/*
 * Tutorial step that runs IdleStep's handling first, then opens LicenseActivity from the
 * fragment's activity.
 */
package app.tutorial;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.taltero.mobile.core.common.LicenseActivity;

import tutorial.IdleStep;
import tutorial.TutorialState;

public class LicenseStep extends IdleStep {
    private final Fragment fragment;

    public LicenseStep(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void apply(TutorialState moduleMessages) {
        super.apply(moduleMessages);
        // The fragment must be attached, or requireActivity throws IllegalStateException. No
        // result is awaited from the started activity.
        Activity activity = fragment.requireActivity();
        activity.startActivity(new Intent(activity, LicenseActivity.class));
    }
}
