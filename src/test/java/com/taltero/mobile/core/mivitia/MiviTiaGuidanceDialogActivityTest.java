/*
 * Follows the first-run path from guidance to genre selection. showGuidanceIfNeeded starts the
 * guidance activity and returns true. Accepting its dialog records the guidance as shown, so a
 * second call returns false, and then opens MiviTiaInitialSettingsActivity. That screen's
 * select_genres button turns MiviTia on and opens the settings with start_genre_selection set.
 * With that extra, the settings screen goes straight on to GenreSelectionActivity.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.welralin.atokmobile2.pv.service.R;

import app.mivitia.MiviTiaSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.taltero.mobile.core.mivitia.GenreFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiviTiaGuidanceDialogActivityTest {
    private GenreFixture fixture;

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    @Test
    public void guidanceLeadsThroughFirstRunOfferToGenreSelection() throws Exception {
        fixture = new GenreFixture(1);
        // true here goes with the started activity that the next line takes from the application's
        // shadow.
        assertTrue(MiviTiaGuidanceDialogActivity.showGuidanceIfNeeded(fixture.context, false));
        Intent guidance = shadowOf(fixture.context).getNextStartedActivity();
        MiviTiaGuidanceDialogActivity dialogActivity = Robolectric.buildActivity(MiviTiaGuidanceDialogActivity.class, guidance).setup().get();
        // The dialog is shown after the activity is set up, so the test waits for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs work the click posted to the main looper before the recorded state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MiviTiaGuidanceDialogActivity.isReactGuidanceShown(fixture.context));
        assertFalse(MiviTiaGuidanceDialogActivity.showGuidanceIfNeeded(fixture.context, false));

        // The offer is started from the dialog activity, so it is read from that activity's
        // shadow, not the application's.
        Intent offer = shadowOf(dialogActivity).getNextStartedActivity();
        assertEquals(MiviTiaInitialSettingsActivity.class.getName(), offer.getComponent().getClassName());
        MiviTiaInitialSettingsActivity initial = Robolectric.buildActivity(MiviTiaInitialSettingsActivity.class, offer).setup().get();
        initial.findViewById(R.id.select_genres).performClick();
        // MiviTia is already enabled by the click itself, before the settings screen is opened.
        assertTrue(MiviTiaSettings.getInstance(fixture.context).isEnabled());

        Intent settings = shadowOf(initial).getNextStartedActivity();
        assertTrue(settings.getBooleanExtra("start_genre_selection", false));
        MiviTiaSettingsActivity settingsActivity = Robolectric.buildActivity(MiviTiaSettingsActivity.class, settings).setup().get();
        // Setting up the settings screen with start_genre_selection true makes it start
        // GenreSelectionActivity at once.
        assertEquals(GenreSelectionActivity.class.getName(), shadowOf(settingsActivity).getNextStartedActivity().getComponent().getClassName());
    }
}
