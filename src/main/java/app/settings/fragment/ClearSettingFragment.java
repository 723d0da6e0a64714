/*
 * Shows a confirmation dialog for a ClearSettingDialog preference and hands the dialog result
 * straight to that preference, which decides what happens on confirm or cancel.
 */
package app.settings.fragment;

import android.os.Bundle;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.taltero.mobile.core.setting.ClearSettingDialog;

public final class ClearSettingFragment extends PreferenceDialogFragmentCompat {
    /**
     * Stores the preference key as the "key" argument that the base class uses to resolve
     * getPreference.
     */
    public static ClearSettingFragment newInstance(String key) {
        ClearSettingFragment clearSettingFragment = new ClearSettingFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        clearSettingFragment.setArguments(bundle);
        return clearSettingFragment;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ((ClearSettingDialog) getPreference()).onDialogClosed(positiveResult);
    }
}
