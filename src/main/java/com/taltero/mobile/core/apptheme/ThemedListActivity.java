/*
 * Sets Theme_Standard, the STANDARD default theme, before the edge-to-edge base onCreate so the
 * window is created with it.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

/**
 * テーマに対応したリスト画面用ベースクラス。
 *
 */
public abstract class ThemedListActivity extends EdgeToEdgeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeStyle.ofStandard(this).getDefaultTheme());
		super.onCreate(savedInstanceState);
	}
}
