/*
 * Lets the user pick the backspace-flick delay with a seek bar in a preference dialog, stored as
 * an int under pref_kbd_bs_flick_delay in the default shared preferences. onBindDialogView reads
 * the stored step count into the bar and registers this fragment as its listener, so every move
 * calls updateLabel to show the delay in milliseconds. When the dialog closes with a positive
 * result, onDialogClosed writes the bar position back, refreshes the preference summary and asks
 * the running input service, if there is one, to reload its settings.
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

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.setting.BsFlickDialog;
import com.welralin.atokmobile2.pv.service.R;

public final class BsFlickFragment extends PreferenceDialogFragmentCompat
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * MS_PER_STEP times RANGE_STEPS gives 600, which updateLabel multiplies by the progress before
     * dividing by 100.
     */
    private static final int MS_PER_STEP = 6;
    private static final int RANGE_STEPS = 100;
    private TextView leftLabel;
    private TextView rightLabel;
    private TextView valueLabel;
    private SeekBar seekBar;
    private int prefKey;

    /**
     * The base dialog fragment finds its preference through the "key" argument, so getPreference
     * in applyToDialog depends on this bundle.
     */
    public static BsFlickFragment newInstance(String key) {
        BsFlickFragment bsFlickFragment = new BsFlickFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        bsFlickFragment.setArguments(bundle);
        return bsFlickFragment;
    }

    /**
     * Enables the bar and labels, then shows progress*600/100 ms, which is 6 ms per step; for
     * example progress 50 gives 30000/100 = 300 ms. The multiplication comes before the integer
     * division, so whole-step values lose nothing.
     */
    private void updateLabel() {
        this.seekBar.setEnabled(true);
        this.leftLabel.setEnabled(true);
        this.rightLabel.setEnabled(true);
        this.valueLabel.setText("" + ((this.seekBar.getProgress() * (MS_PER_STEP * RANGE_STEPS)) / 100) + " ms");
    }

    private void applyToDialog() {
        ((BsFlickDialog) getPreference()).updateSummary();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Resources resources = requireContext().getResources();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        this.leftLabel = view.findViewById(R.id.textLeft);
        this.leftLabel.setText(R.string.fast);
        this.rightLabel = view.findViewById(R.id.textRight);
        this.rightLabel.setText(R.string.late);
        this.valueLabel = view.findViewById(R.id.textCenter);
        this.seekBar = view.findViewById(R.id.seekBar);
        // Holds the resource id of the preference name, which is resolved to a string only when
        // saving.
        this.prefKey = R.string.pref_kbd_bs_flick_delay;
        // A missing value defaults to 50 steps (300 ms), and a negative stored value is clamped to
        // 0.
        int progress = preferences.getInt(resources.getString(R.string.pref_kbd_bs_flick_delay), 50);
        if (progress < 0) {
            progress = 0;
        }
        this.seekBar.setProgress(progress);
        // The listener is registered after setProgress, so the initial value does not reach
        // onProgressChanged; the updateLabel call below sets the first text.
        this.seekBar.setOnSeekBarChangeListener(this);
        updateLabel();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Saves only when positiveResult is true.
        if (positiveResult) {
            Resources resources = requireContext().getResources();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
            int progress = this.seekBar.getProgress();
            SharedPreferences.Editor edit = preferences.edit();
            // updateLabel enables the bar, so the position is written here; commit then finishes
            // the write before the summary and the input service are refreshed.
            if (this.seekBar.isEnabled()) {
                edit.putInt(resources.getString(this.prefKey), progress);
            }
            edit.commit();
            applyToDialog();
            // getInstance can return null when the input service is not running, and then only the
            // stored value changes.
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
