/*
 * Edits one of two int sensitivity settings, flick or gesture, on a seek bar, and chooses which
 * one by comparing the preference title with the flick sensitivity string. onBindDialogView reads
 * the tenkey input mode and the stored value, and updateLabel enables the bar and shows the number
 * only for modes 1 and 2. onDialogClosed writes the value only while the bar is enabled. On any
 * positive close it still commits, refreshes the summary and asks the running input service to
 * reload.
 */
package app.settings.fragment;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

import app.prefs.PrefReader;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.setting.FlickSensitivityDialog;
import com.welralin.atokmobile2.pv.service.R;

public final class FlickSensitivityFragment extends PreferenceDialogFragmentCompat
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Read once at bind time; updateLabel uses it to enable or disable the controls.
     */
    private int inputMode;
    private TextView leftLabel;
    private TextView rightLabel;
    private TextView valueLabel;
    private SeekBar seekBar;
    private int prefKey;

    public static FlickSensitivityFragment newInstance(String key) {
        FlickSensitivityFragment flickSensitivityFragment = new FlickSensitivityFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        flickSensitivityFragment.setArguments(bundle);
        return flickSensitivityFragment;
    }

    private void updateLabel() {
        // Only tenkey input modes 1 and 2 use the sensitivity setting
        switch (this.inputMode) {
            case 1:
            case 2:
                this.seekBar.setEnabled(true);
                this.leftLabel.setEnabled(true);
                this.rightLabel.setEnabled(true);
                // The label shows the raw bar progress, the same number that gets stored.
                this.valueLabel.setText(Integer.toString(this.seekBar.getProgress()));
                return;
            default:
                this.seekBar.setEnabled(false);
                this.leftLabel.setEnabled(false);
                this.rightLabel.setEnabled(false);
                // Disabling the bar here makes onDialogClosed skip the write and leave the stored
                // value as it was.
                this.valueLabel.setText("");
                return;
        }
    }

    private void applyToDialog() {
        ((FlickSensitivityDialog) getPreference()).refreshSummary();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        PrefReader prefReader = new PrefReader(requireContext());
        this.inputMode = prefReader.getIntSafe(R.string.pref_kbd_tenkey_input, 1);
        this.leftLabel = view.findViewById(R.id.textLeft);
        this.leftLabel.setText(R.string.low);
        this.rightLabel = view.findViewById(R.id.textRight);
        this.rightLabel.setText(R.string.high);
        this.valueLabel = view.findViewById(R.id.textCenter);
        this.seekBar = view.findViewById(R.id.seekBar);
        // Any title other than the flick sensitivity string selects the gesture sensitivity key.
        if (((FlickSensitivityDialog) getPreference()).getTitle().equals(requireContext().getResources().getString(R.string.setting_kbd_flick_sensitivity))) {
            this.prefKey = R.string.pref_kbd_flick_sensitivity;
        } else {
            this.prefKey = R.string.pref_kbd_gesture_sensitivity;
        }
        // A missing value defaults to 50, and a negative one is clamped to 0 before it reaches the
        // bar.
        int progress = prefReader.getInt(this.prefKey, 50);
        if (progress < 0) {
            progress = 0;
        }
        this.seekBar.setProgress(progress);
        this.seekBar.setOnSeekBarChangeListener(this);
        updateLabel();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            Resources resources = requireContext().getResources();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
            int progress = this.seekBar.getProgress();
            SharedPreferences.Editor edit = preferences.edit();
            // With input mode 3, for example, the bar is disabled, so nothing is put and commit
            // writes an unchanged editor.
            if (this.seekBar.isEnabled()) {
                edit.putInt(resources.getString(this.prefKey), progress);
            }
            edit.commit();
            applyToDialog();
            // Only a running service is asked to reload; with none, only the preferences change.
            BaseAtokInputMethodService instance = BaseAtokInputMethodService.getInstance();
            if (instance != null) {
                instance.reloadSettings();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        LogHelper.logInfoTagged(this, "onCheckChanged");
        updateLabel();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LogHelper.logInfoTagged(this, "onProgressChanged");
        updateLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
