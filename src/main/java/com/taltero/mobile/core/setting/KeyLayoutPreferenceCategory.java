/*
 * Groups keyboard layout preferences. Each time the category is attached, it enables or disables
 * its kana-type child from the stored hardware keyboard settings.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.welralin.atokmobile2.pv.service.R;

import app.prefs.PrefReader;

public class KeyLayoutPreferenceCategory extends PreferenceCategory
{

	public KeyLayoutPreferenceCategory(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onAttached()
	{
		super.onAttached();
		
		Resources res = super.getContext().getResources();
		PrefReader pref = new PrefReader(getContext());
		int hwKbdType = pref.getIntSafe(R.string.pref_hw_kbd_type, 0);
		boolean hwKbdEnableKanaInput = pref.getBooleanUnsafe(R.string.pref_kbd_enable_kana_input, false);
		String kbdKanaTypeKey = res.getString(R.string.setting_hw_kbd_kana_type);

		// Children are matched by title text equal to the setting_hw_kbd_kana_type string, and the
		// cast requires each child title to be a String. That child is enabled only when the
		// keyboard type is 0 and kana input is on. It is re-evaluated only on attach.
		int nc = getPreferenceCount();
		for (int i = 0; i < nc; i++) {
			Preference p = getPreference(i);
			if ( ((String) p.getTitle()).equals(kbdKanaTypeKey) )
			{
				p.setEnabled(hwKbdType == 0 && hwKbdEnableKanaInput);
			}
		}
	}
}
