package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

/**
 * ATOK Setting(keyboard)
 */

/*
 * Shows the stored vibration time as the summary
 * The value is shown as ms to user
 * 
 * */

public final class VibrationTimeDialog extends DialogPreference {
	
	/**
	 * The summary is set once here. Later changes to the stored time need another updateSummary
	 * call.
	 */
	public VibrationTimeDialog(Context context, AttributeSet attribute) {
		super(context, attribute);
		updateSummary();
	}
	
	public void updateSummary() {
		Resources resources = super.getContext().getResources();
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(super.getContext());
		String key = resources.getString(com.welralin.atokmobile2.pv.service.R.string.pref_kbd_vibration_time);
		//Read vibration_time from preference, 40 by default
		int vibrationTime = preference.getInt(key, 40);
		// Negative values show as 0. For example, the default 40 shows "40 ms", and -5 shows "0
		// ms".
		String vibrationTimeStr = Integer.toString((vibrationTime<0) ? 0 : vibrationTime);
		//Provide vibrationTimeStr with ms desc
		setSummary(new StringBuilder(String.valueOf(vibrationTimeStr)).append(" ms").toString());
	}
}
