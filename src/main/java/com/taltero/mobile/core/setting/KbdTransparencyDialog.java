/*
 * Shows the stored keyboard transparency as a plain number in the summary, set at construction and
 * on each refreshSummary call.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.welralin.atokmobile2.pv.service.R;

public final class KbdTransparencyDialog extends DialogPreference
{
public KbdTransparencyDialog(Context context, AttributeSet attrs)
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
	// A missing key reads as 50 and a negative value shows as 0. There is no upper clamp, so 120
	// shows as 120.
	int persent = sp.getInt(res.getString(R.string.pref_sip_transparency), 50);
	if(persent < 0)persent=0;
    setSummary(Integer.toString(persent));
}

}
