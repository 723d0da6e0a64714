/*
 * Settings fragment that lets the base class build the preferences, then wires the passport
 * counter entry so a tap opens PassportCounterSettingsActivity. It enables that entry only when
 * AppSetup reports the counter available. If the key finds no preference, nothing is wired.
 */
package com.taltero.mobile.core.service;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.taltero.mobile.core.counter.PassportCounterSettingsActivity;
import com.welralin.atokmobile2.pv.service.R;

import setup.AppSetup;

public class PassportSettingsFragment extends AtokPreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        PreferenceScreen screen = (PreferenceScreen) findPreference(requireContext().getString(R.string.setting_key_passport_counter_settings));
        if (screen != null) {
            screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PassportCounterSettingsActivity.launch(requireContext());
                    // Returning true marks the click as handled.
                    return true;
                }
            });
            screen.setEnabled(AppSetup.isCounterAvailable(requireContext()));
        }
    }
}
