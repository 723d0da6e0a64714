/*
 * Lets the user pick MiviTia genres and then merges the matching dictionaries. onCreate and
 * onNewIntent call loadGenreData, which runs a GenreUpdateTask behind a progress dialog, refreshes
 * the stored genre list, seeds the on-screen selection from genreStore on the first load, and
 * rebuilds the category views. An intent may also carry recommended or new genres, which are then
 * shown in a dialog. The merge button or the recommended-genre dialog calls startMerge, which
 * saves the selection and either hands off to a merge service or runs a GenreMergeTask whose
 * result ends in showMergeResult. Both task callbacks dismiss whatever the progressDialog field
 * holds, so each task must be started only after showProgressDialog has stored its dialog.
 */
package com.taltero.mobile.core.mivitia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.mivitia.MiviTiaAdapter;
import app.mivitia.MiviTiaErrorMessages;
import app.net.ApiResult;
import quatetix.CloudDicPreferences;
import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

/**
 * Genre picker for MiviTia. The on-screen selection lives in selectedGenreIds and reaches
 * genreStore only when startMerge runs.
 */
public class GenreSelectionActivity extends ThemedActivity {

    /**
     * Genre IDs selected on screen. This is null until the first load finishes, after which it is
     * copied once from genreStore. The same list instance is handed to every list adapter.
     */
    private List selectedGenreIds;
    private AlertDialog progressDialog;
    /**
     * Genre records from genreStore after the latest load. When this is null, rebuildGenreList
     * hides the list and the merge button.
     */
    private ArrayList categories;
    GenreManager genreStore;
    LinearLayout genreList = null;
    /**
     * Refreshed from GenreManager.isInitialMerge on every rebuild. While it is true, startMerge
     * always runs the merge inside this activity and never asks for the service.
     */
    private boolean cloudDicEnabled = true;

    private static void dismissRecommendedDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void finishOnDismiss(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * Negative button of the progress dialog: stops DicMergeService, cancels the task passed in
     * and closes the dialog. The dialog is built non-cancelable, so back and outside taps do not
     * close it; this button does.
     */
    private void cancelMerge(PoolTask poolTask, DialogInterface dialogInterface, int which) {
        stopService(new Intent(this, DicMergeService.class));
        Toast.makeText(this, getString(R.string.mivitia_merge_canceld), Toast.LENGTH_SHORT).show();
        poolTask.cancel(true);
        dialogInterface.dismiss();
    }

    /**
     * Shows a one-button dialog with the MiviTia title; used here for load errors and
     * selection-write errors.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissMessageDialog(dialogInterface, which));
        builder.setTitle(R.string.mivitia_title);
        builder.setMessage(message);
        builder.create().show();
    }

    private static void dismissErrorDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissNewGenreDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissMessageDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissSuccessDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Builds the progress dialog for the given message and stores it in progressDialog before the
     * caller starts the task, because handleResult and showMergeResult dismiss that field when the
     * task completes.
     */
    private void showProgressDialog(PoolTask poolTask, int messageResId) {
        View view = View.inflate(this, R.layout.progress_dialog_view, null);
        ((TextView) view.findViewById(R.id.message_processing)).setText(messageResId);
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        builder.setView(view);
        progressDialog = builder.setCancelable(false).setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> cancelMerge(poolTask, dialogInterface, which)).create();
        progressDialog.show();
    }

    /**
     * Positive button of the recommended-genre dialog. It appends each checked ID that is not
     * already in selectedGenreIds, so duplicates are skipped, and then starts a merge right away.
     * With nothing checked it adds nothing and no merge runs.
     */
    private void addRecommendedGenres(GenreCheckAdapter genreCheckAdapter, DialogInterface dialogInterface, int which) {
        if (!genreCheckAdapter.getCheckedIds().isEmpty()) {
            for (Object id : genreCheckAdapter.getCheckedIds()) {
                if (!selectedGenreIds.contains(id)) {
                    selectedGenreIds.add(id);
                }
            }
            startMerge();
        }
    }

