/*
 * Shows the stored gesture delay as whole milliseconds in the summary, set at construction and
 * again on each refreshSummary call.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.welralin.atokmobile2.pv.service.R;

public final class GestureShowTimeDialog extends DialogPreference
{
public GestureShowTimeDialog(Context context, AttributeSet attrs)
{
    super(context,attrs);
    refreshSummary();
}

/**
 * サマリーを設定値と同期させる。
 */
public void refreshSummary()
{
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());
    Resources res = super.getContext().getResources();
	// A missing key reads as 0.0. Negative values clamp to 0 and the cast truncates, so 12.7 shows
	// as "12 ms".
	float timeMills = sp.getFloat(res.getString(R.string.pref_kbd_flick_delay_ms),(float)0.0);
	if(timeMills < 0.0f) timeMills = 0.0f;
    setSummary(Integer.toString((int)timeMills)+" ms");
}

}
