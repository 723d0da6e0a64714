/*
 * Applies the start-page theme before the base onCreate: ofStartPage yields START_WHITE, and code
 * 5 falls to that constant's main theme, StartPage_White.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

/**
 * テーマに対応したAppCompatActivityベースクラス。
 *
 */
public abstract class ThemedNoActionBarActivity extends EdgeToEdgeActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeStyle theme = ThemeStyle.ofStartPage(this);
		setTheme(theme.selectTheme(ThemeStyle.THEME_STANDARD_NO_TITLE_BAR));
		super.onCreate(savedInstanceState);

		// Toolbarなしでインセットを適用
		insetsHelper.install(this, null);
	}

}
