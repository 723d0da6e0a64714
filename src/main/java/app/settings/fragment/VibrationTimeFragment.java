/*
 * Shows a slider dialog for the vibration-time setting, with a label giving the current value in
 * ms and a one-shot vibration each time the user lets go of the slider. onBindDialogView loads the
 * value through PrefReader and keeps the views and the system vibrator in fields for the listener
 * callbacks. On confirm, onDialogClosed saves the position, updates the preference summary and
 * asks any running input method service to reload its settings. The preference this dialog belongs
 * to must be a VibrationTimeDialog.
 */
package app.settings.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.prefs.PrefReader;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.setting.VibrationTimeDialog;
import com.welralin.atokmobile2.pv.service.R;

public final class VibrationTimeFragment extends PreferenceDialogFragmentCompat implements OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView leftText;
    private TextView rightText;
    private TextView valueText;
    private Vibrator vibrator;

    public static VibrationTimeFragment newInstance(String key) {
        VibrationTimeFragment VibrationTimeFragment = new VibrationTimeFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        VibrationTimeFragment.setArguments(bundle);
        return VibrationTimeFragment;
    }

    /**
     * Shows the position with a unit, e.g. 40 becomes "40 ms"; called on bind and on each progress
     * change.
     */
    private void updateValueText() {
        int progress = this.seekBar.getProgress();
        this.valueText.setText(Integer.toString(progress) + " ms");
    }

    /**
     * Casts the dialog's preference to VibrationTimeDialog and asks it to update its summary; it
     * dismisses nothing.
     */
    private void closeParentDialog() {
        ((VibrationTimeDialog) getPreference()).updateSummary();
    }

    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        PrefReader util = new PrefReader(requireContext());

        this.leftText = (TextView) view.findViewById(R.id.textLeft);
        this.leftText.setText(R.string.short_str);
        this.rightText = (TextView) view.findViewById(R.id.textRight);
        this.rightText.setText(R.string.long_str);
        this.valueText = (TextView) view.findViewById(R.id.textCenter);
        this.seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        // Default of 40 when unset; only negatives are raised to 0, while SeekBar.setProgress
        // itself keeps values within the bar's maximum.
        int progress = util.getInt(R.string.pref_kbd_vibration_time, 40);
        if (progress < 0) {
            progress = 0;
        }
        this.seekBar.setProgress(progress);
        this.seekBar.setOnSeekBarChangeListener(this);
        // May be null when the device offers no vibrator service; onStopTrackingTouch checks for
        // that.
        this.vibrator = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Needed because setProgress ran before the listener was set, so the label was not updated
        // by onProgressChanged.
        this.updateValueText();
    }

    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final Resources res = requireContext().getResources();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            final int progress = this.seekBar.getProgress();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(res.getString(R.string.pref_kbd_vibration_time), progress);
            editor.commit();

            // Runs after commit has written the new value.
            this.closeParentDialog();

            // refresh the running input method service, if any
            BaseAtokInputMethodService instance = BaseAtokInputMethodService.getInstance();
            if (instance != null) instance.refreshSettings();
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LogHelper.logInfoTagged(this, "onProgressChanged");
        // Keeps the label in step while dragging; nothing is saved until the dialog is confirmed.
        this.updateValueText();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // Previews the chosen length once the finger lifts; e.g. letting go at 60 passes 60 to
        // vibrateOneShot.
        Vibrator vibrator = this.vibrator;
        if (vibrator != null) {
            SystemUtils.vibrateOneShot(vibrator, seekBar.getProgress());
        }
    }
}
