/*
 * Drives the file chooser activity in Robolectric. The folder arrives as the intent's file URI and
 * the name patterns as the "filter" string-array extra. Each test creates its files under the
 * application's cache directory before building the activity. It then checks one of these: the row
 * count of the FileList view, the dialogs that the toolbar menu and a long press open, the listing
 * after a permission grant that follows a recreation, or the result intent of save mode. The
 * listing tests either grant the storage permission before setup or deliver the grant after the
 * recreation.
 */
package com.taltero.mobile.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The in-app file chooser in save mode offers the given name and returns the typed one in its folder. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    @Test
    public void theOptionsMenuChangesTheFileTypeAndALongPressOffersRenameAndDelete() throws Exception {
        // Granted before the activity is built, so the folder can be listed at startup without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chooser");
        dir.mkdirs();
        // The two files differ only in extension: with the first filter entry in force only
        // words.txt shows, which the count of 1 below checks.
        new File(dir, "words.txt").createNewFile();
        new File(dir, "words.csv").createNewFile();
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, new Intent(RuntimeEnvironment.getApplication(), FileChooser.class)
                .putExtra("filter", new String[] {"(*.txt)", "(*.*)"}).setData(Uri.fromFile(dir))).setup().visible().get();
        // Runs the main looper's pending tasks so the list is complete before its rows are
        // counted.
        ShadowLooper.idleMainLooper();
        ListView list = chooser.findViewById(R.id.FileList);
        assertEquals(1, list.getCount());

        Menu menu = ((Toolbar) chooser.findViewById(R.id.tool_bar)).getMenu();
        // The toolbar menu item with id 4 opens a list dialog; picking its row 1 widens the
        // listing to both files.
        assertTrue(menu.performIdentifierAction(4, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getCount());

        // Long-presses the first row. The context menu shows as a framework AlertDialog, unlike
        // the appcompat one above, hence the other cast. Its rows are MenuItem objects whose
        // titles are compared.
        list.showContextMenuForChild(list.getChildAt(0));
        ShadowLooper.idleMainLooper();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(chooser.getString(R.string.rename), ((MenuItem) items.getItemAtPosition(0)).getTitle().toString());
        assertEquals(chooser.getString(R.string.delete), ((MenuItem) items.getItemAtPosition(1)).getTitle().toString());
    }

    @Test
    public void permissionGrantedAfterARecreationDuringItsPromptOpensTheFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "granted");
        dir.mkdirs();
        new File(dir, "words.txt").createNewFile();
        ActivityController<FileChooser> controller = Robolectric.buildActivity(FileChooser.class, new Intent(RuntimeEnvironment.getApplication(), FileChooser.class)
                .putExtra("filter", new String[] {"(*.txt)"}).setData(Uri.fromFile(dir))).setup();
        // Recreates the activity after setup, with the permission still not granted;
        // controller.get() returns the new instance from here on.
        controller.recreate();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant reaches the recreated instance with request code 1. The latest dialog's
        // positive button is then clicked before the folder shows its one file.
        controller.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ListView) controller.get().findViewById(R.id.FileList)).getCount());
    }

    @Test
    public void saveModeReturnsTheTypedNameInItsFolder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooser.class)
                .putExtra("action", false)
                .putExtra("filter", new String[] {"(*.atpcf)"})
                .putExtra("file_name", "atok_settings.atpcf")
                .setData(Uri.fromFile(dir));
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
        EditText name = chooser.findViewById(R.id.FileName);
        assertEquals("atok_settings.atpcf", name.getText().toString());
        name.setText("mine.atpcf");

        // The positive button joins the typed name to the folder from the intent data and finishes
        // with RESULT_OK and that file URI.
        chooser.findViewById(R.id.PositiveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(Uri.fromFile(new File(dir, "mine.atpcf")), shadowOf(chooser).getResultIntent().getData());
    }
}