    /**
     * Writes selectedGenreIds to genreStore first; if that throws JSONException or IOException, no
     * merge starts and a file error is shown. During the initial merge, or when startMergeService
     * returns false, the merge runs here as a pooled GenreMergeTask and the activity stays open
     * for the result. Otherwise a toast is shown and the activity finishes.
     */
    private void startMerge() {
        try {
            genreStore.selectGenres(selectedGenreIds);
            if (cloudDicEnabled || !genreStore.startMergeService()) {
                // The task receives the IDs read back from genreStore after the write, not the
                // on-screen list itself.
                PoolTask poolTask = new GenreMergeTask(this, categories, genreStore.getSelectedIds(), false, false) {
                    @Override
                    protected void deliverResult(ApiResult apiResult) {
                        super.deliverResult(apiResult);
                        // The status is cast to Integer: 0 leads to the success dialog, and any
                        // other value leads to an error message.
                        showMergeResult((Integer) apiResult.status);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // Routes the finished result through deliverResult, which opens the result
                        // dialog.
                        deliverResult((ApiResult) result);
                    }
                };
                showProgressDialog(poolTask, R.string.mivitia_dialog_message_merging_new);
                poolTask.executeOnPool(new Void[0]);
                return;
            }
            Toast.makeText(this, getString(R.string.mivitia_merge_start), Toast.LENGTH_LONG).show();
            finish();
        } catch (JSONException | IOException e) {
            LogHelper.logInfoTagged(this, "error selected genre write");
            showMessage(getString(R.string.mivitia_merge_error_file));
        }
    }

