/*
 * Settings screen for the MiviTia feature. An enable switch stored in MiviTiaSettings swaps the
 * content between a settings fragment and a description fragment, and intent extras can open genre
 * selection, show updated genres or start a merge. A merge first runs a GenreUpdateTask to refresh
 * the genre list, then either hands off to the merge service or runs a GenreMergeTask in place.
 * The dialog field holds the current progress dialog, and each task's result handling dismisses it
 * before showing genre info, an error or a toast.
 */
package com.taltero.mobile.core.mivitia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.mivitia.MiviTiaAdapter;
import app.mivitia.MiviTiaDescriptionFragment;
import app.mivitia.MiviTiaErrorMessages;
import app.mivitia.MiviTiaSettings;
import app.net.ApiResult;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;

import java.util.ArrayList;

public class MiviTiaSettingsActivity extends EdgeToEdgeActivity implements CompoundButton.OnCheckedChangeListener {
    private CompoundButton enableSwitch;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MiviTiaSettings setting = MiviTiaSettings.getInstance(this);
        if (isChecked) {
            GenreManager manager = GenreManager.getInstance(this);
            if (!setting.isAutoUpdate()
                    && !manager.getSelectedIds().isEmpty()) { // ジャンルが選択されていれば警告。
                AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
                builder.setTitle(R.string.mivitia_title);
                builder.setMessage(R.string.mivitia_message_enabled);
                builder.setPositiveButton(R.string.ok, MiviTiaSettingsActivity::dismissEnabledWarning);
                builder.create().show();
            }
            setting.deactivate(); // !isChecked では deactivate()しない。
        } else {
            setting.activate(false); //　（isChecked == true では活性化しない。）
        }
        updateContentFragment(isChecked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Genre selection opens on top of this screen, which is still built below it.
        if (intent.getBooleanExtra("start_genre_selection", false)) {
            startActivity(new Intent(this, GenreSelectionActivity.class));
        }
        setContentView(R.layout.mivitia_settings);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        enableSwitch = findViewById(R.id.enableSwitch);
        if (enableSwitch != null) {
            MiviTiaSettings setting = MiviTiaSettings.getInstance(this);
            // The checked state is set before the listener is attached, so restoring the saved
            // value does not fire onCheckedChanged, which would change the settings and could show
            // the warning dialog.
            enableSwitch.setChecked(setting.isEnabled());
            enableSwitch.setOnCheckedChangeListener(this);
            enableSwitch.setVisibility(View.VISIBLE);
            updateContentFragment(setting.isEnabled());
        }
        handleIntentExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentExtras(intent);
    }

