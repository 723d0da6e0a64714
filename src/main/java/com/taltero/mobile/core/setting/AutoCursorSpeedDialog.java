/*
 * Dialog preference whose summary shows, in milliseconds, the auto cursor delay for the current
 * tenkey input mode. The delay is read from one of four float keys chosen the same way as in
 * AutoCursorCheckbox, and the summary is refreshed when the preference is built, attached, or its
 * dependency changes.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.welralin.atokmobile2.pv.service.R;

import app.prefs.PrefReader;

/*
「自動カーソル移動速度」のDialogPreference派生クラス
*/
public final class AutoCursorSpeedDialog extends DialogPreference {
	private int summaryResId;
	private int defaultDelay;
	private int tenkeyInputMode;

	public AutoCursorSpeedDialog(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The summary is computed in the constructor, so preferences are read as soon as the
		// preference is inflated.
		updateSummary();
	}

	private float readCursorDelay() {
		final PrefReader pref = new PrefReader(getContext());
		tenkeyInputMode = pref.getIntSafe(R.string.pref_kbd_tenkey_input, 1);
		switch (tenkeyInputMode) {
			// Modes 1 to 3 default to 500 ms; any other mode uses the repeat key with a 1000 ms
			// default.
			case 1: summaryResId = R.string.pref_kbd_multitap_cursor_delay_satellite; defaultDelay=500; break;
			case 2: summaryResId = R.string.pref_kbd_multitap_cursor_delay_flick; defaultDelay=500; break;
			case 3: summaryResId = R.string.pref_kbd_multitap_cursor_delay_bell; defaultDelay=500; break;
			default: summaryResId = R.string.pref_kbd_multitap_cursor_delay_repeat; defaultDelay=1000; break;
		}
		float value = pref.getFloat(summaryResId, defaultDelay);
		// Negative stored values are shown as 0.
		if (value < 0) value = 0;
		return value;
	}

	public void updateSummary() {
		final float delay = readCursorDelay();
		// The cast truncates, so 750.9 shows as "750 ms".
		setSummary((int)delay + " ms");
	}
	
	@Override
	public void onAttached() {
		super.onAttached();
		updateSummary();
	}

	@Override
	public void onDependencyChanged(final Preference dependency, final boolean disableDependent) {
		updateSummary();
	}

}
