/*
 * Edits the software keyboard transparency, an int preference under pref_sip_transparency, with a
 * seek bar offset by 20 so that the value stays between 20 and 80. onBindDialogView subtracts the
 * offset to place the bar, and updateLabel adds it back for display. onDialogClosed adds it back
 * again before saving on a positive close. After saving it refreshes the summary and asks the
 * running input service, if there is one, to reload.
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
import com.taltero.mobile.core.setting.KbdTransparencyDialog;
import com.welralin.atokmobile2.pv.service.R;

public final class KbdTransparencyFragment extends PreferenceDialogFragmentCompat
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Shows the stored value, not the raw bar position.
     */
    private TextView valueLabel;
    private SeekBar seekBar;
    private int prefKey;

    public static KbdTransparencyFragment newInstance(String key) {
        KbdTransparencyFragment kbdTransparencyFragment = new KbdTransparencyFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        kbdTransparencyFragment.setArguments(bundle);
        return kbdTransparencyFragment;
    }

    private void updateLabel() {
        // Bar position 30, for example, displays 50.
        this.valueLabel.setText(Integer.toString(this.seekBar.getProgress() + 20));
    }

    private void applyToDialog() {
        ((KbdTransparencyDialog) getPreference()).refreshSummary();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        PrefReader prefReader = new PrefReader(requireContext());
        TextView leftLabel = view.findViewById(R.id.textLeft);
        leftLabel.setText(R.string.transparent);
        TextView rightLabel = view.findViewById(R.id.textRight);
        rightLabel.setText(R.string.opacity);
        this.valueLabel = view.findViewById(R.id.textCenter);
        this.seekBar = view.findViewById(R.id.seekBar);
        this.prefKey = R.string.pref_sip_transparency;
        // Seek bar range 0..60 maps to stored values 20..80
        int progress = prefReader.getInt(R.string.pref_sip_transparency, 50) - 20;
        // A stored value below 20 gives a negative position and is clamped to 0, which then shows
        // and saves as 20.
        if (progress < 0) {
            progress = 0;
        }
        // The bar clamps progress to this max, so a stored value above 80 lands at position 60 and
        // is saved as 80 on confirm.
        this.seekBar.setMax(60);
        this.seekBar.setProgress(progress);
        this.seekBar.setOnSeekBarChangeListener(this);
        updateLabel();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Saves only when positiveResult is true.
        if (positiveResult) {
            Resources resources = requireContext().getResources();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
            // The offset is added back before saving, so preferences hold the displayed value, not
            // the bar position.
            int progress = this.seekBar.getProgress() + 20;
            SharedPreferences.Editor edit = preferences.edit();
            if (this.seekBar.isEnabled()) {
                edit.putInt(resources.getString(this.prefKey), progress);
            }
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
