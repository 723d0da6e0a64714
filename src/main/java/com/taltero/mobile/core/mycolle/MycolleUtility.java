/*
 * Activity that lets the user view and edit their "mycolle" entry lists, one list per keyboard
 * category, shown as tabs over a ViewPager, and import or export them as a text file. Tab or page
 * changes go through applyTab, which loads the matching list from the shared MyColleInitializer
 * store into currentList. Option and context menu picks, and item taps, all go to handleAction,
 * which edits the list directly or opens a numbered dialog through showDialog. Those dialogs are
 * built in onCreateDialog, filled in onPrepareDialog, and their buttons run ActionDialogListener
 * or ExportImportListener. For import and export, onActivityResult stores the chosen location in
 * fileUri and errorMessage before it opens a confirm dialog, and the export/import listener reads
 * those fields afterwards; onPause saves the store.
 */
package com.taltero.mobile.core.mycolle;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import analytics2.Analytics;
import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.google.android.material.tabs.TabLayout;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import filesystem.FileResolver;
import fileutils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * マイコレ設定画面クラス
 */
public class MycolleUtility extends ThemedListActivity implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        ViewPager.OnPageChangeListener {

    /**
     * Keyboard category for each tab position; applyTab indexes it by tab position. Its length and
     * order must match the TITLES array built in onCreate: 3 entries in the first two branches, 4
     * in the last. The tab index fields set in onCreate point at the entries here, e.g. symbolTab
     * is always the index of SYMBOL_EMOTICON.
     */
    public static KeyboardType[] categories;
    static {
        // Evaluated once, when the class loads. onCreate checks the same two flags in the same
        // order to build the tab titles and tab indexes, so the branches here and there must be
        // changed together.
        if (SystemUtils.isDebugLoggingDisabled()) {
            categories = new KeyboardType[]{
                    KeyboardType.SYMBOL_PICTOGRAPH,
                    KeyboardType.SYMBOL_EMOTICON,
                    KeyboardType.SYMBOL_GENERAL
            };
        } else {
            if (SystemUtils.isEmojiPickerEnabled()) {
                categories = new KeyboardType[]{
                        KeyboardType.SYMBOL_UNICODE,
                        KeyboardType.SYMBOL_EMOTICON,
                        KeyboardType.SYMBOL_GENERAL
                };
            } else {
                categories = new KeyboardType[]{
                        KeyboardType.SYMBOL_PICTOGRAPH,
                        KeyboardType.SYMBOL_UNICODE,
                        KeyboardType.SYMBOL_EMOTICON,
                        KeyboardType.SYMBOL_GENERAL
                };
            }

        }
    }

    /* メニュー番号 */
    private static final int MENU_EDIT = 1;
    /**
     * Menu ids reach handleAction from both the options menu and the context menu.
     * SHOW_CHOOSER_EXPORT and SHOW_CHOOSER_IMPORT below are used as menu ids too, so they must not
     * collide with these values.
     */
    private static final int MENU_ADD = 2;
    private static final int MENU_DELETE_ALL = 3;
    private static final int MENU_DELETE = 4;
    private static final int MENU_MOVE_UP = 5;
    private static final int MENU_MOVE_DOWN = 6;
    private static final int MENU_MOVE_FIRST = 7;
    private static final int MENU_MOVE_LAST = 8;

    /* ダイアログ番号 */
    private static final int ADD_PICTOGRAPH = 1;
    private static final int EDIT_PICTOGRAPH = 2;
    private static final int DELETE_ALL_PICTOGRAPH = 3;
    private static final int DELETE_ALL_UNICODE_STRING = 4;
    private static final int DELETE_ALL_EMOTICON_STRING = 5;
    private static final int DELETE_ALL_GENERAL_STRING = 6;
    /**
     * Dialog ids are passed to showDialog, onCreateDialog and onPrepareDialog. The ids from
     * CONFIRM_OVERWITE_POST onward are built by buildMessageDialog and removed again when
     * dismissed.
     */
    private static final int ADD_OVER_ERROR = 7;
    private static final int ZERO_LENGTH_NOT_ALLOWED = 8;
    private static final int SAME_MYCOLLE_ERROR = 9;
    private static final int ADD_IN_PICTOGRAPH_ERROR = 10;
    private static final int ADD_IN_UNICODE_ERROR = 11;
    private static final int EDIT_IN_PICTOGRAPH_ERROR = 12;
    private static final int EDIT_IN_UNICODE_ERROR = 13;
    private static final int INVALID_MYCOLLE_DOUBLE_SURROGATE = 14;
    private static final int CONFIRM_OVERWITE_POST = 15;
    private static final int EXCEPTION_ERROR = 16;
    private static final int CONFIRM_EXPORT = 17;
    private static final int CONFIRM_IMPORT = 18;
    private static final int DONE_EXPORT = 19;
    private static final int DONE_IMPORT = 20;
    /**
     * These are menu ids, not dialog ids. They share the values 9 and 10 with SAME_MYCOLLE_ERROR
     * and ADD_IN_PICTOGRAPH_ERROR, so they must only be passed to handleAction and chooseFile,
     * never to showDialog.
     */
    private static final int SHOW_CHOOSER_EXPORT = 9;
    private static final int SHOW_CHOOSER_IMPORT = 10;
    /**
     * Activity request codes handled in onActivityResult. The first two are for the legacy file
     * chooser, the other two for the storage access framework (SAF). Any other code is passed to
     * the superclass.
     */
    private static final int REQUEST_CHOOSE_FILE_ON_IMPORT = 0;
    private static final int REQUEST_CHOOSE_DIR_ON_EXPORT = 1;
    private static final int REQUEST_CREATE_FILE_ON_EXPORT = 3;
    private static final int REQUEST_CHOOSE_FILE_ON_IMPORT_SAF = 2;
    /**
     * Required extension for legacy exports; a chosen name with any other extension gets ".txt"
     * appended in onActivityResult. It is also passed to exportFile.
     */
    private static final String EXT_MYCOLLE = "txt";
    private static final String FILE_NAME_MYCOLLE = "mycolle.txt";