    /**
     * The update_genre list takes precedence, and start_merge is honoured only when no such list
     * is present. Both onCreate and onNewIntent route here, so a reused activity also reacts to
     * new extras.
     */
    private void handleIntentExtras(Intent intent) {
        ArrayList genres = (ArrayList) intent.getSerializableExtra("update_genre");
        if (genres != null) {
            showGenreInfo(genres);
        }else if (intent.getBooleanExtra("start_merge", false)){
            startMerge();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    private void updateContentFragment(boolean enabled) {
        if (enabled) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MiviTiaSettingsFragment()).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MiviTiaDescriptionFragment()).commit();
        }
    }
    private static void dismissErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        builder.setTitle(R.string.mivitia_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, MiviTiaSettingsActivity::dismissErrorDialog);
        builder.create().show();
    }
    private static void dismissEnabledWarning(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Stops the merge service, cancels the running task with interruption and closes the dialog.
     */
    private void cancelMerge(PoolTask task, DialogInterface dialog, int which) {
        Intent intent = new Intent(this, DicMergeService.class);
        stopService(intent);
        Toast.makeText(this, getString(R.string.mivitia_merge_canceld), Toast.LENGTH_SHORT).show();
        task.cancel(true);
        dialog.dismiss();
    }

    /**
     * Replaces any progress dialog held in the dialog field with a non-cancelable one whose Cancel
     * button cancels the given task; startMerge calls it once for the update task and again for
     * the merge task.
     */
    private void showProgressDialog(PoolTask task) {
        if (dialog != null) {
            dialog.dismiss();
        }
        View view = View.inflate(this, R.layout.progress_dialog_view, null);
        TextView textView = view.findViewById(R.id.message_processing);
        textView.setText(R.string.mivitia_dialog_message_merging);
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        builder.setView(view);
        // The lambda's dialog parameter is the dialog that was clicked, and it shadows the field.
        dialog = builder.setCancelable(false).setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> cancelMerge(task,dialog,which)).create();
        dialog.show();
    }

    private static void dismissGenreDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    /**
     * Lists the given genres through MiviTiaAdapter in a dialog that has only a Close button.
     */
    public void showGenreInfo(ArrayList genres) {
        View view = View.inflate(this, R.layout.mivitia_genre_info, null);
        TextView textView = view.findViewById(R.id.message_top);
        textView.setText(getText(R.string.mivitia_update_genre_dialog_message_top));
        ListView listview = view.findViewById(R.id.content);
        listview.setAdapter(new MiviTiaAdapter(genres, 1));
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        builder.setTitle(R.string.mivitia_title).setView(view);
        builder.setNegativeButton(R.string.close, MiviTiaSettingsActivity::dismissGenreDialog);
        builder.create().show();
    }
    /**
     * Current progress dialog; showProgressDialog sets it and the task callbacks dismiss it, which
     * relies on it being non-null.
     */
    AlertDialog dialog;

    /**
     * Chooses one outcome: non-empty genres show the genre list and take precedence over the
     * error; otherwise a nonzero error shows its message and zero shows a success toast.
     */
    private void onMergeFinished(int error, ArrayList genres) {
        dialog.dismiss();
        if (genres != null && !genres.isEmpty()) {
            showGenreInfo(genres);
        }else if (error != 0) {
            showErrorDialog(MiviTiaErrorMessages.getMergeErrorMessage(this, error));
        }else {
            Toast.makeText(this, getString(R.string.mivitia_merge_success),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing while the switch is off. The update task refreshes the genre list first;
     * statuses 1 and 2 count as success, and any other status shows an update error.
     */
    void startMerge() {
        if(!enableSwitch.isChecked()){ return; }
        GenreManager manager = GenreManager.getInstance(this);
        GenreUpdateTask task = new GenreUpdateTask(this, manager.getVersion(), manager.getGenres(), manager.getSelectedIds(), true) {
            protected void handleUpdateResult(ApiResult result) {
                super.onPostExecute(result);
                if ((Integer) result.status == 2
                    || (Integer) result.status == 1) {

                    manager.setGenres(((GenreManager.GenreListResult) result.value).genres);
                    // With no genre selected, or with the dictionary already latest, the run ends
                    // with a toast.
                    if (manager.getSelectedIds().isEmpty()) {
                        Toast.makeText(MiviTiaSettingsActivity.this,
                                getString(R.string.mivitia_merge_no_genre), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        return;
                    }
                    if (GenreManager.isGenreDicLatest(MiviTiaSettingsActivity.this)) {
                        Toast.makeText(MiviTiaSettingsActivity.this,
                                getString(R.string.mivitia_merge_already_updated), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        return;
                    } else if (GenreManager.isInitialMerge(MiviTiaSettingsActivity.this)) {
                        // the initial merge is run here, not by the merge service
                    }else if (manager.startMergeService()) {
                        dialog.dismiss();
                        Toast.makeText(MiviTiaSettingsActivity.this,
                                getString(R.string.mivitia_merge_start), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The in-place merge runs as a fresh run without notifications. On status 0 it
                    // marks the returned genres as updated before reporting them; otherwise it
                    // reports only the status.
                    GenreMergeTask task = new GenreMergeTask(MiviTiaSettingsActivity.this,
                            ((GenreManager.GenreListResult) result.value).genres,
                            manager.getSelectedIds(), false, false) {

                        @Override
                        protected void deliverResult(ApiResult result) {
                            super.deliverResult(result);
                            if ((Integer) result.status == 0) {
                                manager.markUpdatedGenres(((GenreMergeTask.MergeResult) result.value).genres);
                                handleMergeResult(MiviTiaSettingsActivity.this,(Integer) result.status,
                                        ((GenreMergeTask.MergeResult) result.value).genres);
                            }else {
                                handleMergeResult(MiviTiaSettingsActivity.this, (Integer)result.status, null);
                            }
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            deliverResult((ApiResult) result);
                        }
                    };
                    // The merge task's progress dialog replaces the update task's, so Cancel now
                    // stops the merge.
                    task.executeOnPool(new Void[0]);
                    showMergeTask(MiviTiaSettingsActivity.this, task);
                }else {
                    String error = MiviTiaErrorMessages.getUpdateErrorMessage(MiviTiaSettingsActivity.this, (Integer) result.status);
                    showErrorMessage(MiviTiaSettingsActivity.this, error);
                    dialog.dismiss();
                }
            }
            @Override
            protected void onPostExecute(ApiResult result) {
                handleUpdateResult((ApiResult) result);
            }
        };
        task.executeOnPool(new Void[0]);
        showProgressDialog(task);
    }

    /**
     * Static forwards that let the anonymous task classes reach this activity's private dialog
     * methods.
     */
    static void showErrorMessage(MiviTiaSettingsActivity activity, String message) {
        activity.showErrorDialog(message);
    }
    static void showMergeTask(MiviTiaSettingsActivity activity, PoolTask task) {
        activity.showProgressDialog(task);
    }
    static void handleMergeResult(MiviTiaSettingsActivity activity, int error, ArrayList genres) {
        activity.onMergeFinished(error, genres);
    }

}
