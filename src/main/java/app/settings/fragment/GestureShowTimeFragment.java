/*
 * Edits the gesture display delay, a float in milliseconds under pref_kbd_flick_delay_ms, through
 * a seek bar where each step is 10 ms. onBindDialogView reads and clamps the stored delay,
 * converts it to a bar position and registers the listener, so updateLabel keeps the millisecond
 * text current. A positive close converts the position back to milliseconds, commits it, refreshes
 * the summary and asks the running input service, if there is one, to reload.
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
import com.taltero.mobile.core.setting.GestureShowTimeDialog;
import com.welralin.atokmobile2.pv.service.R;

public final class GestureShowTimeFragment extends PreferenceDialogFragmentCompat
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private int delayMode;
    private TextView leftLabel;
    private TextView rightLabel;
    private TextView valueLabel;
    private SeekBar seekBar;
    /**
     * Resource id of the preference name, set in onBindDialogView and resolved to a string only
     * when saving.
     */
    private int prefKey;

    public static GestureShowTimeFragment newInstance(String key) {
        GestureShowTimeFragment gestureShowTimeFragment = new GestureShowTimeFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        gestureShowTimeFragment.setArguments(bundle);
        return gestureShowTimeFragment;
    }

    /**
     * Enables the labels and bar, then shows progress times 10 with an " ms" suffix, so progress
     * 25 reads "250 ms".
     */
    private void updateLabel() {
        int progress = this.seekBar.getProgress();
        if (progress > 0 && progress < 1) {
            progress = 0;
            this.seekBar.setProgress(0);
        }
        this.leftLabel.setEnabled(true);
        this.rightLabel.setEnabled(true);
        this.seekBar.setEnabled(true);
        // One seek bar step is 10 ms
        this.valueLabel.setText(this.seekBar.isEnabled() ? (progress * 10) + " ms" : "");
    }

    private void applyToDialog() {
        ((GestureShowTimeDialog) getPreference()).refreshSummary();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        PrefReader prefReader = new PrefReader(requireContext());
        this.prefKey = R.string.pref_kbd_flick_delay_ms;
        this.delayMode = 0;
        // A missing value defaults to 0 ms, and a negative stored value is clamped to 0.
        float f = prefReader.getFloat(R.string.pref_kbd_flick_delay_ms, 0);
        if (f < 0.0f) {
            f = 0.0f;
        }
        this.leftLabel = view.findViewById(R.id.textLeft);
        this.leftLabel.setText(R.string.fast);
        this.rightLabel = view.findViewById(R.id.textRight);
        this.rightLabel.setText(R.string.late);
        this.valueLabel = view.findViewById(R.id.textCenter);
        this.seekBar = view.findViewById(R.id.seekBar);
        // Division by 10 truncates, so a stored 255 ms gives progress 25 and is saved back as 250
        // ms if the dialog is confirmed.
        this.seekBar.setProgress((int) (f / 10.0f));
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
            if (this.seekBar.isEnabled()) {
                // The int multiply happens before widening to float, so 40 steps become 400.0f.
                edit.putFloat(resources.getString(this.prefKey), (float) (progress * 10));
            }
            // commit finishes the write before the summary refresh and the service reload.
            edit.commit();
            applyToDialog();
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