    private ViewPager viewPager;
    private MycollePagerAdapter pagerAdapter;

    /**
     * Singleton store that holds every category list. Edits made through currentList are written
     * out by store.save in onPause.
     */
    private MyColleInitializer store;
    /**
     * list being viewed
     */
    private MyColleInitializer.MycolleList currentList;

    /*
     * tab index
     */
    private int tabIndex;

    /**
     * Title shown when the add/edit dialog was last prepared: "" for add, the selected entry for
     * edit. ActionDialogListener compares against it to skip unchanged edits and uses it to find
     * the entry being replaced.
     */
    private CharSequence pendingTitle;
    /**
     * Position of the last tapped or long-pressed row in currentList. getCurrentTitle, the context
     * menu and handleAction all read it, so it may be stale after the list shrinks.
     */
    private int selectedIndex;

    /* マイコレのインポート・エクスポート処理 */
    private MycolleTransfer transfer = new MycolleTransfer();
    /**
     * Text shown by the EXCEPTION_ERROR dialog; set just before that dialog is shown. When it is
     * null, getDialogMessage fills in the generic unknown-error string.
     */
    private String errorMessage;

    /**
     * Import or export target. On the legacy path it is a file URI built from a File; on the SAF
     * path it is the URI returned by the document picker.
     */
    private Uri fileUri;
    private TabLayout tabLayout;

    /**
     * Tab positions of the pictograph, unicode and emoticon lists, set in onCreate; -1 means that
     * tab does not exist in the current layout.
     */
    private static int pictographTab;
    private static int unicodeTab;
    private static int symbolTab;
    /**
     * True on API 29 and above, set at the end of onCreate. It chooses the SAF pickers and how
     * paths are shown, and it is unboxed wherever it is read.
     */
    private Boolean useSaf;