    /**
     * Recreates one view per category under genre_list. Old views are removed first, so repeated
     * loads do not stack duplicate categories.
     */
    private void rebuildGenreList() {
        genreList = (LinearLayout) findViewById(R.id.genre_list);
        genreList.removeAllViews();
        if (categories == null) {
            genreList.setVisibility(View.INVISIBLE);
            findViewById(R.id.merge_button).setVisibility(View.INVISIBLE);
            return;
        }
        // Both calls run before any adapter is built, so the adapters below see the updated
        // selection and the updated genre states.
        selectCloudDicGenre();
        clearExpiredNewFlags();
        for (GenreRecord genreRecord : (ArrayList<GenreRecord>) categories) {
            View view;
            // A category with exactly one subcategory is shown as a flat list of that
            // subcategory's genres. Any other item count, including zero, takes the
            // expandable-list branch.
            if (genreRecord.items.size() == 1) {
                view = View.inflate(this, R.layout.mivitia_no_subcategory_view, null);
                List<Genre> genres = ((GenreSubCategory) genreRecord.items.get(0)).genres;
                ListView listView = (ListView) view.findViewById(R.id.subcategoryList);
                // The adapter gets the same selectedGenreIds instance that startMerge later saves.
                GenreListView.GenreListAdapter genreListAdapter = new GenreListView.GenreListAdapter(genres, selectedGenreIds);
                listView.setAdapter(genreListAdapter);
                ((TextView) view.findViewById(R.id.category_name)).setText(genreRecord.name);
            } else {
                view = View.inflate(this, R.layout.mivitia_subcategory_view, null);
                ExpandableListView expandableListView = (ExpandableListView) view.findViewById(R.id.subcategoryList);
                ExpandableGenreListView.GenreExpandableAdapter adapter = new ExpandableGenreListView.GenreExpandableAdapter(genreRecord.items, selectedGenreIds);
                expandableListView.setAdapter(adapter);
                // Expand every group that contains an already selected genre
                if (!(selectedGenreIds == null || selectedGenreIds.isEmpty())) {
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                            // getChildId returns a long; narrowing it to int makes contains
                            // compare an Integer, not a Long. The break stops scanning the
                            // children once the group has been expanded.
                            if (selectedGenreIds.contains((int) adapter.getChildId(i, j))) {
                                expandableListView.expandGroup(i);
                                break;
                            }
                        }
                    }
                }
                ((TextView) view.findViewById(R.id.category_name)).setText(genreRecord.name);
            }
            genreList.addView(view);
        }
    }

    /**
     * The intent supplies recommended or new genres to show after the load, and null skips that
     * step. notifyResult adds a toast about the update outcome; only the menu refresh passes true.
     */
    private void loadGenreData(final Intent intent, final boolean notifyResult) {
        PoolTask genreUpdateTask = new GenreUpdateTask(this, genreStore.getVersion(), genreStore.getGenres(), genreStore.getSelectedIds(), true) {
            protected void handleResult(ApiResult apiResult) {
                super.onPostExecute(apiResult);
                progressDialog.dismiss();
                // Statuses 1 and 2 replace the stored genre list with the fetched one. Any other
                // status keeps what genreStore already holds, so cached genres can still be shown.
                if (((Integer) apiResult.status).intValue() == 2 || ((Integer) apiResult.status).intValue() == 1) {
                    genreStore.setGenres(((GenreManager.GenreListResult) apiResult.value).genres);
                }
                categories = genreStore.getGenres();
                // Only the first load seeds the selection from genreStore. Later reloads, from the
                // menu or a new intent, keep what is already picked on screen.
                if (selectedGenreIds == null) {
                    selectedGenreIds = new ArrayList(genreStore.getSelectedIds());
                }
                // With no genres at all, an error text for the status is shown and the list
                // rebuild, notices and toast are all skipped.
                if (categories == null || categories.isEmpty()) {
                    showMessage(MiviTiaErrorMessages.getUpdateErrorMessage(GenreSelectionActivity.this, (Integer) apiResult.status));
                    return;
                }
                rebuildGenreList();
                if (intent != null) {
                    showGenreNotices(intent);
                }
                if (!notifyResult) {
                    return;
                }
                if (((Integer) apiResult.status).intValue() == 2) {
                    Toast.makeText(GenreSelectionActivity.this, R.string.mivitia_message_already_updated, Toast.LENGTH_SHORT).show();
                } else if (((Integer) apiResult.status).intValue() == 1) {
                    Toast.makeText(GenreSelectionActivity.this, R.string.mivitia_message_update, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                handleResult(result);
            }
        };
        // The dialog is shown before execution so that progressDialog holds this task's dialog
        // when handleResult dismisses it. Its cancel button passes this task to cancelMerge.
        showProgressDialog(genreUpdateTask, R.string.mivitia_load_genre_data);
        genreUpdateTask.executeOnPool(new Void[0]);
    }

    /**
     * Recommended genres take priority: when that extra is present, the method returns after its
     * dialog and the new-genre extra is not shown.
     */
    private void showGenreNotices(Intent intent) {
        ArrayList recommendedGenres = (ArrayList) intent.getSerializableExtra("recommended_genre");
        if (recommendedGenres != null) {
            Iterator it = recommendedGenres.iterator();
            // Entries whose ID genreStore no longer knows are dropped through the iterator, which
            // avoids a ConcurrentModificationException. The remaining entries take their name and
            // path from the stored genre.
            while (it.hasNext()) {
                GenreSummary genreSummary = (GenreSummary) it.next();
                Genre genre = genreStore.findGenre(genreSummary.id);
                if (genre == null) {
                    it.remove();
                    continue;
                }
                genreSummary.name = genre.name;
                genreSummary.path = genre.path;
            }
            View view = View.inflate(this, R.layout.mivitia_genre_info, null);
            ((TextView) view.findViewById(R.id.message_top)).setText(getString(R.string.mivitia_recommended_genre_dialog_message_top));
            ListView listView = (ListView) view.findViewById(R.id.content);
            GenreCheckAdapter genreCheckAdapter = new GenreCheckAdapter(recommendedGenres);
            listView.setAdapter(genreCheckAdapter);
            AlertDialogBuilder.newBuilder(this).setTitle(R.string.mivitia_title).setView(view).setPositiveButton(R.string.mivitia_recommended_dialog_positive, (dialogInterface, which) -> addRecommendedGenres(genreCheckAdapter, dialogInterface, which)).setNegativeButton(R.string.mivitia_recommended_dialog_negative, (dialogInterface, which) -> dismissRecommendedDialog(dialogInterface, which)).create().show();
            return;
        }
        ArrayList newGenres = (ArrayList) intent.getSerializableExtra("new_genre");
        if (newGenres != null) {
            View view = View.inflate(this, R.layout.mivitia_genre_info, null);
            ((TextView) view.findViewById(R.id.message_top)).setText(getText(R.string.mivitia_new_genre_dialog_message_top));
            ((ListView) view.findViewById(R.id.content)).setAdapter(new MiviTiaAdapter(newGenres, 2));
            AlertDialogBuilder.newBuilder(this).setTitle(R.string.mivitia_title).setView(view).setNegativeButton(R.string.close, (dialogInterface, which) -> dismissNewGenreDialog(dialogInterface, which)).create().show();
        }
    }

    /**
     * Only success (code 0) adds a dismiss listener that finishes the activity. On error, the
     * screen stays open with the current selection.
     */
    private void showMergeResult(int code) {
        progressDialog.dismiss();
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this).setTitle(R.string.mivitia_title);
        String message;
        if (code != 0) {
            message = MiviTiaErrorMessages.getMergeErrorMessage(this, code);
            builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissErrorDialog(dialogInterface, which));
        } else {
            message = getString(R.string.mivitia_merge_success);
            builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissSuccessDialog(dialogInterface, which)).setOnDismissListener(dialogInterface -> finishOnDismiss(dialogInterface));
        }
        builder.setMessage(message).create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * An empty selection only shows a toast. If the selection matches the stored IDs, ignoring
     * order, and GenreManager.isGenreDicLatest returns true, the activity just finishes. Every
     * other case starts a merge.
     */
    private void onMergeClicked(View view) {
        if (selectedGenreIds == null || selectedGenreIds.isEmpty()) {
            Toast.makeText(this, getString(R.string.mivitia_no_genre_selected), Toast.LENGTH_SHORT).show();
        } else if (!hasSelectionChanged() && GenreManager.isGenreDicLatest(this)) {
            finish();
        } else {
            startMerge();
        }
    }

    @Override 
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.mivitia_genre_selection);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        findViewById(R.id.merge_button).setOnClickListener(view -> onMergeClicked(view));
        // Must be set before loadGenreData, which reads the store's version, genres and selected
        // IDs.
        genreStore = GenreManager.getInstance(this);
        loadGenreData(getIntent(), false);
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ID 1 is the refresh entry that onOptionsItemSelected matches.
        menu.add(0, 1, 1, getString(R.string.mivitia_menu_update));
        return super.onCreateOptionsMenu(menu);
    }

    @Override 
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override 
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the data and may show the new intent's notices. The on-screen selection survives
        // because selectedGenreIds is already non-null.
        loadGenreData(intent, false);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == 1) {
            // A menu refresh passes no intent, so no notices appear, and it asks for the result
            // toast.
            loadGenreData(null, true);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override 
    protected void onResume() {
        super.onResume();
    }

    /**
     * A stored start time tracks how long New marks have been shown; categories must be non-null.
     * If the time is 0 when the first New genre is found, the current time is saved and the method
     * returns without clearing anything. Otherwise, once the window has passed, every New genre
     * becomes None and the start time is reset to 0, so the next New genre starts a fresh window.
     * Example: start at day 0, checked at day 31, all marks cleared.
     */
    public void clearExpiredNewFlags() {
        long newStateStartTime = GenreManager.getNewStateStartTime(this);
        long currentTimeMillis = System.currentTimeMillis();
        boolean changed = false;
        for (GenreRecord genreRecord : (ArrayList<GenreRecord>) categories) {
            for (GenreSubCategory genreSubCategory : (List<GenreSubCategory>) genreRecord.items) {
                for (Genre genre : (List<Genre>) genreSubCategory.genres) {
                    if (genre.state == GenreState.New) {
                        if (newStateStartTime == 0) {
                            GenreManager.setNewStateStartTime(this, System.currentTimeMillis());
                            return;
                        } else if (currentTimeMillis - newStateStartTime > 2592000000L) {
                            // "New" marks expire after 30 days
                            genre.state = GenreState.None;
                            changed = true;
                        }
                    }
                }
            }
        }
        if (changed) {
            GenreManager.setNewStateStartTime(this, 0);
        }
    }

    /**
     * Always refreshes cloudDicEnabled. Only during the initial merge with an empty selection, and
     * with cloud dictionary preferences enabled, the stored state string is parsed as an index
     * into setting_clouddic_state, and the genre with that name, if one exists, is preselected.
     * selectedGenreIds must be non-null; loadGenreData ensures this before rebuildGenreList calls
     * this method.
     */
    public void selectCloudDicGenre() {
        cloudDicEnabled = GenreManager.isInitialMerge(this);
        if (cloudDicEnabled && selectedGenreIds.isEmpty()) {
            CloudDicPreferences preferences = CloudDicPreferences.create(this);
            if (preferences.isEnabled()) {
                int stateIndex = Integer.parseInt(preferences.getState());
                String stateName = getResources().getStringArray(R.array.setting_clouddic_state)[stateIndex];
                Genre genre = genreStore.findGenreByName(stateName);
                if (genre != null && !selectedGenreIds.contains(genre.id)) {
                    selectedGenreIds.add(Integer.valueOf(genre.id));
                }
            }
        }
    }

    /**
     * Compares sorted copies, so order does not matter but duplicates do. Stored [3, 1] and
     * on-screen [1, 3] sort to equal lists and return false, while [1, 3] against [1, 3, 3]
     * returns true.
     */
    public boolean hasSelectionChanged() {
        List<Integer> list = (List) genreStore.getSelectedIds().stream().sorted().collect(Collectors.toList());
        List<Integer> list2 = (List) selectedGenreIds.stream().sorted().collect(Collectors.toList());
        return !list.equals(list2);
    }
}
