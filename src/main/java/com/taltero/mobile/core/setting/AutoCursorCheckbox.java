/*
 * A checkbox whose value is stored under one of four boolean keys, picked by the current tenkey
 * input mode, so the one control edits a separate flag for each mode. Every read or write first
 * calls readCursorEnabled to pick the key. Each change also enables or disables the auto cursor
 * speed preference to match the box.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.welralin.atokmobile2.pv.service.R;

import app.prefs.PrefReader;

/*
「左右の矢印ボタンを自動リピート」のCheckBoxPreference派生クラス
*/
public final class AutoCursorCheckbox extends CheckBoxPreference {
	/**
	 * String resource id of the key for the current mode, refreshed on every readCursorEnabled
	 * call.
	 */
	private int summaryResId;
	private int tenkeyInputMode;

	public AutoCursorCheckbox(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean readCursorEnabled() {
		final PrefReader pref = new PrefReader(getContext());
		// Defaults to mode 1 when unset. Modes 1 to 3 each have their own key, and any other value
		// uses the repeat key; for example, mode 2 reads the flick key.
		tenkeyInputMode = pref.getIntSafe(R.string.pref_kbd_tenkey_input, 1);
		switch (tenkeyInputMode) {
			case 1: summaryResId = R.string.pref_kbd_multitap_cursor_satellite; break;
			case 2: summaryResId = R.string.pref_kbd_multitap_cursor_flick; break;
			case 3: summaryResId = R.string.pref_kbd_multitap_cursor_bell; break;
			default: summaryResId = R.string.pref_kbd_multitap_cursor_repeat; break;
		}
		// An unset flag counts as checked.
		final boolean isChecked = pref.getBoolean(summaryResId,true);
		return isChecked;
	}
	
	private void saveCursorEnabled(final boolean isChecked) {
		// Called again here so that summaryResId names the key for the current mode before the
		// write.
		readCursorEnabled();
		final Resources resources = super.getContext().getResources();
		final SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(super.getContext());
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(resources.getString(summaryResId), isChecked);
		// commit writes synchronously, so the next readCursorEnabled sees the new value.
		editor.commit();
	}

	private void updateSpeedDialog(final boolean isChecked) {
		final Resources resources = super.getContext().getResources();
		// Looks up the speed preference by key in the same preference manager.
		final DialogPreference dialog = (DialogPreference)
			getPreferenceManager().
			findPreference(resources.getString(R.string.pref_kbd_auto_cursor_speed));
		dialog.setEnabled(isChecked);
	}

	@Override
	public void onAttached() {
		super.onAttached();
		final boolean isChecked = readCursorEnabled();
		setChecked(isChecked);
		updateSpeedDialog(isChecked);
	}

	@Override
	public void onDependencyChanged(final Preference dependency, final boolean disableDependent) {
		final boolean isChecked = readCursorEnabled();
		setChecked(isChecked);
		updateSpeedDialog(isChecked);
	}
	
	@Override
	public boolean callChangeListener(final Object newValue) {
		final boolean isChecked = (Boolean)newValue;
		// The mode-specific key is written before the change listener is consulted, so it stays
		// saved even if the listener returns false.
		saveCursorEnabled(isChecked);
		updateSpeedDialog(isChecked);
		return super.callChangeListener(newValue);
	}
}
