/*
 * Finishes at once, with an empty title and no transition, when PassportCounterSettingsActivity
 * starts it from onDestroy.
 */
package com.taltero.mobile.core.counter;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

public class PassportCounterSettingsRemoveRecentsActivity extends EdgeToEdgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle("");
        super.onCreate(savedInstanceState);
        finish();
        overridePendingTransition(0, 0);
    }
}
