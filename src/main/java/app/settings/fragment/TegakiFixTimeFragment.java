/*
 * Shows a slider dialog for the pref_kbd_tegaki_fix_time setting: the stored value is loaded into
 * the slider when the view is bound and the slider position is saved when the dialog is confirmed.
 * onBindDialogView sets prefKeyId, which onDialogClosed then uses as the key, so binding must
 * happen before closing. After a save, any running input method service is asked to reload its
 * settings.
 */
package app.settings.fragment;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

public final class TegakiFixTimeFragment extends PreferenceDialogFragmentCompat implements OnSeekBarChangeListener {
    private int prefKeyId;
    private SeekBar seekBar;

    public static TegakiFixTimeFragment newInstance(String key) {
        TegakiFixTimeFragment tegakiFixTimeFragment = new TegakiFixTimeFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        tegakiFixTimeFragment.setArguments(bundle);
        return tegakiFixTimeFragment;
    }

    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Resources resources = requireContext().getResources();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        this.seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        ((TextView) view.findViewById(R.id.textLeft)).setText(R.string.fast);
        ((TextView) view.findViewById(R.id.textRight)).setText(R.string.late);
        this.prefKeyId = R.string.pref_kbd_tegaki_fix_time;
        // Default of 50 when nothing is stored, then limited to 0..100; e.g. a stored 130 shows as
        // 100 and -5 as 0.
        int progress = defaultSharedPreferences.getInt(resources.getString(R.string.pref_kbd_tegaki_fix_time), 50);
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        this.seekBar.setProgress(progress);
        // The listener is set after setProgress, so the initial position does not reach
        // onProgressChanged.
        this.seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Saves only when positiveResult is true; otherwise the slider position is discarded.
     */
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            Resources resources = requireContext().getResources();
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
            // The position is written without the 0..100 limit applied when loading.
            int progress = this.seekBar.getProgress();
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            edit.putInt(resources.getString(this.prefKeyId), progress);
            edit.commit();
            // Runs only after commit has written the new value.
            BaseAtokInputMethodService instance = BaseAtokInputMethodService.getInstance();
            if (instance != null) {
                instance.refreshSettings();
            }
        }
    }

    /**
     * Only logs; the stored value changes only when the dialog is confirmed.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LogHelper.logInfoTagged(this, "onProgressChanged");
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
