package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.welralin.atokmobile2.pv.service.R;

public final class FlickSensitivityDialog extends DialogPreference
{
public FlickSensitivityDialog(Context context, AttributeSet attrs)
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
    int val;
    // One class serves both settings. When getTitle() equals the flick setting string the flick key is
    // read; any other value reads the gesture key.
    CharSequence keyboardSpec = getTitle();
    String mainstr = getContext().getResources().getString(R.string.setting_kbd_flick_sensitivity);
    if(keyboardSpec.equals(mainstr)){
    	val = sp.getInt(res.getString(R.string.pref_kbd_flick_sensitivity), 50);
    }
    else{
    	val = sp.getInt(res.getString(R.string.pref_kbd_gesture_sensitivity), 50);
    }
    // Both keys default to 50. A negative stored value shows as 0; larger values are not capped.
    if(val < 0)val=0;
    setSummary(Integer.toString(val));
}

}
