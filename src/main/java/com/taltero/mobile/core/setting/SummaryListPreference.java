package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * Adds nothing to ListPreference beyond the XML inflation constructor.
 */
public class SummaryListPreference extends ListPreference {
	
	/**
	 * Constructor
	 * @param context	Context.<br>
	 * @param attrs		Attribute set.<br>
	 */
	public SummaryListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
