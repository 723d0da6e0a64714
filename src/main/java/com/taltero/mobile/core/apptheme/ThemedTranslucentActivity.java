/*
 * Applies the shared translucent no-title style, which selectTheme returns for code 2, before the
 * base onCreate builds the window.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

public abstract class ThemedTranslucentActivity extends EdgeToEdgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeStyle theme = ThemeStyle.ofStandard(this);
        setTheme(theme.selectTheme(ThemeStyle.THEME_STANDARD_TRANSLUCENT));
        super.onCreate(savedInstanceState);
    }

}
