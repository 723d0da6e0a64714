/*
 * Shows the settings from the preference XML and hooks two of them. The manual entry starts a
 * merge in the host activity, and the notify checkbox schedules or cancels recommend work through
 * GenreManager.
 */
package com.taltero.mobile.core.mivitia;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welralin.atokmobile2.pv.service.R;

public class MiviTiaSettingsFragment extends PreferenceFragmentCompat {
    /**
     * The host must be a MiviTiaSettingsActivity or the cast fails; returning false leaves the
     * click unhandled for any default action.
     */
    private boolean onManualClick(Preference preference) {
        ((MiviTiaSettingsActivity) getActivity()).startMerge();
        return false;
    }

    private boolean onNotifyChanged(Preference preference, Object newValue) {
        GenreManager manager = GenreManager.getInstance(requireContext());
        if ((Boolean) newValue) {
            manager.scheduleRecommendWork();
        } else {
            manager.cancelRecommendWork();
        }
        // Returning true lets the checkbox store the new value after the work has been scheduled
        // or cancelled.
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.mydiclpus_pref, rootKey);
        Resources resources = getResources();

        findPreference(resources.getString(R.string.pref_mivitia_manual)).setOnPreferenceClickListener(preference -> onManualClick(preference));
        ((CheckBoxPreference) findPreference(resources.getString(R.string.pref_mivitia_notify_recommended_genre))).setOnPreferenceChangeListener((preference, newValue) -> onNotifyChanged(preference, newValue));
    }
}
