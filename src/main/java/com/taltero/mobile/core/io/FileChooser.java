/*
 * Runs an activity for browsing device storage that either picks an existing file to open or takes
 * a file name to save, and returns the chosen path as a file Uri through setResult. The static
 * starters either launch this activity with "action", "filter", "title", "file_name" extras and a
 * start-directory data Uri, or hand off to the system document picker. onCreate reads those extras
 * and any saved Bundle, and may ask for storage write permission before initViews builds the UI.
 * After that, navigateTo keeps the history stack, the breadcrumb spinner and the file list on the
 * same directory. Menu items open managed dialogs by numeric id, and selectedFile carries the
 * context-menu target into the delete and rename dialogs.
 */
package com.taltero.mobile.core.io;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;
import fileutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is its own listener for the OK button, list item clicks, breadcrumb selection and
 * file-name edits.
 */
public class FileChooser extends ThemedActivity implements View.OnClickListener,
                                                           AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
                                                           AdapterView.OnItemLongClickListener, TextWatcher {

    /**
     * The only request code onRequestPermissionsResult handles; it must match the code passed in
     * requestPermission.
     */
    private static final int PERMISSION_REQUEST_CODE_SAVE = 1;

    private File currentDir;
    private Spinner locationSpinner;
    private EditText fileNameField;
    private ListView fileList;
    private Button positiveButton;
    /**
     * Stack of previously shown directories, with the newest at the end; navigateTo pushes onto it
     * and goBack pops from it.
     */
    private ArrayList history = new ArrayList();
    /**
     * One icon cache shared by both adapters and FileItem.loadIcon, so each icon key is loaded
     * once for the activity's lifetime.
     */
    private HashMap iconCache = new HashMap();
    /**
     * Display strings from the "filter" extra: each is turned into an extension filter by
     * FileUtils.getExtensionFilter and listed in dialog 3.
     */
    private String[] filterArray;
    private String currentFilter;
    private String initialFileName;
    /**
     * The file the last context menu was opened on; the delete and rename dialogs read it, and it
     * is saved under "selected".
     */
    private File selectedFile;
    /**
     * True when opening a file: the name field can then only be filled by tapping a file, and it
     * is cleared on every directory change.
     */
    private boolean openMode;
    /**
     * The saved values below are held from onCreate until initViews, which may run only after the
     * permission prompt.
     */
    private boolean hasSavedState;
    private String savedCurrentDir;
    private String savedFileName;
    private String savedSelected;

    /**
     * Start-directory Uri from the launching intent, turned into a File in initViews when no saved
     * directory applies.
     */
    private Uri intentData;

    /**
     * Opens the chooser in save mode with the name field prefilled; throws IOException when
     * external storage is not mounted.
     */
    public static void startSaveChooser(Activity parent, String initialFileName, int filtersId, int requestCode)
        throws IOException {
        startChooser(parent, initialFileName, filtersId, false, requestCode);
    }

    /**
     * Open mode has no initial name, so startChooser stores null under "file_name".
     */
    public static void startOpenChooser(Activity parent, int filtersId, int requestCode)
        throws IOException {
        startChooser(parent, null, filtersId, true, requestCode);
    }

    /**
     * Uses the system create-document UI instead of this activity; the result reaches the parent's
     * onActivityResult under requestCode.
     */
    public static void startCreateDocument(Activity parent, String mimeType, String initialFileName, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TITLE, initialFileName);
        intent.setType(mimeType);

        parent.startActivityForResult(intent, requestCode);
    }

    public static void startOpenDocument(Activity parent, String mimeType, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);

        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // A missing "action" extra means open mode.
        openMode = intent.getBooleanExtra("action", true);
        // startChooser always supplies "title"; the mode-based default applies only to intents
        // built elsewhere.
        setTitle(intent.getIntExtra("title", openMode ? R.string.open_file : R.string.save_as));
        filterArray = intent.getStringArrayExtra("filter");

        // A filter chosen before recreation wins over the first entry of the filter array; with no
        // array, or an empty one, currentFilter stays null.
        if (savedInstanceState != null) {
            currentFilter = savedInstanceState.getString("filter");
        }

        if (currentFilter == null) {
            if (filterArray != null && (filterArray.length > 0)) {
                currentFilter = filterArray[0];
            }
        }

        // Only copies values into fields; the views that use them do not exist until initViews.
        restoreState(savedInstanceState, intent);

        setContentView(R.layout.file_chooser);

        // Initialize custom toolbar.

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.tool_bar);
        // Makes the toolbar the action bar, so the items from onCreateOptionsMenu appear on it.
        this.setSupportActionBar(toolbar);

        // Start file chooser.

        if (SystemUtils.hasDefaultImeSupport() &&
            PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // initViews is held back here: it runs from the grant dialog in
            // onRequestPermissionsResult, and a denial ends the activity instead.
            requestStoragePermission();

        } else {

            initViews();
        }
    }

    /**
     * Reads the intent and the keys written by onSaveInstanceState into fields for initViews.
     */
    private void restoreState(Bundle savedInstanceState, Intent intent) {
        initialFileName = intent.getStringExtra("file_name");
        hasSavedState = (savedInstanceState != null);
        if (hasSavedState) {
            savedCurrentDir = savedInstanceState.getString("current_dir");
            savedFileName = savedInstanceState.getString("file_name");
            savedSelected = savedInstanceState.getString("selected");
        }

        intentData = intent.getData();
    }

    /**
     * Fails early when external storage is unmounted, because the start directory below lies on
     * it.
     */
    private static void startChooser(Activity parent, String initialFileName, int filtersId,
                                     boolean openMode, int requestCode)
        throws IOException {
        if (!SystemUtils.isExternalStorageMounted()) {
            throw new IOException("cannot use external storage");
        }
        Intent intent = new Intent(parent, FileChooser.class);

        intent.putExtra("action", openMode);
        intent.putExtra("filter", parent.getResources().getStringArray(filtersId));
        // In save mode the title is the user_dic_select_export string, not save_as.
        intent.putExtra("title", openMode ? R.string.open_file : R.string.user_dic_select_export);
        // Only save mode passes an initial name.
        intent.putExtra("file_name", openMode ? null : initialFileName);

        // Use Atok folder as root.
        // In case above does not exist, use external storage root folder.

        String atokPath = Environment.getExternalStorageDirectory().getPath() + "/ATOK/";

        // Falls back to the external storage root when the fixed subfolder does not exist.
        if (!new File(atokPath).exists()) {
            atokPath = Environment.getExternalStorageDirectory().getPath() + "/";
        }

        // The start directory travels as the intent's data Uri and is read back by restoreState.
        intent.setData(Uri.fromFile(new File(atokPath)));
        parent.startActivityForResult(intent, requestCode);

    }

    /**
     * Called for breadcrumb selections; each entry view is a FileItem. navigateTo's final
     * setSelection can fire this again for the directory already shown, and navigateTo then skips
     * the history push because the item equals currentDir.
     */
    public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        if (view == null) {
            return;
        }
        File dir = ((FileItem)view).getFile();
        if (dir.isDirectory()) {
            navigateTo(dir, true);
        }
    }

    public void onNothingSelected(AdapterView adapterView) {
    }

    /**
     * Bound to the back key. With history [A, B] and C shown, back shows B, then A, and a third
     * back cancels with RESULT_CANCELED. Popped entries are not pushed again.
     */
    private void goBack() {
        if (history.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int num = history.size() - 1;
        File item = (File) history.get(num);
        history.remove(num);
        navigateTo(item, false);
    }

    private void reloadDirectory() {
        navigateTo(currentDir, false);
    }

    /**
     * Every directory change goes through here. A null or non-directory target is replaced by the
     * system root directory.
     */
    private void navigateTo(File item, boolean addToHistory) {
        if (item == null || !item.isDirectory()) {
            LogHelper.logWarningTagged(this, "bad location! : " + item);
            item = Environment.getRootDirectory();
        }
        // Pushes the directory being left only when asked and when it differs, so reloads and
        // re-selection of the same breadcrumb add nothing.
        if (addToHistory && !item.equals(currentDir)) {
            history.add(currentDir);
        }
        currentDir = item;

        // In open mode, a name picked in the old directory would point to the wrong file, so it is
        // cleared and OK is disabled; save mode keeps the typed name.
        if (openMode) {
            fileNameField.setText("");
            positiveButton.setEnabled(false);
        }
        ((FileBreadcrumbAdapter) locationSpinner.getAdapter()).setLeafDirectory(currentDir);
        ((FileListAdapter) fileList.getAdapter()).setDirectory(currentDir);
        // Selects the last breadcrumb entry after the spinner's adapter gets the new leaf.
        locationSpinner.setSelection(locationSpinner.getCount() - 1);
    }

    /**
     * Managed dialogs, keyed by the ids passed to showDialog: 0 new folder, 1 delete, 2 rename, 3
     * file type. The activity creates each one once and reuses it, which is why onPrepareDialog
     * refreshes their contents.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 0:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dlg_new_folder, null);
            // Both buttons share one listener, which acts only on BUTTON_POSITIVE and dismisses in
            // every case.
            DialogInterface.OnClickListener listener = newFolderListener;
            return AlertDialogBuilder.newBuilder(this)
                .setTitle(R.string.new_folder)
                .setView(view)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener).create();
        }
        case 1:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.text, null);
            DialogInterface.OnClickListener listener = deleteListener;
            return AlertDialogBuilder.newBuilder(this)
                .setTitle(getString(R.string.confirm_delete_title))
                .setView(view)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener).create();
        }
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dlg_rename, null);
            DialogInterface.OnClickListener listener = renameListener;
            return AlertDialogBuilder.newBuilder(this)
                .setTitle(getString(R.string.rename))
                .setView(view)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener).create();
        }
        case 3:
        {
            // The tapped row index goes to filterListener as which, an index into filterArray.
            return AlertDialogBuilder.newBuilder(this)
                .setTitle(R.string.file_type)
                .setItems(filterArray, filterListener).create();
        }
        }
        // Unknown ids produce no dialog.
        return null;
    }

    /**
     * Runs before every showing of a reused dialog, so text from the previous use is replaced
     * here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 0:
        {
            EditText field = (EditText) dialog.findViewById(R.id.FolderName);
            field.setText("");
            break;
        }
        case 1:
        {
            // For a folder named docs this gives the folder string, then "docs" in quotes, then
            // the confirm_delete_post text.
            String name = "\"" + selectedFile.getName() + "\" " + getString(R.string.confirm_delete_post);
            String message = selectedFile.isDirectory()
                    ? getString(R.string.folder) + " " + name : name;
            TextView text = (TextView) dialog.findViewById(R.id.Text);
            text.setText(message);
            break;
        }
        case 2:
        {
            EditText field = (EditText) dialog.findViewById(R.id.FileName);
            // Prefills the current name; renameListener reads the edited value from this same
            // field.
            field.setText(selectedFile.getName());
            int titleId = selectedFile.isDirectory() ? R.string.folder_name : R.string.file_name;
            TextView title = (TextView) dialog.findViewById(R.id.Title);
            title.setText(titleId);
            break;
        }
        }
    }

    /**
     * Runs once storage access is settled. It wires views and adapters, restores saved values,
     * picks a start directory, and then calls reloadDirectory, which must come last because
     * navigateTo needs both adapters.
     */
    private void initViews() {
        locationSpinner = (Spinner) findViewById(R.id.Location);
        fileNameField = (EditText) findViewById(R.id.FileName);
        fileList = (ListView) findViewById(R.id.FileList);
        positiveButton = (Button) findViewById(R.id.PositiveButton);

        locationSpinner.setAdapter(new FileBreadcrumbAdapter(this, iconCache));
        locationSpinner.setOnItemSelectedListener(this);

        fileNameField.addTextChangedListener(this);
        // getInputExtras(true) creates the editor's extras Bundle if needed; the flag is handed to
        // the input method.
        Bundle b = fileNameField.getInputExtras(true);
        b.putBoolean("notAllowEmoji", true);

        fileList.setOnItemClickListener(this);
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(fileList);
        FileListAdapter adapter = new FileListAdapter(this, iconCache);
        // Applies the filter chosen in onCreate, which may be the one restored from the saved
        // Bundle.
        adapter.setExtensionFilter(FileUtils.getExtensionFilter(currentFilter));
        fileList.setAdapter(adapter);

        // OK stays disabled until the name field holds text; afterTextChanged and onItemClick
        // update it.
        positiveButton.setEnabled(false);
        positiveButton.setOnClickListener(this);

        if (openMode) {
            fileNameField.setEnabled(false);
            fileNameField.setFocusable(false);
        }

        // A saved name, applied below, overrides this initial name.
        if (initialFileName != null) {
            fileNameField.setText(initialFileName);
        }

        // No directory is saved when the activity was recreated during the permission prompt.
        if (hasSavedState && savedCurrentDir != null) {
            // A saved directory that is gone is dropped along with the saved name; in open mode, a
            // name whose file has disappeared is also dropped.
            currentDir = new File(savedCurrentDir);
            String fileName = savedFileName;
            if (!currentDir.exists()) {
                currentDir = null;
                fileName = null;
            }
            if (fileName != null && openMode) {
                if (!new File(currentDir, fileName).exists()) {
                    fileName = null;
                }
            }
            if (fileName != null) {
                fileNameField.setText(fileName);
            }
            if (savedSelected != null) {
                // Only the path is restored; delete and rename check exists() before acting.
                selectedFile = new File(savedSelected);
            }
        }

        // Fallback order: the intent's start directory; otherwise the external storage root when
        // mounted, else the resolved app files directory; and finally the system root.
        if (currentDir == null) {
            File dir = FileUtils.getFileFromUri(intentData);
            dir = FileUtils.resolveDirectory(dir);

            if (dir == null) {
                dir = SystemUtils.isExternalStorageMounted()
                        ? Environment.getExternalStorageDirectory()
                        : FileUtils.resolveDirectory(getFilesDir());
            } else {
                currentDir = dir;
            }
            if (dir == null) {
                dir = Environment.getRootDirectory();
            }
            currentDir = dir;
        }
        // Fills the list without touching history.
        reloadDirectory();
    }

    /**
     * Reports every long click as unconsumed.
     */
    public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        return false;
    }

    /**
     * Tapping a directory enters it and records history; tapping a file copies its name into the
     * field, which in open mode is the only way to choose.
     */
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        File file = ((FileItem) view).getFile();
        if (file.isDirectory()) {
            navigateTo(file, true);
        } else {
            boolean state = file.getName().length() > 0;
            fileNameField.setText(file.getName());
            if (positiveButton.isEnabled() != state) {
                positiveButton.setEnabled(state);
            }
        }
    }

    /**
     * The result is currentDir plus the typed name. In save mode the file need not exist yet, and
     * nothing is written here.
     */
    public void onClick(View view) {
        if (view == positiveButton) {
            String fileName = fileNameField.getText().toString();
            if (fileName.length() > 0) {
                Intent intent = new Intent();
                intent.setData(Uri.fromFile(new File(currentDir, fileName)));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * OK is enabled exactly when the name field is non-empty; the button is touched only when that
     * state changes.
     */
    public void afterTextChanged(Editable editable) {
        boolean state = editable.toString().length() > 0;
        if (positiveButton.isEnabled() != state) {
            positiveButton.setEnabled(state);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onDestroy() {
        // fileList is null when initViews never ran, for example when the activity finished after
        // a permission denial.
        if (fileList != null) {
            ((FileListAdapter)fileList.getAdapter()).clearPending();
        }
        super.onDestroy();
    }

    /**
     * Builds a menu for the long-pressed row and records it as selectedFile. Items 2 (rename) and
     * 1 (delete) match onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            LogHelper.logErrorWithCause(this, "unknown menu", e);
            return;
        }
        Adapter adapter = fileList.getAdapter();
        if (adapter == null) {
            return;
        }
        // Asks the adapter for a fresh view at the position (no convertView), which gives a
        // FileItem bound to that row's file.
        FileItem fileItem = (FileItem) adapter.getView(info.position, null, null);
        fileItem.loadIcon(iconCache);
        menu.setHeaderIcon(fileItem.getIcon());
        menu.setHeaderTitle(fileItem.getName());
        menu.add(0, 2, 0, R.string.rename);
        menu.add(0, 1, 0, R.string.delete);
        File selected = fileItem.getFile();
        String mimeType = FileUtils.getMimeType(selected);
        selectedFile = selected;
        if (mimeType != null) {
            Uri uri = Uri.fromFile(selected);
            Intent intent = new Intent(null, uri);
            intent.setDataAndType(uri, mimeType);
            // Adds one item for each activity that handles this file's MIME type;
            // queryIntentActivityOptions leaves out the caller component, so this activity is not
            // listed.
            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                                  new ComponentName(this, FileChooser.class),
                                  null, intent, 0, null);
        }
    }

    /**
     * Delete and rename open their dialogs only if the selected file still exists; every other
     * item returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        if (selectedFile != null && selectedFile.exists()) {
            switch (item.getItemId()) {
            case 1:
                showDialog(1);
                return true;
            case 2:
                showDialog(2);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0, 3 and 4 are handled in onOptionsItemSelected; id 4 opens dialog 3.
        menu.add(0, 0, 0, R.string.new_folder);
        menu.add(0, 3, 0, R.string.reload);
        menu.add(0, 4, 0, R.string.file_type);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the directory history before it leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
            showDialog(0);
            return true;
        case 3:
            reloadDirectory();
            return true;
        case 4:
            showDialog(3);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes selectedFile after confirmation and refreshes the list; File.delete fails on a
     * non-empty directory, which shows the failure toast.
     */
    private DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE && selectedFile != null && selectedFile.exists()) {
                String msg = selectedFile.getName() + " " + getString(R.string.failed_delete_post);
                if (selectedFile.delete()) {
                    reloadDirectory();
                } else {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
            dialog.dismiss();
        }
    };

    /**
     * Renames within the same parent folder using the edited name; a false result from renameTo
     * shows a toast.
     */
    private DialogInterface.OnClickListener renameListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE && selectedFile != null && selectedFile.exists()) {
                EditText field = (EditText)((androidx.appcompat.app.AlertDialog)dialog).findViewById(R.id.FileName);
                File newFile = new File(selectedFile.getParentFile(), field.getText().toString());
                String msg = selectedFile.getName() + " " + getString(R.string.failed_rename_post);
                if (selectedFile.renameTo(newFile)) {
                    reloadDirectory();
                } else {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
            dialog.dismiss();
        }
    };

    /**
     * Creates one directory level inside currentDir. If the name already exists, nothing happens
     * apart from dismissing the dialog.
     */
    private DialogInterface.OnClickListener newFolderListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                EditText field = (EditText)((androidx.appcompat.app.AlertDialog)dialog).findViewById(R.id.FolderName);
                File newDir = new File(currentDir, field.getText().toString());
                if (!newDir.exists()) {
                    if (newDir.mkdir()) {
                        reloadDirectory();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.failed_makedir, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener filterListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // which indexes filterArray. The new filter goes to the adapter before the reload, so
            // the reloaded list uses it.
            currentFilter = filterArray[which];
            ((FileListAdapter)fileList.getAdapter())
                .setExtensionFilter(FileUtils.getExtensionFilter(currentFilter));
            reloadDirectory();
            dialog.dismiss();
        }
    };

    /**
     * On a grant, initViews runs only after the user taps OK on a dialog that cannot be cancelled.
     * On a denial, the activity finishes when the explanation dialog is dismissed, which also
     * happens after the settings button is tapped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case PERMISSION_REQUEST_CODE_SAVE: {

                // Only one permission is requested, so exactly one result is expected; an empty
                // result array counts as a denial.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted.

                    AlertDialogBuilder.newBuilder(this)
                            .setTitle(R.string.application_name)
                            .setMessage(R.string.filechooser_permission_allow)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    initViews();
                                }
                            })
                            .setCancelable(false)
                            .show();

                } else {

                    // Permission denied.

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        AlertDialogBuilder.newBuilder(this)
                                .setTitle(R.string.application_name)
                                .setMessage(R.string.filechooser_permission_disallow)
                                .setPositiveButton(android.R.string.ok, null)
                                .setCancelable(false)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .show();

                    } else {

                        AlertDialogBuilder.newBuilder(this)
                                .setTitle(R.string.application_name)
                                .setMessage(R.string.filechooser_permission_neverask)
                                .setPositiveButton(R.string.filechooser_permission_change, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openAppSettingsAction();
                                    }
                                })
                                .setNegativeButton(R.string.close, null)
                                .setCancelable(false)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }

                return;
            }
        }
    }

    /**
     * Shows the app's explanation first when the system says a rationale is due; on the first
     * request it asks directly.
     */
    private void requestStoragePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            AlertDialogBuilder.newBuilder(this)
                    .setTitle(R.string.application_name)
                    .setMessage(R.string.filechooser_permission_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermission(FileChooser.this);
                        }
                    })
                    .setCancelable(false)
                    .show();

        } else {

            // First check.

            requestPermission(this);
        }
    }

    private void requestPermission(Activity parent) {

        ActivityCompat.requestPermissions(
                parent,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CODE_SAVE);
    }

    // Go to application settings to change permissions

    private void openAppSettingsAction() {

        // Opens this package's app-details settings screen; the activity does not wait for a
        // result.
        Intent settingsIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        startActivity(settingsIntent);
    }

    /**
     * Keys match restoreState and the "filter" read in onCreate; null values are skipped, so
     * before initViews only the filter is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDir != null) {
            outState.putString("current_dir", currentDir.getAbsolutePath());
        }
        if (fileNameField != null) {
            outState.putString("file_name", fileNameField.getText().toString());
        }
        if (currentFilter != null) {
            outState.putString("filter", currentFilter);
        }
        if (selectedFile != null) {
            outState.putString("selected", selectedFile.getAbsolutePath());
        }
    }
}
