/*
 * A preference row that shows its stored string in the value view and, when clicked, opens
 * TriggerSettingActivity with the key and current value as the extras KEY and VALUE.
 * onGetDefaultValue keeps the XML default in defaultValue, which is used whenever the key has no
 * stored value.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.taltero.mobile.core.nantokadic.TriggerSettingActivity;
import com.welralin.atokmobile2.pv.service.R;

/**
 * ATOK Setting
 */

public final class PrefixPreference extends Preference {
	private String defaultValue;
	private TextView valueText;
	
	public PrefixPreference(Context context, AttributeSet attribute) {
		super(context, attribute);
	}
	
	/**
	 * Does nothing before onBindView has found the value view, and keeps the old text when the
	 * stored value is null or empty.
	 */
	private void refreshValue() {
		if (valueText != null) {
			String key = getKey();
			String value = getSharedPreferences().getString(key, defaultValue);
			if (!TextUtils.isEmpty(value)) {
				valueText.setText(value);
			}
		}
	}
	
	protected void onBindView(View view) {
		super.onBindView(view);
		valueText = (TextView)view.findViewById(R.id.value);
		refreshValue();
	}
	
	protected void onClick() {
		super.onClick();
		Intent intent = new Intent(getContext(), TriggerSettingActivity.class);
		String key = getKey();
		//retrieves value associated with key
		String value = getSharedPreferences().getString(key, defaultValue);
		//store the currently obtained key and value
		intent.putExtra("KEY", key);
		intent.putExtra("VALUE", value);
		getContext().startActivity(intent);
	}
	
	//Remember the default value declared for this preference
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return defaultValue = a.getString(index);
	}
}
