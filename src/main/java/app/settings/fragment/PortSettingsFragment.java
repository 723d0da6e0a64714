/*
 * Shows the settings import and export screen from an XML preference resource and forwards clicks
 * on each of its two entries to the hosting PortSettingsActivity, which chooses a settings file. A
 * ready flag set on resume lets the host tell when the screen has been shown.
 */
package app.settings.fragment;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.taltero.mobile.core.setting.PortSettingsActivity;
import com.welralin.atokmobile2.pv.service.R;

public final class PortSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Static bridge that the anonymous click listeners use to reach the private setActivityFlag.
     * The call requires the fragment to be attached to a PortSettingsActivity, because
     * requireActivity throws when detached and the result is cast.
     */
    static void forwardSetting(PortSettingsFragment fragment, boolean v) {
        fragment.setActivityFlag(v);
    }

    // false exports the settings, true imports them
    private void setActivityFlag(boolean v) {
        ((PortSettingsActivity) requireActivity()).chooseSettingsFile(v);
    }

    private boolean ready;

    // true once the screen has been shown, so the host can take its title
    public boolean isReady() {
        return ready;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stays true after the first resume; nothing in this class resets it.
        ready = true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.port_settings_pref);
        // Both entries must exist in the resource as PreferenceScreen items, or the cast or the
        // listener registration below fails.
        PreferenceScreen export = (PreferenceScreen) findPreference(getResources().getString(R.string.setting_key_export_settings));
        PreferenceScreen impost = (PreferenceScreen) findPreference(getResources().getString(R.string.setting_key_import_settings));
        export.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PortSettingsFragment.forwardSetting(PortSettingsFragment.this, false);
                // Returning false leaves the click unhandled, so the preference's default click
                // handling still runs.
                return false;
            }
        });
        impost.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PortSettingsFragment.forwardSetting(PortSettingsFragment.this, true);
                return false;
            }
        });
    }
}
