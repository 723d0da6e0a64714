/*
 * Applies the STANDARD main theme before the base onCreate; code 1 matches no selectTheme case, so
 * the result is Theme_Standard.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

public abstract class ThemedActivity extends EdgeToEdgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeStyle theme = ThemeStyle.ofStandard(this);
        setTheme(theme.selectTheme(1));
        super.onCreate(savedInstanceState);
    }
}
