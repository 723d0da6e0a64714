/*
 * Shows the MiviTia introduction with two choices: go on to genre selection, or leave without
 * using the feature.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import analytics2.Analytics;
import analytics2.EventHolder;
import app.mivitia.MiviTiaDescriptionFragment;
import app.mivitia.MiviTiaSettings;
import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

public class MiviTiaInitialSettingsActivity extends ThemedActivity {

    /**
     * Deactivates MiviTia settings, opens MiviTiaSettingsActivity, logs the initial-enable event
     * and finishes, so back navigation from settings does not return here.
     */
    private void onSelectGenresClicked(View view) {
        MiviTiaSettings.getInstance(this).deactivate();
        Intent intent = new Intent(this, MiviTiaSettingsActivity.class);
        // This extra asks MiviTiaSettingsActivity to go straight to genre selection.
        intent.putExtra("start_genre_selection", true);
        startActivity(intent);
        Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.MIVITIA_INITIAL_ENABLED));
        finish();
    }

    private void onNotUseClicked(View view) {
        finish();
    }

    @Override 
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.mivitia_initial_settings);
        // The description fragment is placed into content_frame with replace, so repeated creates
        // leave one fragment there.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MiviTiaDescriptionFragment()).commit();
        findViewById(R.id.select_genres).setOnClickListener(view -> onSelectGenresClicked(view));
        findViewById(R.id.not_use).setOnClickListener(view -> onNotUseClicked(view));
        insetsHelper.install(this, null);
        Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.MIVITIA_SHOW_INITIAL_SETTINGS));
    }

    @Override 
    protected void onResume() {
        super.onResume();
        // Reports this activity to BaseAtokInputMethodService with false on every resume.
        BaseAtokInputMethodService.notifyActivityResumed(this, false);
    }
}