    /**
     * 各状況で表示するダイアログを生成する.
     *
     * @param id ダイアログ番号
     * @return アラートダイアログ
     */
    private Dialog buildMessageDialog(final int id) {
        // A single listener handles both buttons and uses the dialog id to decide whether to
        // export, import or do nothing.
        final ExportImportListener listener = new ExportImportListener(id);

        // Cancelling an import/export dialog, by back press or an outside touch, closes the whole
        // screen.
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MycolleUtility.this.finish();
            }
        };
        // Removing the dialog on dismiss makes the next showDialog with this id call
        // onCreateDialog again. That matters because the message and title are read from fileUri
        // and errorMessage only at build time.
        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MycolleUtility.this.removeDialog(id);
            }
        };

        String message = getDialogMessage(id);
        String title = getDialogTitle(id);

        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(MycolleUtility.this)
                .setTitle(title)
                .setOnCancelListener(cancelListener)
                .setOnDismissListener(dismissListener);

        int positiveButton = R.string.ok;
        View customView = null;
        // The case order relies on fall-through. On the SAF path, the export/import confirms first
        // replace the cancel listener; they then fall into the overwrite case to add a No button,
        // then into default to label the positive button Yes. The cases after default each break
        // early and keep the OK label.
        switch (id) {
            case CONFIRM_EXPORT:
            case CONFIRM_IMPORT:
                if (useSaf) {
                    DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // With SAF the create-document picker has already made the target
                            // document, so a cancel removes it again if it is still zero bytes.
                            deleteTargetIfEmpty();
                            MycolleUtility.this.finish();
                        }
                    };
                    builder.setOnCancelListener(cancel);
                }
            case CONFIRM_OVERWITE_POST:
                builder.setNegativeButton(R.string.no, listener);
            default:
                positiveButton = R.string.yes;
                break;
            case EXCEPTION_ERROR:
                // Logs the same text that the dialog shows.
                Analytics.getInstance().logError(Analytics.EventType.ERROR_MYCOLLE_IMPORT_EXPORT, message, null);
                break;
            case DONE_EXPORT:
                break;
            case DONE_IMPORT:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Summary layout whose counts and error rows are filled in by onPrepareDialog each
                // time it is shown.
                customView = inflater.inflate(R.layout.dlg_import_mycolle_done, null);
                break;
        }

        builder.setPositiveButton(positiveButton, listener);

        // Null for every id except DONE_IMPORT, so only the import summary gets a custom body.
        builder.setView(customView);

        // getDialogMessage returns "" for DONE_IMPORT, so that dialog shows its custom view with
        // no message line.
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        return builder.create();
    }

    /**
     * Reads OpenableColumns.SIZE for fileUri and deletes the document only when it reports 0
     * bytes. It returns quietly on a null cursor or an empty result, prints a failed delete
     * instead of rethrowing, and always closes the cursor.
     */
    private void deleteTargetIfEmpty() {
        Cursor cursor = getContentResolver().query(this.fileUri, null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (!cursor.moveToFirst()) {
                return;
            }

            long size = cursor.getLong(columnIndex);
            if (size == 0) {
                try {
                    DocumentsContract.deleteDocument(getContentResolver(), this.fileUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * tab切り替え
     *
     * @param tab タブID
     */
    private void applyTab(int tab) {
        // selectedIndex and any open context menu belong to the previous list, so the menu is
        // closed only when the tab really changes.
        if (tabIndex != tab) {
            closeContextMenu();
        }
        tabIndex = tab;

        final KeyboardType type = categories[tab];
        // Fetched again on each switch, so edits always go to the list of the visible category.
        currentList = store.getList(type, this);

        // Keeps the pager on the same page when the switch came from a tab tap rather than a
        // swipe.
        viewPager.setCurrentItem(tab);

        refreshList();
    }

    /**
     * 表示するアイテムのタイトルを取得
     *
     * @return アイテムのタイトル
     */
    private CharSequence getCurrentTitle() {
        // Callers must make sure selectedIndex is inside currentList; handleAction checks this,
        // onCreateContextMenu relies on the long press having just set it.
        return currentList.get(selectedIndex);
    }

    private String getDialogMessage(int id) {
        // The shown path is "" when no location has been chosen yet, the URI path on the legacy
        // route, and on the SAF route the path that FileResolver maps the content URI to.
        String path = "";

        if (this.fileUri == null) {
            path = "";
        } else if (!useSaf) {
            path = this.fileUri.getPath();
        } else {
            path = FileResolver.resolve(this, this.fileUri).getPath();
        }

        // For example, a CONFIRM_EXPORT to "/sdcard/mycolle.txt" gives the export prompt, a
        // newline, then that path, while CONFIRM_OVERWITE_POST puts the path first and the
        // overwrite warning after it. Ids not listed here, including DONE_IMPORT, get "".
        switch (id) {
            case CONFIRM_OVERWITE_POST:
                path += " " + getString(R.string.confirm_overwrite_post);
                break;
            case CONFIRM_EXPORT:
                path = getString(R.string.mycolle_alert_export) + "\n" + path;
                break;
            case CONFIRM_IMPORT:
                path = getString(R.string.mycolle_alert_import) + "\n" + path;
                break;
            case EXCEPTION_ERROR:
                if (this.errorMessage == null) {
                    this.errorMessage = getResources().getString(R.string.dialog_message_error_porting_unknown);
                }
                return this.errorMessage;
            case DONE_EXPORT:
                path = getString(R.string.mycolle_done_export) + "\n" + path;
                break;
            default:
                return "";
        }
        return path;
    }

    /**
     * Export dialogs share one title and import dialogs another; errors use the list label, and
     * any other id gets an empty title.
     */
    private String getDialogTitle(int id) {
        int stringResource;

        switch (id) {
            case CONFIRM_OVERWITE_POST:
            case CONFIRM_EXPORT:
            case DONE_EXPORT:
                stringResource = R.string.mycolle_export;
                break;
            case CONFIRM_IMPORT:
            case DONE_IMPORT:
                stringResource = R.string.mycolle_import;
                break;
            case EXCEPTION_ERROR:
                stringResource = R.string.mycolle_list_label;
                break;
            default:
                return "";
        }

        return getString(stringResource);
    }

    private void switchTab(int tabId) {
        applyTab(tabId);
    }

    /**
     * Starts the picker for the given menu id. Legacy export picks a save location and name,
     * legacy import picks a file, and on SAF the document UI creates or opens a plain-text
     * document. The result comes back through onActivityResult with the matching request code.
     */
    private void chooseFile(int requestCode) {
        try {
            switch (requestCode) {
                case SHOW_CHOOSER_EXPORT: {
                    if (!useSaf) {
                        FileChooser.startSaveChooser(this, FILE_NAME_MYCOLLE, R.array.user_dic_filter, REQUEST_CHOOSE_DIR_ON_EXPORT);
                    } else {
                        FileChooser.startCreateDocument(this, "text/plain", FILE_NAME_MYCOLLE, REQUEST_CREATE_FILE_ON_EXPORT);
                    }
                    break;
                }
                case SHOW_CHOOSER_IMPORT: {
                    if (!useSaf) {
                        FileChooser.startOpenChooser(this, R.array.user_dic_filter, REQUEST_CHOOSE_FILE_ON_IMPORT);
                    } else {
                        FileChooser.startOpenDocument(this, "text/plain", REQUEST_CHOOSE_FILE_ON_IMPORT_SAF);
                    }
                    break;
                }
                default:
                    // do nothing
            }
        } catch (IOException e) {
            // The chooser reported an IOException, so the error dialog is shown with the external
            // storage message.
            this.errorMessage = getResources().getString(R.string.dialog_message_error_porting_cannot_use_external_storage);
            showDialog(EXCEPTION_ERROR);
        }
    }

    /**
     * isRestore is true only from onResume and redraws every page. Other calls redraw only the
     * page of the selected tab, which is the one showing currentList.
     */
    private void refreshPages(boolean isRestore) {
        if (isRestore) {
            this.pagerAdapter.refreshAll();
        } else {
            int currentPage = this.tabLayout.getSelectedTabPosition();
            this.pagerAdapter.refreshPage(currentPage);
        }
    }

    private void showErrorLog(Dialog dialog) {
        // The layout is reused across shows, so old rows are cleared before the entries from the
        // latest transfer are added.
        LinearLayout errorlog = (LinearLayout) dialog.findViewById(R.id.ErrorReport);
        errorlog.removeAllViews();

        int logCnt = transfer.getEntryCount();

        /* 表示するリストのデーターを設定する */
        for (int i = 0; i < logCnt; ++i) {
            final String strLog = transfer.getEntry(i);
            final TextView row = new TextView(this);
            row.setText(strLog);
            row.setPadding(0, 0, 0, 5);
            final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            errorlog.addView(row, i, params);
        }

        /* 50行以前のデータを削除する */
        final int MAX_VIEW = 50;
        // Only the newest 50 rows are kept; for example 70 entries leave rows 20 to 69 and drop
        // the first 20.
        if (errorlog.getChildCount() > MAX_VIEW) {
            errorlog.removeViews(0, errorlog.getChildCount() - MAX_VIEW);
        }

        // With no entries there is nothing to report. Otherwise only the first line of the first
        // entry is sent to analytics.
        if (logCnt == 0)
            return;

        String firstError = transfer.getEntry(0);
        firstError = firstError.split("\n")[0];
        Analytics.getInstance().logError(Analytics.EventType.ERROR_MYCOLLE_IMPORT_EXPORT, firstError, null);
    }

    /**
     * Dynamically enable/disable the delete all item in the option menu
     */
    private void updateDeleteAllItem(final Menu menu) {
        // Delete-all is enabled only while the visible list has at least one entry; this runs when
        // the menu is created and again each time it is prepared.
        MenuItem deleteAllItem = menu.findItem(MENU_DELETE_ALL);
        if (currentList.size() > 0) {
            deleteAllItem.setEnabled(true);
        } else {
            deleteAllItem.setEnabled(false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // A swipe selects the matching tab, and that tab's listener in onCreate runs switchTab, so
        // paging and tab taps share the same path into applyTab.
        tabLayout = findViewById(R.id.tab_layout);
        final TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Common tasks for both context menu and option menu
     *
     * @param menuId
     * @return true when handled properly
     */
    boolean handleAction(int menuId) {
        boolean retValue = true;

        // When selectedIndex is past the end of the list, for example after a delete-all, title is
        // "" instead of reading out of range.
        final CharSequence title = selectedIndex < currentList.size() ? getCurrentTitle() : "";
        switch (menuId) {
            case MENU_EDIT:
                // The pictograph and unicode lists cannot be edited or added to here; those tabs
                // show an error dialog instead.
                if (tabIndex == pictographTab) {
                    showDialog(EDIT_IN_PICTOGRAPH_ERROR);
                } else if (tabIndex == unicodeTab) {
                    showDialog(EDIT_IN_UNICODE_ERROR);
                } else {
                    showDialog(EDIT_PICTOGRAPH);// show edit dialog
                }
                break;
            case MENU_ADD:
                if (tabIndex == pictographTab) {
                    showDialog(ADD_IN_PICTOGRAPH_ERROR);
                } else if (tabIndex == unicodeTab) {
                    showDialog(ADD_IN_UNICODE_ERROR);
                } else if (currentList.size() >= 500) {
                    showDialog(ADD_OVER_ERROR);
                } else {
                    showDialog(ADD_PICTOGRAPH); // show add dialog
                }
                break;
            // Each category has its own confirm text; the last branch covers the remaining tab,
            // whose category is SYMBOL_GENERAL.
            case MENU_DELETE_ALL:
                if (tabIndex == pictographTab) {
                    /* pictograph tab */
                    showDialog(DELETE_ALL_PICTOGRAPH);
                } else if (tabIndex == unicodeTab) {
                    /* unicode tab */
                    showDialog(DELETE_ALL_UNICODE_STRING);
                } else if (tabIndex == symbolTab) {
                    /* emotion character tab */
                    showDialog(DELETE_ALL_EMOTICON_STRING);
                } else {
                    /* symbol tab */
                    showDialog(DELETE_ALL_GENERAL_STRING);
                }
                break;
            // Delete and the move actions locate the entry by its text, not by position, and
            // redraw the current page afterwards.
            case MENU_DELETE:
                currentList.remove(title);
                refreshList();
                break;
            case MENU_MOVE_UP:
                currentList.moveUp(title);
                refreshList();
                break;
            case MENU_MOVE_DOWN:
                currentList.moveDown(title);
                refreshList();
                break;
            case MENU_MOVE_FIRST:
                currentList.moveToTop(title);
                refreshList();
                break;
            case MENU_MOVE_LAST:
                currentList.moveToBottom(title);
                refreshList();
                break;

            // The export/import menu items open the file picker; confirmation happens later, after
            // onActivityResult.
            case SHOW_CHOOSER_EXPORT:
            case SHOW_CHOOSER_IMPORT:
                chooseFile(menuId);
                break;

            // Returning false lets the framework handle ids this screen does not know.
            default:
                retValue = false;
        }
        return retValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.logDebugTagged(this, "onAcitivityResult");

        // -1 means no dialog. It stays -1 when the picker was cancelled or returned no data, so a
        // cancelled pick shows nothing.
        int dialogType = -1;
        File file = null;

        switch (requestCode) {
            case REQUEST_CHOOSE_FILE_ON_IMPORT: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    dialogType = CONFIRM_IMPORT;

                    // Legacy import turns the returned URI into a File. A null File or a path that
                    // no longer exists shows the missing-file error instead of the import
                    // confirmation.
                    file = FileUtils.getFileFromUri(data.getData());
                    if (file != null) {
                        fileUri = Uri.fromFile(file);
                    }

                    if (file == null || !file.exists()) {
                        this.errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_file_missing);
                        dialogType = EXCEPTION_ERROR;
                    }
                }
                break;
            }
            case REQUEST_CREATE_FILE_ON_EXPORT: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Starts as the error dialog and becomes the export confirmation only when the
                    // SAF picker returned a document URI.
                    dialogType = EXCEPTION_ERROR;

                    this.fileUri = data.getData();
                    if (this.fileUri != null) {
                        dialogType = CONFIRM_EXPORT;
                    }
                }
                break;
            }
            case REQUEST_CHOOSE_DIR_ON_EXPORT: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    dialogType = EXCEPTION_ERROR;

                    file = FileUtils.getFileFromUri(data.getData());
                    if (file != null) {
                        // For example, "backup" becomes "backup.txt" and "backup.csv" becomes
                        // "backup.csv.txt", while "backup.txt" stays as it is.
                        String ext = FileUtils.getExtension(file);
                        if (ext == null || !ext.equals(EXT_MYCOLLE)) {
                            file = new File(file.getPath() + "." + EXT_MYCOLLE);
                        }

                        this.fileUri = Uri.fromFile(file);

                        // If the file already exists, the overwrite confirmation is shown first;
                        // both that dialog and CONFIRM_EXPORT go on to export.
                        if (file.exists()) {
                            dialogType = CONFIRM_OVERWITE_POST;
                        } else {
                            dialogType = CONFIRM_EXPORT;
                        }
                    }
                }
                break;
            }
            case REQUEST_CHOOSE_FILE_ON_IMPORT_SAF: {
                // SAF import only needs a URI; the content is read later by importFile.
                if (resultCode == ThemedListActivity.RESULT_OK && data != null) {
                    this.fileUri = data.getData();
                    if (this.fileUri == null) {
                        this.errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_file_missing);
                        dialogType = EXCEPTION_ERROR;
                    } else {
                        dialogType = CONFIRM_IMPORT;
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

        if (dialogType != -1) {
            showDialog(dialogType);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        return handleAction(item.getItemId());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogHelper.logDebugTagged(this, "onCreate " + this.hashCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycolle_list);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.tool_bar));

        // Titles here and the tab indexes below must follow the same order as the static
        // categories array.
        String[] TITLES;
        if (SystemUtils.isDebugLoggingDisabled()) {
            TITLES = new String[]{
                    getString(R.string.pictograph),
                    getString(R.string.emoticon),
                    getString(R.string.symbol)};

            pictographTab = 0;
            unicodeTab = -1;
            symbolTab = 1;
        } else {
            if (SystemUtils.isEmojiPickerEnabled()) {
                TITLES = new String[]{
                        getString(R.string.pictograph),
                        getString(R.string.emoticon),
                        getString(R.string.symbol)};

                // In this layout the first page holds KeyboardType.SYMBOL_UNICODE even though its title
                // is the pictograph string.
                pictographTab = -1;
                unicodeTab = 0;
                symbolTab = 1;
            } else {
                TITLES = new String[]{
                        getString(R.string.pictograph),
                        getString(R.string.unicode),
                        getString(R.string.emoticon),
                        getString(R.string.symbol)};

                pictographTab = 0;
                unicodeTab = 1;
                symbolTab = 2;
            }
        }

        final Intent intent = getIntent();
        // Page to open first, taken from the launching intent; 0 when the extra is missing.
        int iExtra = intent.getIntExtra("extra_list", 0);

        store = MyColleInitializer.getInstance();
        // tabIndex is 0 at this point, so the first category's list is loaded before any tab is
        // selected.
        currentList = store.getList(categories[tabIndex], this);

        this.viewPager = findViewById(R.id.viewPager);
        this.viewPager.addOnPageChangeListener(this);
        // One pager page per title, which is also one per categories entry.
        this.pagerAdapter = new MycollePagerAdapter(this, TITLES.length);
        this.viewPager.setAdapter(pagerAdapter);
        this.tabLayout = findViewById(R.id.tab_layout);
        for (final String title : TITLES) {
            this.tabLayout.addTab(this.tabLayout.newTab().setText(title));
        }
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                /* NOP */
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                /* NOP */
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switchTab(tab.getPosition());
            }
        });
        // Moves to the requested page; onPageSelected then selects the matching tab, whose
        // listener loads that tab's list.
        this.viewPager.setCurrentItem(iExtra);

        // Set last, so on-screen dialogs and pickers that read useSaf can only run after onCreate
        // has finished.
        useSaf = SystemUtils.isAtLeastApi29();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // The header shows the long-pressed entry, which onItemLongClick stored in selectedIndex
        // just before.
        final CharSequence title = getCurrentTitle();

        final LinearLayout titleLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_menu_item_layout, null);

        final TextView titleTextView = (TextView) titleLayout.findViewById(R.id.alertTitle);
        titleTextView.setText(title);

        menu.setHeaderView(titleLayout);
        menu.add(0, MENU_DELETE, 1, R.string.delete);
        // Up and first are left out for the top row, down and last for the bottom row; with a
        // single entry only Delete is offered.
        if (selectedIndex != 0) {
            menu.add(0, MENU_MOVE_UP, 2, R.string.move_up);
        }
        if (selectedIndex != currentList.size() - 1) {
            menu.add(0, MENU_MOVE_DOWN, 3, R.string.move_down);
        }
        if (selectedIndex != 0) {
            menu.add(0, MENU_MOVE_FIRST, 4, R.string.move_first);
        }
        if (selectedIndex != currentList.size() - 1) {
            menu.add(0, MENU_MOVE_LAST, 5, R.string.move_last);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        LogHelper.logDebugTagged(this, "onCreateDialog : " + id);

        // One listener per dialog id, so its click handler knows which dialog it came from.
        final ActionDialogListener listener = new ActionDialogListener(id);
        switch (id) {
            // Add and edit share one layout; onPrepareDialog sets the length limit and the
            // starting text each time the dialog is shown.
            case ADD_PICTOGRAPH: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                final View customView = inflater.inflate(R.layout.dlg_edit_title, null);
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_add_mycolle)
                        .setView(customView)
                        .setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
            }

            case EDIT_PICTOGRAPH: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                final View customView = inflater.inflate(R.layout.dlg_edit_title, null);
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_edit_mycolle)
                        .setView(customView)
                        .setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
            }

            // Each delete-all confirm clears currentList only on Yes; No just dismisses.
            case DELETE_ALL_PICTOGRAPH: {
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_pictograph)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, listener)
                        .create();
            }

            case DELETE_ALL_UNICODE_STRING: {
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_unicode)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, listener)
                        .create();
            }

            case DELETE_ALL_EMOTICON_STRING: {
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_emotion)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, listener)
                        .create();
            }

            case DELETE_ALL_GENERAL_STRING: {
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_symbol)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, listener)
                        .create();
            }

            // These dialogs are not removed after use, so onCreateDialog, and with it the
            // analytics call, runs only the first time each id is shown by this activity instance.
            case ADD_OVER_ERROR: {
                Analytics.getInstance().logError(Analytics.EventType.ERROR_MYCOLLE_REGISTER,
                        getString(R.string.mycolle_err_mycolle_max),
                        null);

                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_mycolle_max)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            }

            case ZERO_LENGTH_NOT_ALLOWED: {
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_length_min)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            }

            case SAME_MYCOLLE_ERROR: {
                Analytics.getInstance().logError(Analytics.EventType.ERROR_MYCOLLE_REGISTER,
                        getString(R.string.mycolle_err_same_mycolle),
                        null);

                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_same_mycolle)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            }

            case ADD_IN_PICTOGRAPH_ERROR: {
                Analytics.getInstance().logError(Analytics.EventType.ERROR_MYCOLLE_REGISTER,
                        getString(R.string.mycolle_err_add_in_pictograph),
                        null);

                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_add_in_pictograph)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            }

            case ADD_IN_UNICODE_ERROR: {
                Analytics.getInstance().logError(Analytics.EventType.ERROR_MYCOLLE_REGISTER,
                        getString(R.string.mycolle_err_add_in_pictograph),
                        null);
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_add_in_pictograph)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            }

            case EDIT_IN_PICTOGRAPH_ERROR: {
                Analytics.getInstance().logError(Analytics.EventType.ERROR_MYCOLLE_REGISTER,
                        getString(R.string.mycolle_err_edit_in_pictograph),
                        null);
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_edit_in_pictograph)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            }

            case EDIT_IN_UNICODE_ERROR: {
                Analytics.getInstance().logError(Analytics.EventType.ERROR_MYCOLLE_REGISTER,
                        getString(R.string.mycolle_err_edit_in_pictograph),
                        null);
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_edit_in_pictograph)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            }

            // Shown when the entered title contains a private-use character, as checked by
            // SystemUtils.containsPrivateUseChar.
            case INVALID_MYCOLLE_DOUBLE_SURROGATE: {
                Analytics.getInstance().logError(Analytics.EventType.ERROR_MYCOLLE_REGISTER,
                        getString(R.string.mycolle_err_invalid_mycolle),
                        null);
                return AlertDialogBuilder.newBuilder(MycolleUtility.this)
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_invalid_mycolle)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            }

            // folow code works to do import and export setting file
            case CONFIRM_OVERWITE_POST:
            case EXCEPTION_ERROR:
            case CONFIRM_EXPORT:
            case CONFIRM_IMPORT:
            case DONE_EXPORT:
            case DONE_IMPORT:
                // Import/export dialogs read fileUri and errorMessage at build time and are
                // removed on dismiss, so each show gets a fresh build.
                return buildMessageDialog(id);

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        LogHelper.logInfoTagged(this, "onCreateOptionsMenu");
        // Cleared first so a rebuilt menu does not get duplicate items.
        menu.clear();

        /*
         * add new item
         */
        menu.add(0, MENU_ADD, 1, R.string.add)
                .setIcon(android.R.drawable.ic_menu_add)
                .setEnabled(true)
                .setShortcut('1', 'n');

        menu.add(0, MENU_DELETE_ALL, 2, R.string.delete_all)
                .setIcon(android.R.drawable.ic_menu_delete)
                .setShortcut('4', 'a');

        /*
         * マイコレのエクスポートとインポート
         */
        menu.add(0, SHOW_CHOOSER_EXPORT, 3, R.string.export_)
                .setIcon(android.R.drawable.ic_menu_save)
                .setShortcut('5', 'e');
        menu.add(0, SHOW_CHOOSER_IMPORT, 4, R.string.import_)
                .setIcon(android.R.drawable.ic_menu_set_as)
                .setShortcut('6', 'i');

        // Sets the delete-all state for the list that is visible when the menu is built.
        updateDeleteAllItem(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LogHelper.logDebugTagged(this, "onDestroy " + this.hashCode());
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        // A tap stores the row and goes the edit route, which shows the read-only error on the
        // pictograph and unicode tabs.
        selectedIndex = position;
        handleAction(MENU_EDIT);
    }

    @Override
    public boolean onItemLongClick(final AdapterView parent, final View view, final int position, final long id) {
        // Returning false leaves the long press unconsumed, so the context menu can still open and
        // read the stored selectedIndex.
        selectedIndex = position;
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean retValue;
        // Back closes the screen directly. Other keys return false without calling the superclass,
        // so this activity does no further handling for them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            retValue = true;
        } else {
            retValue = false;
        }
        return retValue;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return handleAction(item.getItemId());
    }

    @Override
    protected void onPause() {
        LogHelper.logDebugTagged(this, "onPause " + this.hashCode());
        // Saves every list in the shared store, including changes from deletes, moves, edits and
        // imports.
        store.save(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        LogHelper.logDebugTagged(this, "onPrepareDialog : " + id);
        super.onPrepareDialog(id, dialog);

        // The import summary layout depends on the same flags as the tab set. With the emoji
        // picker on and debug logging enabled, the pictograph row shows the Unicode count and the
        // Unicode row is hidden.
        if (id == DONE_IMPORT) {
            TextView pictText = (TextView) dialog.findViewById(R.id.SuccessPict);
            if (!SystemUtils.isDebugLoggingDisabled() && SystemUtils.isEmojiPickerEnabled()) {
                pictText.setText(String.valueOf(transfer.getUnicodeCount()));
                dialog.findViewById(R.id.unicodeRow).setVisibility(View.GONE);
            } else {
                // Without the emoji picker, both the pictograph and unicode counts are shown only
                // when isLegacyPopupDisabled is true; otherwise the unicode row is hidden.
                if (SystemUtils.isLegacyPopupDisabled()) {
                    pictText.setText(String.valueOf(transfer.getPictographCount()));
                    TextView unicodeText = (TextView) dialog.findViewById(R.id.SuccessUnicode);
                    unicodeText.setText(String.valueOf(transfer.getUnicodeCount()));
                } else {
                    pictText.setText(String.valueOf(transfer.getPictographCount()));
                    dialog.findViewById(R.id.unicodeRow).setVisibility(View.GONE);
                }
            }

            TextView emotionText = (TextView) dialog.findViewById(R.id.SuccessEmotion);
            emotionText.setText(String.valueOf(transfer.getEmoticonCount()));

            TextView symbolText = (TextView) dialog.findViewById(R.id.SuccessSymbol);
            symbolText.setText(String.valueOf(transfer.getSymbolCount()));

            // Number of lines the import skipped; the error rows added below give the details.
            TextView sikipText = (TextView) dialog.findViewById(R.id.Skip);
            sikipText.setText(String.valueOf(transfer.getSkippedCount()));

            showErrorLog(dialog);
        } else { // 編集画面
            final int symbolMycolleLength = 100;
            final int MycolleLength = 10;

            // マイコレのタイトルは顔文字カテゴリの場合のみ長い入力(100文字)が可能。
            final int maxLength = tabIndex == symbolTab ? symbolMycolleLength : MycolleLength;

            // Add starts from empty text and an empty pendingTitle, so any non-empty input counts
            // as a change.
            if (id == ADD_PICTOGRAPH) {
                EditText editText = (EditText) dialog.findViewById(R.id.Title);

                InputFilter LengthFilter =
                        new InputFilter.LengthFilter(maxLength);
                editText.setFilters(new InputFilter[]{LengthFilter});

                // Sets the "notAllowEmoji" extra in the field's input extras, which the input
                // method receives with the editor info.
                Bundle editor = editText.getInputExtras(true);

                editor.putBoolean("notAllowEmoji", true);

                editText.setText("");

                this.pendingTitle = "";
            } else if (id == EDIT_PICTOGRAPH) {
                EditText editText = (EditText) dialog.findViewById(R.id.Title);

                InputFilter LengthFilter =
                        new InputFilter.LengthFilter(maxLength);
                editText.setFilters(new InputFilter[]{LengthFilter});

                Bundle editor = editText.getInputExtras(true);

                editor.putBoolean("notAllowEmoji", true);

                // Edit starts with the selected entry and remembers it as pendingTitle, which
                // ActionDialogListener uses to find the entry to replace.
                CharSequence title = currentList.get(selectedIndex);
                editText.setText(title);
                this.pendingTitle = title;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        LogHelper.logInfoTagged(this, "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is shown, so delete-all follows changes made since the menu was
        // built.
        updateDeleteAllItem(menu);
        return true;
    }

    @Override
    protected void onResume() {
        LogHelper.logDebugTagged(this, "onResume " + this.hashCode());
        super.onResume();
        // Redraws every page, not only the selected one.
        refreshPages(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        LogHelper.logDebugTagged(this, "onSaveInstanceState " + this.hashCode());
        super.onSaveInstanceState(state);
    }

    /**
     * refresh list
     */
    void refreshList() {
        refreshPages(false);
    }

    private final class ActionDialogListener implements DialogInterface.OnClickListener {
        private final int dialogId;

        public ActionDialogListener(int dialogId) {
            this.dialogId = dialogId;
        }

        private String getTitleText(Dialog dialog) {
            EditText editText = (EditText) dialog.findViewById(R.id.Title);
            // Newlines become spaces, so "a\nb" is stored as "a b".
            return editText.getText().toString().replaceAll("\n", " ");
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (dialogId) {
                case DELETE_ALL_PICTOGRAPH:
                case DELETE_ALL_UNICODE_STRING:
                case DELETE_ALL_EMOTICON_STRING:
                case DELETE_ALL_GENERAL_STRING: {
                    // Clears only the list of the current tab.
                    currentList.clearAll();
                    refreshList();
                    break;
                }

                case ADD_PICTOGRAPH:
                case EDIT_PICTOGRAPH: {
                    String title = getTitleText((Dialog) dialog);
                    // Checks in order: empty text, then a private-use character, then no change,
                    // then a duplicate; only then is the list changed.
                    if (title.length() <= 0) {
                        showDialog(ZERO_LENGTH_NOT_ALLOWED);
                    } else if (SystemUtils.containsPrivateUseChar(title)) {
                        showDialog(INVALID_MYCOLLE_DOUBLE_SURROGATE);
                    } else {
                        // 変更がなければ何もしない
                        if (pendingTitle.equals(title)) {
                            return;
                        }
                        // Matches by exact text; an edit that turns one entry into the text of
                        // another is rejected the same way as a duplicate add.
                        if (currentList.contains(title)) {
                            showDialog(SAME_MYCOLLE_ERROR);
                        } else {
                            if (dialogId == ADD_PICTOGRAPH) {
                                // Inserts only below 500 entries; handleAction does the same check
                                // before opening the dialog.
                                if (currentList.size() < 500) {
                                    currentList.tryAdd(title);
                                }
                            } else {
                                // Finds the old entry's position and passes it to moveDownAt with
                                // the new text; if the old text is no longer in the list, nothing
                                // changes.
                                int index =
                                        currentList.indexOf(pendingTitle);
                                if (index != -1) {
                                    currentList.moveDownAt(title,
                                            index);
                                }
                            }
                        }
                    }
                    // Redraws after every outcome, including the error branches.
                    refreshList();
                    break;
                }
            }
        }
    }

    // インポート・エクスポートのダイアログで利用するListener
    private final class ExportImportListener implements DialogInterface.OnClickListener {

        private final int dialogId;

        ExportImportListener(int dialogId) {
            this.dialogId = dialogId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any path that does not succeed ends with the error dialog, unless it sets dialogType
            // to -1.
            int dialogType = EXCEPTION_ERROR;
            // Dismissing first runs the dismiss listener, which removes this dialog, so a later
            // dialog with the same id is built again.
            dialog.dismiss();

            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // No on a SAF export confirm removes the document the picker created if it is
                    // still empty; No on any of the three confirms closes the screen.
                    if (this.dialogId == CONFIRM_EXPORT && useSaf) {
                        MycolleUtility.this.deleteTargetIfEmpty();
                    }
                    MycolleUtility.this.finish();
                    dialogType = -1;
                    break;

                default:

                    if (this.dialogId == CONFIRM_EXPORT ||
                            this.dialogId == CONFIRM_OVERWITE_POST) {
                        // The last argument is true only on the legacy path, where fileUri points
                        // at a plain File.
                        boolean isExported = transfer.exportFile(MycolleUtility.this, MycolleUtility.this.fileUri, EXT_MYCOLLE, !useSaf);
                        if (isExported) {
                            dialogType = DONE_EXPORT;
                        } else {
                            errorMessage =
                                    getResources()
                                            .getString(R.string.dialog_message_error_export_file_failed_output);
                        }
                    } else if (this.dialogId == CONFIRM_IMPORT) {
                        boolean isSucceeded = transfer.importFile(MycolleUtility.this, MycolleUtility.this.fileUri);
                        if (isSucceeded) {
                            // After a successful import, the visible page is redrawn to show the
                            // new entries; the summary dialog takes its counts from transfer.
                            refreshList();
                            dialogType = DONE_IMPORT;
                        } else {
                            errorMessage =
                                    getResources()
                                            .getString(R.string.dialog_message_error_import_file_missing);
                        }
                    } else {
                        // The OK buttons of the done and error dialogs just close them with no
                        // follow-up dialog.
                        dialogType = -1;
                    }
                    break;
            }

            if (dialogType != -1) {
                showDialog(dialogType);
            }
        }
    }
}
