/*
 * Drives GenreSelectionActivity and its dialogs against the fixture's server and AtokStandIn.
 * Selecting both genres and merging adds 1.dic then 2.dic and stores ids [1, 2], and the settings
 * screen's manual merge then reports the selection already up to date. A server at a newer version
 * with an unreadable list leaves the stored version and genres in place. Two dialogs built from
 * intent extras, new_genre and recommended_genre, are checked for rows that are reused as
 * convertView. latestDialogMessage reads the text of the dialog on screen, or null, for polling.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.mivitia.GenreServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.taltero.mobile.core.mivitia.GenreFixture.merged;
import static com.taltero.mobile.core.mivitia.GenreFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GenreSelectionActivityTest {
    private GenreFixture fixture;

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    @Test
    public void selectingTwoGenresMergesBothAndSettingsShowThemMerged() throws Exception {
        fixture = new GenreFixture(1, 2);
        GenreSelectionActivity activity = Robolectric.buildActivity(GenreSelectionActivity.class).setup().get();
        LinearLayout genreList = activity.findViewById(R.id.genre_list);
        // The list loads in the background; one child is the single category the fixture saved.
        waitFor(() -> genreList.getChildCount() == 1);
        // Each category row holds a list of its subcategory's genres: two rows here, for ids 1 and
        // 2.
        ListView list = genreList.getChildAt(0).findViewById(R.id.subcategoryList);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with a null convertView, and clicking its selected control
            // toggles that row's genre, so both end up selected.
            adapter.getView(i, null, list).findViewById(R.id.selected).performClick();
        }
        activity.findViewById(R.id.merge_button).performClick();
        // latestDialogMessage gives null while no dialog shows, so waitFor keeps polling until the
        // success message appears.
        waitFor(() -> activity.getString(R.string.mivitia_merge_success).equals(latestDialogMessage()));

        List<String> files = merged();
        assertEquals(2, files.size());
        // The files are merged in id order, 1.dic before 2.dic.
        assertTrue(files.get(0).endsWith("/1/1.dic") && files.get(1).endsWith("/2/2.dic"));
        assertEquals(Arrays.asList(1, 2), GenreManager.getInstance(activity).getSelectedIds());

        // The settings screen, switched on, finds the selection merged: "merge now" has nothing to do.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_mivitia_enable), true).commit();
        MiviTiaSettingsActivity settings = Robolectric.buildActivity(MiviTiaSettingsActivity.class).setup().get();
        // The settings fragment is attached asynchronously, so the lookup must wait for it.
        waitFor(() -> settings.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MiviTiaSettingsFragment);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Preference manual = fragment.findPreference(settings.getString(R.string.pref_mivitia_manual));
        // Calls the click listener directly, as a tap on the manual merge row would.
        manual.getOnPreferenceClickListener().onPreferenceClick(manual);
        waitFor(() -> settings.getString(R.string.mivitia_merge_already_updated).equals(ShadowToast.getTextOfLatestToast()));
        // Still two files: the manual merge added nothing.
        assertEquals(2, merged().size());
    }

    @Test
    public void newerGenreListStopsAtItsEncodingAndTheStoredListStays() throws Exception {
        fixture = new GenreFixture(1);
        // The server has version 2; its list file stays encoded, since the code's key is empty.
        GenreFixture.write(new File(fixture.root, "genrelist.bin"), "encoded genre list");
        // A second server over the same root reports version "2"; the preference below points the
        // app at it instead of the fixture's server.
        GenreServer newer = new GenreServer(fixture.root, "2", "genrelist.bin");
        newer.start();
        try {
            fixture.context.getSharedPreferences("mivitia", Context.MODE_PRIVATE).edit().putString("server", newer.getUrl()).commit();
            GenreSelectionActivity activity = Robolectric.buildActivity(GenreSelectionActivity.class).setup().get();
            LinearLayout genreList = activity.findViewById(R.id.genre_list);
            waitFor(() -> genreList.getChildCount() == 1);
            // The app asks for the latest version and, since it differs, fetches the list file
            // once, and nothing more.
            assertEquals(Arrays.asList("latest", "genrelist.bin"), newer.getRequests());
            // The unreadable list is not adopted, so the stored version stays "1".
            assertEquals("1", GenreManager.getInstance(activity).getVersion());
            ListView list = genreList.getChildAt(0).findViewById(R.id.subcategoryList);
            // The genre shown is still the stored genre 1.
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            newer.stop();
        }
    }

    /**
     * Returns null when there is no dialog, it is hidden, or it has no message view, so a caller's
     * equals comparison is simply false.
     */
    private static String latestDialogMessage() {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        View message = dialog.findViewById(android.R.id.message);
        return message == null ? null : ((android.widget.TextView) message).getText().toString();
    }

    @Test
    public void theNewGenreNoticeShowsEachGenreOnARecycledRow() throws Exception {
        fixture = new GenreFixture(1, 2);
        ArrayList<GenreSummary> genres = new ArrayList<>(Arrays.asList(
                new GenreSummary(1, "genre1", "/1", "url1"), new GenreSummary(2, "genre2", "/2", "url2")));
        // new_genre carries the genres for the notice dialog.
        Intent intent = new Intent(fixture.context, GenreSelectionActivity.class).putExtra("new_genre", genres);
        Robolectric.buildActivity(GenreSelectionActivity.class, intent).setup();
        // The genre-load progress dialog holds a list of the same id, without an adapter.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getAdapter() != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        ListAdapter adapter = list.getAdapter();
        // Row 0's view, bound to genre1, is passed as convertView for position 1, so the adapter
        // must rebind it; stale text would read genre1.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals("genre2", ((TextView) row.findViewById(R.id.genre_name)).getText().toString());
    }

    @Test
    public void aRecycledRowOfTheRecommendedGenresTogglesItsOwnGenre() throws Exception {
        fixture = new GenreFixture(1, 2);
        // Names are left empty because only the selection is checked.
        ArrayList<GenreSummary> genres = new ArrayList<>(Arrays.asList(
                new GenreSummary(1, "", "", "url1"), new GenreSummary(2, "", "", "url2")));
        Intent intent = new Intent(fixture.context, GenreSelectionActivity.class).putExtra("recommended_genre", genres);
        GenreSelectionActivity activity = Robolectric.buildActivity(GenreSelectionActivity.class, intent).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getAdapter() != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.content);
        ListAdapter adapter = list.getAdapter();
        // The user unchecks genre 2 on the row the list passes back from genre 1, then adds the rest.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        row.findViewById(R.id.selected).performClick();
        // The positive button merges whichever recommended genres are still checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.mivitia_merge_success).equals(latestDialogMessage()));
        // Only genre 1 remains, showing the click on the reused row toggled genre 2 and not genre
        // 1, whose row it had been.
        assertEquals(Arrays.asList(1), GenreManager.getInstance(activity).getSelectedIds());
    }
}
