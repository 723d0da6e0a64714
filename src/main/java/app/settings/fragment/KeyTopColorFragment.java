/*
 * Edits the key top gray level, 0 to 255, through a seek bar. The level is read and written
 * through the Skin taken from the KeyTopColorDialog preference rather than through shared
 * preferences directly. onBindDialogView places the bar at the skin's red component, and the
 * listener keeps the numeric label current. On a positive close the level is applied with setGray
 * and saved. Only a successful save refreshes the summary, reloads the running input service and,
 * if the red value changed, logs the change to analytics.
 */
package app.settings.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import analytics2.Analytics;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.setting.KeyTopColorDialog;
import com.taltero.mobile.core.theme.Skin;
import com.welralin.atokmobile2.pv.service.R;

public final class KeyTopColorFragment extends PreferenceDialogFragmentCompat
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private TextView valueLabel;
    private SeekBar seekBar;
    /**
     * Obtained in onBindDialogView, so onDialogClosed relies on the dialog view having been bound
     * first.
     */
    private Skin colorTheme;

    public static KeyTopColorFragment newInstance(String key) {
        KeyTopColorFragment keyTopColorFragment = new KeyTopColorFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        keyTopColorFragment.setArguments(bundle);
        return keyTopColorFragment;
    }

    private void updateLabel() {
        this.valueLabel.setText(Integer.toString(this.seekBar.getProgress()));
    }

    private void applyToDialog() {
        ((KeyTopColorDialog) getPreference()).refreshSummary();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        this.colorTheme = ((KeyTopColorDialog) getPreference()).getColorStore();
        TextView leftLabel = view.findViewById(R.id.textLeft);
        leftLabel.setText(R.string.black);
        TextView rightLabel = view.findViewById(R.id.textRight);
        rightLabel.setText(R.string.white);
        this.valueLabel = view.findViewById(R.id.textCenter);
        this.seekBar = view.findViewById(R.id.seekBar);
        // The red component serves as the current gray level, and the bar range is set to 0..255
        // to match one color component.
        int red = this.colorTheme.getRed();
        this.seekBar.setMax(255);
        this.seekBar.setProgress(red);
        this.seekBar.setOnSeekBarChangeListener(this);
        updateLabel();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Captured before setGray so that it can be compared with the value after saving.
        String oldValue = Integer.toString(this.colorTheme.getRed());
        if (positiveResult) {
            int progress = this.seekBar.getProgress();
            this.colorTheme.setGray(progress);
            // When save returns false the method returns early, so neither the summary nor
            // analytics see the change.
            if (this.colorTheme.save("transparent")) {
                applyToDialog();
                BaseAtokInputMethodService instance = BaseAtokInputMethodService.getInstance();
                if (instance != null) {
                    instance.reloadSettings();
                }
            } else {
                LogHelper.logInfoTagged(this, "save failed");
                return;
            }
            String newValue = Integer.toString(this.colorTheme.getRed());
            // Compared as strings: moving from 128 to 200 logs "128" and "200", while confirming
            // an unchanged 128 logs nothing.
            if (!oldValue.equals(newValue)) {
                Analytics.getInstance().logSettingChangeValues(getString(R.string.setting_key_key_top_color), oldValue, newValue);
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
