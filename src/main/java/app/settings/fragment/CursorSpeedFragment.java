/*
 * Edits the automatic cursor delay for the current tenkey input mode through a seek bar where each
 * step is 10 ms. readDelay reads the input mode, picks which float preference to edit and its
 * default, and returns the stored delay. onBindDialogView turns that delay into a bar position and
 * keeps the label in step through the listener callbacks. On a positive close the position is
 * written back as milliseconds, the summary is refreshed and the running input service, if there
 * is one, reloads its settings.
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
import com.taltero.mobile.core.setting.AutoCursorSpeedDialog;
import com.welralin.atokmobile2.pv.service.R;

public final class CursorSpeedFragment extends PreferenceDialogFragmentCompat
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Set by readDelay; the choice of prefKey and defaultDelay follows from it.
     */
    private int inputMode;
    private TextView leftLabel;
    private TextView rightLabel;
    private TextView centerLabel;
    private SeekBar seekBar;
    private int prefKey;
    private int defaultDelay;

    public static CursorSpeedFragment newInstance(String key) {
        CursorSpeedFragment cursorSpeedFragment = new CursorSpeedFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        cursorSpeedFragment.setArguments(bundle);
        return cursorSpeedFragment;
    }

    /**
     * Must run before onDialogClosed, because it is the only place prefKey is assigned. Modes 1, 2
     * and 3 each have their own key with a 500 ms default, and any other mode falls to the repeat
     * key with a 1000 ms default. A negative stored float is returned as 0.
     */
    private float readDelay() {
        PrefReader prefReader = new PrefReader(requireContext());
        this.inputMode = prefReader.getIntSafe(R.string.pref_kbd_tenkey_input, 1);
        switch (this.inputMode) {
            case 1:
                this.prefKey = R.string.pref_kbd_multitap_cursor_delay_satellite;
                this.defaultDelay = 500;
                break;
            case 2:
                this.prefKey = R.string.pref_kbd_multitap_cursor_delay_flick;
                this.defaultDelay = 500;
                break;
            case 3:
                this.prefKey = R.string.pref_kbd_multitap_cursor_delay_bell;
                this.defaultDelay = 500;
                break;
            default:
                this.prefKey = R.string.pref_kbd_multitap_cursor_delay_repeat;
                this.defaultDelay = 1000;
                break;
        }
        float f = prefReader.getFloat(this.prefKey, this.defaultDelay);
        return f < 0.0f ? 0.0f : f;
    }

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
        this.centerLabel.setText(this.seekBar.isEnabled() ? (progress * 10) + " ms" : "");
    }

    private void applyToDialog() {
        ((AutoCursorSpeedDialog) getPreference()).updateSummary();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        float readDelay = readDelay();
        this.leftLabel = view.findViewById(R.id.textLeft);
        this.leftLabel.setText(R.string.fast);
        this.rightLabel = view.findViewById(R.id.textRight);
        this.rightLabel.setText(R.string.late);
        this.centerLabel = view.findViewById(R.id.textCenter);
        this.seekBar = view.findViewById(R.id.seekBar);
        // The float delay is divided by 10 and truncated to a step, so 500 ms gives progress 50,
        // while 505 ms also gives 50 and is saved back as 500 ms on confirm.
        this.seekBar.setProgress((int) (readDelay / 10.0f));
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
            if (this.seekBar.isEnabled()) {
                // Converts the step back to milliseconds, so progress 37 is stored as 370.0f under
                // the key readDelay chose for the input mode at bind time.
                edit.putFloat(resources.getString(this.prefKey), (float) (progress * 10));
            }
            edit.commit();
            applyToDialog();
            // With no running input service only the stored value changes; otherwise the service
            // reloads to pick up the new delay.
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
