/*
 * A list preference for the keypad input style. Its stored value is a numeric string index into
 * the setting_kbd_input labels, and "-1" is treated as style 1. The constructor only sets the
 * summary. onAttached, syncWithPreference and callChangeListener also call applyInputStyle, which
 * enables or disables the flick, gesture and multitap settings found on the same preference
 * manager. A real change is reported to Analytics with the chosen label.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import analytics2.Analytics;
import analytics2.EventHolder;

/**
 * ATOK Setting(PadInputStyle)
 * */

public final class TenkeyInputChooserDialog extends ListPreference {
	
	public TenkeyInputChooserDialog(Context context, AttributeSet attribute) {
		super(context, attribute);
		loadInputStyle();
	}
	
	//Show the chosen style and enable the sub-settings that apply to it
	private void applyInputStyle(int inputStyle) {
		Resources resources = super.getContext().getResources();
		PreferenceScreen flickPreference = (PreferenceScreen) getPreferenceManager().findPreference(resources.getString(com.welralin.atokmobile2.pv.service.R.string.pref_kbd_flick_input_settings));
		PreferenceScreen gesturePreference = (PreferenceScreen) getPreferenceManager().findPreference(resources.getString(com.welralin.atokmobile2.pv.service.R.string.pref_kbd_gesture_input_settings));
		CheckBoxPreference multitapPreference = (CheckBoxPreference) getPreferenceManager().findPreference(resources.getString(com.welralin.atokmobile2.pv.service.R.string.pref_kbd_multitap_toggle_enable));
		PreferenceScreen autoCursorPreference = (PreferenceScreen) getPreferenceManager().findPreference(resources.getString(com.welralin.atokmobile2.pv.service.R.string.pref_kbd_auto_cursor_settings));
		String[] inputStyleArray = resources.getStringArray(com.welralin.atokmobile2.pv.service.R.array.setting_kbd_input);
		
		// Style 0 and style 3 enable none of the three settings. Style 1 enables gesture and
		// multitap, and style 2 enables flick and multitap. Any other index behaves as 1. The auto
		// cursor screen is enabled whatever the style.
		boolean flick_input = false;
		boolean gesture_input;
		boolean multitap_toggle_switch;
		String inputStyleStr;
		switch (inputStyle) {
			case 0:
				inputStyleStr = inputStyleArray[0];
				gesture_input = false;
				multitap_toggle_switch = false;
				break;
			case 1:
				inputStyleStr = inputStyleArray[1];
				gesture_input = true;
				multitap_toggle_switch = true;
				break;
			case 2:
				inputStyleStr = inputStyleArray[2];
				flick_input = true;
				gesture_input = false;
				multitap_toggle_switch = true;
				break;
			case 3:
				inputStyleStr = inputStyleArray[3];
				gesture_input = false;
				multitap_toggle_switch = false;
				break;
			default:
				inputStyleStr = inputStyleArray[1];
				gesture_input = true;
				multitap_toggle_switch = true;
				break;
		}
		setSummary(inputStyleStr);
		flickPreference.setEnabled(flick_input);
		gesturePreference.setEnabled(gesture_input);
		multitapPreference.setEnabled(multitap_toggle_switch);
		autoCursorPreference.setEnabled(true);
	}

	private void loadInputStyle() {
		Resources resources = super.getContext().getResources();
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(super.getContext());
		String key = resources.getString(com.welralin.atokmobile2.pv.service.R.string.pref_kbd_tenkey_input);
		// A missing key gives "-1", which becomes "1" just as null does. The result is parsed as
		// an integer, so it must be numeric.
		String inputStyleIndex =  preference.getString(key, "-1");
		if (inputStyleIndex == null) {
			inputStyleIndex = "1";
		}
	
		if (inputStyleIndex.equals("-1")) {
			inputStyleIndex = "1";
		}
		//Get the selected prefer: default or selected
		int inputStyle = Integer.parseInt(inputStyleIndex);
		//Then get the String[] array of list of prefer values we have
		String[] inputStyleArray = resources.getStringArray(com.welralin.atokmobile2.pv.service.R.array.setting_kbd_input);
		
		//Fall back to style 1 when the index is out of range
		if (inputStyle < 0 || inputStyle >= inputStyleArray.length) {
			setSummary(inputStyleArray[1]);
		} else {
			setSummary(inputStyleArray[inputStyle]);
		}
	}
	
	@Override
	public void onAttached() {
		// The preference manager is reachable here, so the sub-settings can be looked up. An unset
		// "-1" is saved as "1" before they are updated.
		super.onAttached();
		String value = getValue();
		if (value.equals("-1")) {
			value = "1";
			setValue(value);
		}
		applyInputStyle(Integer.parseInt(value));
	}
	
	/**
	 * Rereads the stored style from the default shared preferences, maps "-1" to "1", saves it
	 * through setValue and applies it the same way onAttached does.
	 */
	public void syncWithPreference() {
		Resources resources = super.getContext().getResources();
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(super.getContext());
		String key = resources.getString(com.welralin.atokmobile2.pv.service.R.string.pref_kbd_tenkey_input);
		String value = preference.getString(key, "-1");
		if (value.equals("-1")) {
			value = "1";
		}
		
		setValue(value);
		applyInputStyle(Integer.parseInt(value));
	}
	
	@Override
	public boolean callChangeListener(Object newValue) {
		// Acts only on a real change. newValue must be a numeric String within the label array, or
		// parsing or the label lookup throws.
		if(!newValue.equals(getValue())) {
			String newValueStr = (String) newValue;
			applyInputStyle(Integer.parseInt(newValueStr));
			
			// The event carries screen_from=control_panel and the label at the new index, so value
			// "2" sends setting_kbd_input[2]. It is sent before the registered listener is
			// consulted, even if that listener rejects the change.
			Analytics analytics = Analytics.getInstance();
			EventHolder eventHolder = new EventHolder(Analytics.EventType.CHANGE_SETTING_INPUT_TYPE);
			analytics.addParam(eventHolder, "screen_from", "control_panel");
			analytics.addParam(eventHolder, "select_input_style", super.getContext().getResources().getStringArray(com.welralin.atokmobile2.pv.service.R.array.setting_kbd_input)[Integer.parseInt(newValueStr)]);
			analytics.sendEvent(eventHolder);			
		}
		return super.callChangeListener(newValue);
	} 
}
