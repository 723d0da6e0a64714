/*
 * Dialog preference that shows the stored backspace flick delay as its summary in milliseconds,
 * computed once when the preference is built and again on any later call to updateSummary.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.welralin.atokmobile2.pv.service.R;

/*
「Bスフリックのロングタップの間隔」のDialogPreference派生クラス

@see R.string.pref_kbd_bs_flick_delay
*/
public final class BsFlickDialog extends DialogPreference{
	public BsFlickDialog(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		updateSummary();
	}
	
	public void updateSummary() {
		final Resources resources = super.getContext().getResources();
		final SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(super.getContext());
		final String key = resources.getString(R.string.pref_kbd_bs_flick_delay);
		int value = preferences.getInt(key, 50);
		if (value < 0) value = 0;
		// Scales the stored value by 6 with integer math; the default 50 gives "300 ms", and 7
		// gives 42.
		value = value * 600 / 100;
		setSummary(value+" ms");
	}
	
}
