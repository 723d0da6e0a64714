package analytics2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.taltero.mobile.core.theme.Skin;
import com.taltero.mobile.core.theme.SkinStorage;
import com.welralin.atokmobile2.pv.service.R;

import java.io.File;

/**
 * 設定変更監視.
 */
public class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Single instance, bound to the first fragment passed to getInstance. Once that fragment has
     * left its activity, as when the settings are opened again, the next call rebinds it.
     */
    private static PrefChangeListener instance = null;
    private PreferenceFragmentCompat prefFragment;
    private Context context;
    private PrefStringIds keyMap;
    private SharedPreferences defaultPrefs;

    // 以下の2つは連携.
    private boolean resetPending;   // 設定初期化中.
    private String lastValue;       // 変更前の設定値.


    public PrefChangeListener(PreferenceFragmentCompat inPrefFragment) {
        prefFragment = inPrefFragment;
        context = prefFragment.requireContext();
        keyMap = new PrefStringIds(context);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @param key
     * @return 設定キーに対応する preference. 履歴の表示時間はダイアログの preference を返す.
     */
    private Preference findPreference(String key) {
        // The flick delay key is looked up through its dialog preference. getPreferenceValue then
        // reads the delay key back, defaulting to 50.
        if(key.equals(context.getString( R.string.pref_kbd_bs_flick_delay))) {
            return prefFragment.findPreference(context.getString(R.string.pref_kbd_bs_flick_delay_dlg));
        }
        return prefFragment.findPreference(key);
    }

    /**
     * Singleton pattern
     */
    public static PrefChangeListener getInstance(PreferenceFragmentCompat inPrefFragment) {
        if ( instance == null ) {
            instance = new PrefChangeListener(inPrefFragment);
        } else if ( instance.prefFragment.getActivity() == null ) {
            instance.prefFragment = inPrefFragment;
            instance.context = inPrefFragment.requireContext();
            instance.keyMap = new PrefStringIds(instance.context);
        }
        return instance;
    }

    private boolean isFloatingKbdKey(String key) {
        return key.equals(context.getString(R.string.pref_sip_floating_kbd_port))
                || key.equals(context.getString(R.string.pref_sip_floating_kbd_land));
    }

    /**
     * Get preference sharedPreferences key's value from preference.
     *
     * @param preference    the preference.
     * @return the value. When the key is not watched or unknown, returns null; when a list value is missing, "".
     */
    public String getPreferenceValue(Preference preference) {
        if(!keyMap.contains(preference.getKey())) {  // check filter.
            return null;
        }

        if ( preference instanceof CheckBoxPreference ) {
            boolean newValue = ((CheckBoxPreference)preference).isChecked();
            return Boolean.toString(newValue);
        } else if (preference instanceof ListPreference) {
            // List values are read from the default SharedPreferences. The value reported is the
            // element at the matching index, not the raw stored value. A missing key or an
            // unmatched value gives "".
            String value = (String) defaultPrefs.getAll().get( preference.getKey());
            if (value != null) {
                int idx = ((ListPreference) preference).findIndexOfValue(value);
                if (idx != -1) {
                    return ((ListPreference) preference).getEntries()[idx].toString();
                }
            }
            return "";
        } else {
            // read the value by key explicitly.
            final String key = preference.getKey();

            if (key.equals(context.getString(R.string.pref_kbd_bs_flick_delay_dlg))) {
                return Integer.toString(androidx.preference.PreferenceManager.getDefaultSharedPreferences( context).getInt(context.getString(R.string.pref_kbd_bs_flick_delay), 50));
            } else if ( key.equals( context.getString(R.string.pref_sip_transparency) ) ) {
                return Integer.toString( androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt( key, 50 ) );
            } else if (key.equals( context.getString( R.string.setting_key_key_top_color ) ) ) {
                androidx.preference.PreferenceManager.getDefaultSharedPreferences( context );
                File d = SkinStorage.getSkinDir( context );
                Skin skin = new Skin( d, -8355712 );
                skin.load( "transparent" );
                return Integer.toString( skin.getRed() );
            }
        }

        // Preferences matching none of the explicit branches give null. The change listener
        // records nothing for null.
        return null;
    }

    /**
     * Record the change into Analytics
     *
     * @param key           the preference sharedPerferences key.
     * @param oldStrValue   the old value as string.
     * @param newStrValue   the new value as string.
     */
    public void recordChange(String key, String oldStrValue, String newStrValue) {
        if(!keyMap.contains(key)) {  // check filter.
            return;
        }

        Analytics analytics = Analytics.getInstance();
        // Floating keyboard keys are logged with no old value and the "control_panel" source. All
        // other keys log both the old and new values.
        if ( isFloatingKbdKey( key ) ) {
            analytics.logSettingChangeDetail( key, null, newStrValue, "control_panel" );
        } else {
            analytics.logSettingChangeValues( key, oldStrValue, newStrValue );
        }

        if(key.equals(context.getString(R.string.pref_sip_onkeyboardbar_type))) {
            String[] keyBarTypes = context.getResources().getStringArray(R.array.setting_onkeyboardbar_types);
            // The adjuster-opened event fires only when the new value equals the second entry of
            // setting_onkeyboardbar_types.
            if(newStrValue.equals(keyBarTypes[1])) {
                analytics.logAdjusterOpened("control_panel");
            }
        }
    }

    /**
     * Called before preference commitment.
     * This must be called before each call to  onSharedPreferenceChanged() !!!
     *
     * @param preference    the updating preference.
     */
    public void onPreferenceUpdated(Preference preference) {
        final String key = preference.getKey();

        if ( key == null)
            return;

        // Must check reset first.
        if(key.equals(context.getString(R.string.setting_key_reset_settings))) {
            // The reset key is not in PrefStringIds, so this check must come before the filter.
            // While it is set, onSharedPreferenceChanged drops every change until a watched
            // preference is updated again.
            resetPending = true;
            lastValue = null;
            return;
        }

        if(!keyMap.contains(key)) {  // check filter.
            return;
        }

        // Captures the value before commit so the change listener can compare against it. Any
        // watched update ends a pending reset.
        lastValue = getPreferenceValue(preference);
        resetPending = false;
    }

    /**
     * Called after preference is committed.
     * This must be called after onPreferenceUpdated() !!!
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(resetPending) {
            return;
        }
        if(!keyMap.contains(key)) {  // check filter.
            return;
        }

        Preference prefitem = findPreference(key);
        // Checkbox changes are never recorded from this path.
        if (prefitem instanceof CheckBoxPreference) {
            return;
        } else {
            String newValue = getPreferenceValue( prefitem );
            // A null or unchanged new value records nothing. lastValue may itself be null, and is
            // then passed on as the old value.
            if ( newValue != null && !newValue.equals(lastValue)) {
                recordChange(key, lastValue, newValue);
            }
        }
    }
}
