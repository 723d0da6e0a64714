/*
 * Maps each theme variant to style resource ids, and selectTheme picks one of them by a usage
 * code. Both factories return a fixed constant without reading the context, so callers get
 * STANDARD or START_WHITE whatever context they pass.
 */
package com.taltero.mobile.core.apptheme;

import android.content.Context;

import com.welralin.atokmobile2.pv.service.R;

public enum ThemeStyle {
	STANDARD(R.style.Theme_Standard, false),
	INDIGO(R.style.Theme_Indigo, false),
	COSMOS(R.style.Theme_Cosmos, false),
	FRESH_GREEN(R.style.Theme_FreshGreen, false),
	SAFFLOWER(R.style.Theme_Safflower, false),
	CHARCOAL(R.style.Theme_Black, true),
	WHITE(R.style.Theme_White, false),
	START_WHITE(R.style.StartPage_White, false),
	START_BLACK(R.style.StartPage_Black, true);

	public static final int THEME_STANDARD_TRANSLUCENT		= 2;
	public static final int THEME_STANDARD_DIALOG			= 3;
	public static final int THEME_APPLICATION_WV_JAVASCRIPT 	= 4;
	public static final int THEME_STANDARD_NO_TITLE_BAR		= 5;

	private final int mainTheme;
	private final int defaultTheme;
	private final int wordRegisterTheme;
	private final int dialogTheme;
	private final int translucentTheme;

	/**
	 * Only mainTheme differs between constants; the default theme equals it, and the
	 * word-register, dialog and translucent styles are the same for every constant.
	 */
	private ThemeStyle(int mainTheme, boolean darkTheme) {
		this.mainTheme = mainTheme;
		this.defaultTheme = mainTheme;
		wordRegisterTheme = R.style.Theme_ApplicationWordRegister;
		dialogTheme = R.style.Theme_WhiteDialog;
		this.translucentTheme = R.style.Theme_White_Translucent_NoTitleBar;
	}

	public static ThemeStyle ofStartPage(Context context) {
		return ThemeStyle.START_WHITE;
	}
	public static ThemeStyle ofStandard(Context context) {
		return ThemeStyle.STANDARD;
	}

	int getDefaultTheme() {
		return this.defaultTheme;
	}

	/** 用途に応じたテーマのスタイルIDを返す */
	public int selectTheme(int elementTheme) {
		// Codes other than 2, 3 and 4 fall to the main theme. For example, ThemedActivity passes 1
		// and ThemedNoActionBarActivity passes 5, and both get mainTheme.
		switch (elementTheme) {
			case THEME_STANDARD_TRANSLUCENT:
				return this.translucentTheme;
			case THEME_STANDARD_DIALOG:
				return this.dialogTheme;
			case THEME_APPLICATION_WV_JAVASCRIPT:
				return this.wordRegisterTheme;

			default:
				return this.mainTheme;
		}
	}
}
