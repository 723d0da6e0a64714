/*
 * Records the STANDARD theme style for subclasses and applies the fixed preference theme before
 * the base onCreate.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.welralin.atokmobile2.pv.service.R;

public abstract class ThemedPreferenceActivityAppCompat extends EdgeToEdgeActivity {
	private ThemeStyle themeStyle;
	/**
	 * Returns null until onCreate has run.
	 */
	public final ThemeStyle getThemeStyle() {
		return themeStyle;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		themeStyle = ThemeStyle.ofStandard(this);
		setTheme(R.style.Theme_ApplicationPreference);
		super.onCreate(savedInstanceState);
	}
}
