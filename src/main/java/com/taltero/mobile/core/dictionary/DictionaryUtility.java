/*
 * Shows the user dictionary's words from UserDictionaryStore in pages of up to 5000, and lets the
 * user add, modify, delete, delete all, import and export them. Options menu items, the context
 * menu, list taps and the forward-delete key all go through handleMenuAction. That method opens
 * WordRegisterDialog, shows a numbered dialog, or starts a file chooser. Chooser results in
 * onActivityResult store the target URI and file name in the DictionaryUtilityDialogHelper, whose
 * click listeners drive the dialogs built here. Import and export run in the separate Importer and
 * Exporter activities started by startExportOrImport. Each read opens the store, reads it and
 * closes it again, and selectedIndex always holds a position across the whole store, not a row
 * within the page.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import analytics2.Analytics;
import analytics2.EventHolder;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.common.WordAdapter;
import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.sync.AtokSyncIntentService;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import dialog.MessageDialogFragment;
import filesystem.FileResolver;
import fileutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * ユーザ辞書ユーティリティ
 */
public class DictionaryUtility extends ThemedListActivity implements WordRegisterDialog.Callback, MessageDialogFragment.DialogCallback {

    /**
     * 行インデクス
     */
    int selectedIndex;

    /**
     * ページインデクス
     */
    private int pageIndex;

    /**
     * ページ数
     */
    private int pageCount;

    /**
     * 単語ブラウザ
     */
    private ListView wordListView;
    /**
     * 表示ワード数
     */
    private TextView wordCountText;
    /**
     * ”ページ/全ページ数 ページ”表示用
     */
    private TextView pageInfoText;

    /**
     * ダイアログヘルパー
     */
    private DictionaryUtilityDialogHelper dictionary;
    /**
     * キャンセル ダイアログ処理追加有無
     */
    private Boolean cancelEnabled;

    /**
     * Single group id shared by every options and context menu item added here.
     */
    private static final int STATIC_ITEM_GROUP_ID = 0;

    /**
     * 1ページあたりの表示件数
     */
    private static final int PAGE_SIZE = 5000;

    /**
     * Menu item ids double as the action codes of handleMenuAction; MENU_ITEM_MODIFY_WORD is never
     * added to a menu and is reached only by tapping a list row.
     */
    private static final int MENU_ITEM_ADD_WORD = 1;
    private static final int MENU_ITEM_MODIFY_WORD = 2;
    private static final int MENU_ITEM_DELETE_WORD = 3;
    private static final int MENU_ITEM_EXPORT = 4;
    private static final int MENU_ITEM_IMPORT = 5;
    private static final int MENU_ITEM_DELETE_ALL = 6;
    private static final int MENU_ITEM_PREV_PAGE = 7;
    private static final int MENU_ITEM_NEXT_PAGE = 8;

    /**
     * Ids for the legacy showDialog mechanism; each id is also handed to
     * dictionary.createClickListener, so the helper decides what the positive button does.
     */
    private static final int DIALOG_DELETE_ALL = 13;
    private static final int DIALOG_DELETE = 14;
    private static final int DIALOG_IMPORT = 15;
    private static final int DIALOG_EXPORT = 16;
    private static final int DIALOG_RELACE_CONFIRM = 17;
    private static final int DIALOG_FAILED_IMPORT = 19;

    /**
     * The legacy codes 0 and 1 belong to the pre-API-29 FileChooser activity, codes 3 and 4 to the
     * document picker, and code 2 to the Importer activity's result.
     */
    private static final int REQUEST_CODE_IMPORT_LEGACY = 0;
    private static final int REQUEST_CODE_EXPORT_LEGACY = 1;
    private static final int REQUEST_CODE_IMPORTER = 2;
    private static final int REQUEST_CODE_IMPORT = 3;
    private static final int REQUEST_CODE_EXPORT = 4;

    /**
     * Creates the helper before restoreState and before reloadWords, because both depend on it and
     * on the views found here.
     */
    @Override
    public void onCreate(Bundle icicle) {
        LogHelper.logDebugTagged(this, "onCreate " + hashCode());
        super.onCreate(icicle);

        setContentView(R.layout.user_dictionary);
        //ツールバーの設定
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));

        dictionary = new DictionaryUtilityDialogHelper(this);

        wordCountText = (TextView) findViewById(R.id.UserWordsCount);
        wordListView = (ListView) findViewById(R.id.wordListView);
        wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int id, long logn) {
                // Converts the row within the current page into an index over the whole store: row
                // 12 on the second page (pageIndex 1) becomes 12 + 1 * 5000 = 5012.
                selectedIndex = id;
                selectedIndex = selectedIndex + pageIndex * PAGE_SIZE;
                handleMenuAction(MENU_ITEM_MODIFY_WORD);
            }
        });
        wordListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View listItem, int id, long logn) {
                // Only records the index and returns false, so the long click is not consumed and
                // the context menu still opens; onCreateContextMenu reads selectedIndex set here.
                selectedIndex = id;
                selectedIndex = selectedIndex + pageIndex * PAGE_SIZE;
                return false;
            }
        });
        wordListView.setOnCreateContextMenuListener(this);

        // A recreated activity gets back the helper state that onSaveInstanceState wrote with
        // saveState.
        if (null != icicle) {
            dictionary.restoreState(icicle);
        }

        pageInfoText = (TextView)findViewById(R.id.PageInfo);
        pageInfoText.setVisibility(View.VISIBLE);

        // The first load keeps the scroll position; onResume loads again right after and may
        // scroll to the top.
        reloadWords();

        // 互換性
        cancelEnabled = SystemUtils.isAtLeastApi29();

        //screen from
        String screen_from = getIntent().getStringExtra("screen_from");
        // Analytics falls back to "control_panel" when the caller gives no origin screen.
        if (screen_from == null) {
            screen_from = "control_panel";
        }
        Analytics analytics = Analytics.getInstance();
        EventHolder eventHolder = new EventHolder(Analytics.EventType.VIEW_SCREEN_USER_DIC_UTILITY);
        analytics.addParam(eventHolder, "screen_from", screen_from);
        analytics.sendEvent(eventHolder);
    }

    @Override
    protected void onDestroy() {
        LogHelper.logDebugTagged(this, "onDestroy " + hashCode());
        super.onDestroy();

        // Detaches the adapter so the list holds no words after the activity is gone.
        wordListView.setAdapter(null);
    }

    @Override
    protected void onResume() {
        LogHelper.logDebugTagged(this, "onResume " + hashCode());
        super.onResume();
        // Every resume re-reads the store, so words changed elsewhere show up, and jumps to the
        // top when the adapter reports a change.
        loadWords(true);

        if (getApplicationContext() instanceof BaseAtok) {
            ((BaseAtok) getApplicationContext()).notifyActivityResumed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // While the sync service runs, a message dialog is shown; the tag lookup keeps repeated
        // onStart calls from stacking a second copy.
        if (SystemUtils.isServiceRunning(this, AtokSyncIntentService.class.getCanonicalName())) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("AtokDialogFragment") != null) {
                return;
            }
            MessageDialogFragment.newInstance(getString(R.string.dialog_title_sync), getString(R.string.message_sync_executing_in_background), false)
                    .show(fm, "AtokDialogFragment");
        }
    }

    @Override
    protected void onPause() {
        LogHelper.logDebugTagged(this, "onPause " + hashCode());
        super.onPause();
        if (getApplicationContext() instanceof BaseAtok) {
            ((BaseAtok) getApplicationContext()).notifyActivityPaused();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogHelper.logDebugTagged(this, "onSaveInstanceState " + hashCode());
        super.onSaveInstanceState(outState);
        // すべてのSave
        dictionary.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // Back always finishes. Forward-delete acts only when a row has keyboard selection;
        // getSelectedItemPosition gives -1 otherwise, and the key is then left unhandled.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;
        case KeyEvent.KEYCODE_FORWARD_DEL:
            int delPosition = wordListView.getSelectedItemPosition();
            if (delPosition > -1) {
                selectedIndex = delPosition + pageIndex * PAGE_SIZE;
                return handleMenuAction(MENU_ITEM_DELETE_WORD);
            }
            break;
        }
        return false;
    }

    /**
     * 選択中のファイルが空であれば削除する
     */
    private void deleteEmptyFile() {
        // Reads the target's SIZE column and treats a missing row as size -1. The document is
        // deleted only when the size is exactly 0, so cancelling the export dialog does not leave
        // an empty file behind. A failed delete is only printed.
        Uri uri = dictionary.getTargetUri();
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor == null) {
            return;
        }
        int nameIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        long size = cursor.moveToFirst() ? cursor.getLong(nameIndex) : -1;
        cursor.close();
        if (size == 0) {
            try {
                DocumentsContract.deleteDocument(getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 次ページを表示
     * @return ページの切り替えに成功した場合にtrue
     */
    private boolean nextPage() {
        // Advances only while a later page exists; with pageCount 3 and pageIndex 2 it returns
        // false and nothing reloads.
        if ((pageIndex + 1) < pageCount) {
            pageIndex +=  1;
            loadWords(true);
            return true;
        }
        return false;
    }

    /**
     * 前ページを表示
     * @return ページの切り替えに成功した場合にtrue
     */
    private boolean previousPage() {
        // Steps back only from page 1 or later, then reloads with the scroll reset.
        if (pageIndex > 0) {
            pageIndex -=  1;
            loadWords(true);
            return true;
        }
        return false;
    }

    /**
     * インポート元／エクスポート先ファイルの選択画面を開く
     */
    private void startFileChooser(boolean isImport) {
        // Below API 29 the app's own FileChooser activity is used with extras for direction,
        // filter and title. Otherwise the document picker is opened for text/plain with an empty
        // suggested name.
        if (SystemUtils.isAtLeastApi29() == false) {
            Intent i = new Intent(getApplicationContext(), FileChooser.class);
            //Boolean型でインポートからの呼び出しか、エクスポートからの呼び出しか判断する
            //インポートがtrueでエクスポートがfalse
            i.putExtra("action", isImport);
            //fileFilter
            i.putExtra("filter", getResources().getStringArray(R.array.user_dic_filter));

            //インポート時とエクスポート時の仕様の違い
            i.putExtra("title", isImport ? R.string.open_file : R.string.user_dic_select_export);

            /*
             *  requestcodeにインポートに0、エクスポートに1を設定
             */
            startActivityForResult(i, (isImport ? REQUEST_CODE_IMPORT_LEGACY : REQUEST_CODE_EXPORT_LEGACY));
        } else {
            if (isImport) {
                FileChooser.startOpenDocument(this, "text/plain", REQUEST_CODE_IMPORT);
            }
            else {
                FileChooser.startCreateDocument(this, "text/plain", "", REQUEST_CODE_EXPORT);
            }
        }
    }

    /**
     * ファイル選択およびインポートの結果を受け取る
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.logDebugTagged(this, "onAcitivityResult");

        // The overwrite flag is cleared on every result and set again only when a legacy export
        // targets an existing file.
        dictionary.setOverwriteConfirmed(false);
        switch (requestCode) {
        // インポート
        case REQUEST_CODE_IMPORT_LEGACY:
            if (resultCode == RESULT_OK &&
                    data != null) {
                // A legacy import keeps both the path and a file URI, but the import dialog opens
                // only when the file exists.
                File f = FileUtils.getFileFromUri(data.getData());
                dictionary.setTargetFile(f.getPath());
                Uri uri = Uri.fromFile(f);
                dictionary.setTargetUri(uri);
                if (f.exists()) {
                    /*
                     * 指定したファイルが存在する場合、インポートダイアログを表示
                     */
                    showDialog(DIALOG_IMPORT);
                }
            }
            break;
        case REQUEST_CODE_EXPORT_LEGACY:
            if (resultCode == RESULT_OK &&
                    data != null) {
                File f = FileUtils.getFileFromUri(data.getData());
                // The name gets ".txt" appended unless its extension is exactly "txt": "words"
                // becomes "words.txt" and "a.csv" becomes "a.csv.txt".
                if (f != null) {
                    // エクスポート先ファイル名の拡張子が"txt"でない場合、拡張子をつける。
                    String ext = FileUtils.getExtension(f);
                    if(ext == null || ext.equals("txt") == false) {
                        f = new File(f.getPath() + ".txt");
                    }
                    Uri uri = Uri.fromFile(f);
                    dictionary.setTargetUri(uri);
                    // Tells the helper the chosen file already exists; the export dialog is shown
                    // either way.
                    if (f.exists()) {
                        dictionary.setOverwriteConfirmed(true);
                    }
                    dictionary.setTargetFile(f.getPath());
                    showDialog(DIALOG_EXPORT);
                }
            }
            break;
        case REQUEST_CODE_IMPORT:
            if(resultCode == RESULT_OK &&
                    data != null) {
                // The URI is stored even when null, but the dialog opens only for a non-null URI,
                // named by the display name FileResolver reports.
                Uri uri = data.getData();
                dictionary.setTargetUri(uri);
                if(uri != null) {
                    dictionary.setTargetFile(FileResolver.resolve(this, uri).getDisplayName());
                    showDialog(DIALOG_IMPORT);
                }
            }
            break;
        case REQUEST_CODE_EXPORT:
            if(resultCode == RESULT_OK &&
                    data != null) {
                Uri uri = data.getData();
                dictionary.setTargetUri(uri);
                if(uri != null) {
                    dictionary.setTargetFile(FileResolver.resolve(this, uri).getDisplayName());
                    showDialog(DIALOG_EXPORT);
                }
            }
            break;
        case REQUEST_CODE_IMPORTER:
            // Importer.finish always sets RESULT_OK, so any finished import run returns to page 0
            // and reloads with the scroll reset.
            if (resultCode == RESULT_OK) {
                pageIndex = 0;
                loadWords(true);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Required by MessageDialogFragment.DialogCallback; nothing needs to happen when the sync
     * message closes.
     */
    @Override
    public void onDialogDismissed() {
    }

    /**
     * ダイアログの生成
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity builds each managed dialog once per id and reuses it, so text that changes
        // between showings is set again in onPrepareDialog.
        LogHelper.logDebugTagged(this, "onCreateDialog : " + id);

        // The helper's listener is requested for every id, including ids that reach the default
        // branch.
        DialogInterface.OnClickListener clickListener = dictionary.createClickListener(id);

        switch (id) {
        case DIALOG_DELETE_ALL:
            return AlertDialogBuilder.newBuilder(this) .setTitle(R.string.user_dic_dlg_title)
                    .setMessage(R.string.user_dic_alert_delete_all)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, clickListener).create();
        case DIALOG_DELETE:
            return AlertDialogBuilder.newBuilder(this).setTitle(R.string.user_dic_dlg_title)
                    .setMessage(R.string.user_dic_alert_delete)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, clickListener).create();
        case DIALOG_EXPORT:
            {
                // Below API 29 both listeners stay null, so cancelling just dismisses the export
                // dialog.
                DialogInterface.OnCancelListener cancelListener = null;
                DialogInterface.OnClickListener negativeListener = null;
                if (cancelEnabled) {
                    // API:29 キャンセルでは、空ファイルを削除する
                    cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            deleteEmptyFile();
                        }
                    };
                    negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteEmptyFile();

                        }
                    };
                }
                View view = LayoutInflater.from(this)
                        .inflate(R.layout.dlg_export, null);
                return AlertDialogBuilder.newBuilder(this).setView(view).setTitle(R.string.user_dic_export)
                        .setPositiveButton(R.string.execute, clickListener)
                        .setNegativeButton(R.string.cancel, negativeListener)
                        .setOnCancelListener(cancelListener).create();
            }
        case DIALOG_IMPORT:
            {
                // The dlg_import layout, like dlg_export, must contain R.id.FileName, because
                // onPrepareDialog writes the target name there.
                View dlgView = LayoutInflater.from(this)
                        .inflate(R.layout.dlg_import, null);
                return AlertDialogBuilder.newBuilder(this) .setView(dlgView).setTitle(R.string.user_dic_import)
                        .setPositiveButton(R.string.register, clickListener)
                        .setNegativeButton(R.string.cancel, null).create();
            }
        case DIALOG_RELACE_CONFIRM:
            // Builds the first message here; onPrepareDialog rebuilds it because the cached dialog
            // would otherwise keep the first file name.
            String replaceMessage = dictionary.getTargetFile() + " "
                    + getString(R.string.confirm_overwrite_post);
            return AlertDialogBuilder.newBuilder(this)
                    .setTitle(R.string.user_dic_dlg_title)
                    .setMessage(replaceMessage)
                    .setPositiveButton(R.string.yes, clickListener)
                    .setNegativeButton(R.string.no, null).create();
        case DIALOG_FAILED_IMPORT:
            // No message is set here; onPrepareDialog fills in the helper's error message before
            // each showing.
            return AlertDialogBuilder.newBuilder(this) .setTitle(R.string.user_dic_dlg_title)
                    .setPositiveButton(R.string.ok, clickListener).create();
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * ダイアログの表示
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        LogHelper.logDebugTagged(this, "onPrepareDialog : " + id);
        super.onPrepareDialog(id, dialog);

        // Runs before every showing of a managed dialog, so the helper's current target and error
        // text reach dialogs that were created earlier.
        switch (id) {
        case DIALOG_EXPORT:
        case DIALOG_IMPORT:
            TextView tv = (TextView) dialog.findViewById(R.id.FileName);
            tv.setText(dictionary.getTargetFile());
            break;
        case DIALOG_RELACE_CONFIRM:
            String replaceMessage = dictionary.getTargetFile() + " "
                    + getString(R.string.confirm_overwrite_post);
            ((AlertDialog) dialog).setMessage(replaceMessage);
            break;
        case DIALOG_FAILED_IMPORT:
            ((AlertDialog) dialog).setMessage(dictionary.getErrorMsg());
            break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Depends on the long-click listener having set selectedIndex first. When no word exists
        // at that index, no header or item is added.
        UserDictionaryStore store = UserDictionaryStore.open(this);
        Word translation = store.getWord(selectedIndex);
        store.close();
        if (null == translation) {
            return;
        }
        LinearLayout titleView = (LinearLayout) getLayoutInflater().inflate(R.layout.list_menu_item_layout, null);
        ((TextView)titleView.findViewById(R.id.alertTitle)).setText(translation.getDisplayText());
        menu.setHeaderView(titleView);
        menu.add(STATIC_ITEM_GROUP_ID,
                MENU_ITEM_DELETE_WORD, 2, R.string.delete).setIcon(android.R.drawable.ic_menu_delete).setShortcut('3', 'D');
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return handleMenuAction(item.getItemId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        LogHelper.logInfoTagged(this, "onCreateOptionsMenu");

        // Menu.FIRST is 1, so "add" gets order 1 and the other items use the fixed orders 4 to 8.
        final int baseId = Menu.FIRST;

        // Clearing first keeps a second call from adding duplicate ids.
        menu.clear();

        // Add, Import, Export, DeleteAll
        menu.add(STATIC_ITEM_GROUP_ID, MENU_ITEM_ADD_WORD, baseId + 0,
                R.string.add).setIcon(android.R.drawable.ic_menu_add).setEnabled(true).setShortcut('1', 'n');
        menu.add(STATIC_ITEM_GROUP_ID,
                MENU_ITEM_DELETE_ALL, 4,
                R.string.delete_all).setIcon(android.R.drawable.ic_menu_delete).setShortcut('4', 'a');
        menu.add(STATIC_ITEM_GROUP_ID,
                MENU_ITEM_IMPORT, 5,
                R.string.user_dic_import).setIcon(android.R.drawable.ic_menu_set_as).setShortcut('7','u');
        menu.add(STATIC_ITEM_GROUP_ID,
                MENU_ITEM_EXPORT, 6,
                R.string.user_dic_export)
                .setIcon(android.R.drawable.ic_menu_save).setShortcut('8','t');
        menu.add(STATIC_ITEM_GROUP_ID,
                MENU_ITEM_PREV_PAGE, 7,
                R.string.prev_page);
        menu.add(STATIC_ITEM_GROUP_ID,
                MENU_ITEM_NEXT_PAGE, 8,
                R.string.next_page);
        updateMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuAction(item.getItemId());
    }

    // メニュー メニュー表示直前
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        LogHelper.logInfoTagged(this, "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);

        // 登録数によってメニューを表示ON/OFF
        updateMenuItems(menu);

        // falseを返すと表示されない
        return true;
    }

    /**
     * メニュー項目の有効状態の更新
     */
    private void updateMenuItems(Menu menu) {
        // getCount covers only the current page's words; delete-all and export are enabled when
        // that page is not empty.
        final int n = wordListView.getCount();
        boolean enable = n > 0;

        menu.findItem(MENU_ITEM_DELETE_ALL).setEnabled(enable);
        menu.findItem(MENU_ITEM_EXPORT).setEnabled(enable);
        menu.findItem(MENU_ITEM_PREV_PAGE).setEnabled(pageIndex > 0);
        // pageCount is 0 whenever all words fit on one page, so "next" stays disabled then.
        menu.findItem(MENU_ITEM_NEXT_PAGE).setEnabled((pageIndex + 1) < pageCount);
    }

    /**
     * Returns true for every action it handles, except the page actions, which return whether the
     * page actually changed; unknown ids return false.
     */
    boolean handleMenuAction(int action) {

        switch (action) {
        case MENU_ITEM_ADD_WORD:
            WordRegisterDialog.newRegistration().show(getSupportFragmentManager(), WordRegisterDialog.TAG);
            return true;

        case MENU_ITEM_DELETE_ALL:
            showDialog(DIALOG_DELETE_ALL);
            return true;

        case MENU_ITEM_IMPORT:
            startFileChooser(true);
            return true;

        case MENU_ITEM_EXPORT:
            startFileChooser(false);
            return true;
        case MENU_ITEM_MODIFY_WORD:
            // Looks the word up again by its store index. When none is found, no dialog opens, but
            // the action still counts as handled.
            UserDictionaryStore store = UserDictionaryStore.open(this);
            final Word modifyWord = store.getWord(selectedIndex);
            store.close();
            if (modifyWord != null) {
                WordRegisterDialog.newModification(selectedIndex, modifyWord).show(getSupportFragmentManager()
                        ,WordRegisterDialog.TAG);
            }
            return true;
        case MENU_ITEM_DELETE_WORD:
            // Only asks for confirmation; the delete itself follows the dialog's positive button.
            showDialog(DIALOG_DELETE);
            return true;
        case MENU_ITEM_PREV_PAGE:
            return previousPage();
        case MENU_ITEM_NEXT_PAGE:
            return nextPage();
        }
        return false;
    }

    /**
     * Index -1 asks the store to delete every entry. The toast appears only when no
     * IllegalStateException was thrown, and the view reloads with the scroll reset in both cases.
     */
    public void deleteAllWords() {
        UserDictionaryStore store = null;
        try {
            store = UserDictionaryStore.open(this);
            // -1 で全件削除
            store.deleteEntry(-1);
            showToast(R.string.user_dic_done_delete_all);
        } catch (IllegalStateException e) {
            // The store reports its I/O errors wrapped in IllegalStateException.
            LogHelper.logErrorTagged("DictionaryUtilities", "Menu - DeleteAll");
        } finally {
            if (null != store) {
                store.close();
            }
        }
        loadWords(true);
    }

    public void deleteSelectedWord() {
        UserDictionaryStore store = null;
        try {
            store = UserDictionaryStore.open(this);
            // Guards against an index at or past the end of the store, which would otherwise
            // delete a wrong or missing entry.
            if (store.getCount() > selectedIndex) {
                store.deleteEntry(selectedIndex);
            }
        } catch (IllegalStateException e) {
            // The store reports its I/O errors wrapped in IllegalStateException.
            LogHelper.logErrorTagged("DictionaryUtilities", "Menu - Delete");
        } finally {
            if (null != store) {
                store.close();
            }
        }
        // Reloads without resetting the scroll, so the user stays near the deleted row.
        reloadWords();
    }

    /**
     * Reloads while keeping the scroll position; use loadWords(true) to jump back to the top.
     */
    void reloadWords() {
        loadWords(false);
    }

    /**
     * 表示の更新
     */
    void loadWords(boolean updateScrollPosition) {
        // The count must be handled first, because updateCountDisplay sets pageCount and may reset
        // pageIndex, and populateList reads pageIndex.
        UserDictionaryStore store = UserDictionaryStore.open(this);
        updateCountDisplay(store.getCount());
        populateList(store, updateScrollPosition);
        store.close();
    }

    private void updateCountDisplay(int entriesCount) {
        final Resources res = getResources();
        String user_dic_words_count_post = res.getString(R.string.user_dic_word_count_post);
        String text = Integer.toString(entriesCount) + user_dic_words_count_post;
        wordCountText.setText(text);
        wordCountText.invalidate();
        // Rounds the page count up: 12001 words give 12001 / 5000 = 2, 2 * 5000 = 10000 < 12001,
        // so 3 pages and "1/3" on the first page. Exactly 10000 words stay at 2 pages, and 5000 or
        // fewer take the else branch.
        if (entriesCount > PAGE_SIZE) {
            int n = entriesCount/PAGE_SIZE;
            if ((n * PAGE_SIZE) < entriesCount) {
                n = n + 1;
            }
            pageCount = n;
            String page = res.getString(R.string.page);
            String pageInfoTextText = String.valueOf(pageIndex+1) + "/" + String.valueOf(n) + " " + page;
            pageInfoText.setText(pageInfoTextText);
            pageInfoText.invalidate();
        } else {
            // With a single page, paging resets to page 0 and the page label is blanked.
            pageIndex = 0;
            pageCount = 0;
            pageInfoText.setText("");
            pageInfoText.invalidate();
        }
    }

    /**
     * ワード一覧の表示
     */
    private void populateList(UserDictionaryStore store, boolean updateScrollPosition) {
        List<Word> wordList = new ArrayList<Word>();
        // Requests all PAGE_SIZE indexes of the page and skips nulls, so the last page holds only
        // the words that exist.
        final int endIndex = (pageIndex * PAGE_SIZE) + PAGE_SIZE;
        for (int i = pageIndex * PAGE_SIZE; i < endIndex; ++i) {
            final Word word = store.getWord(i);
            if (word != null) {
                wordList.add(word);
            }
        }
        ListAdapter adapter = wordListView.getAdapter();
        if (adapter instanceof WordAdapter) {
            // setWords reports whether the list changed; only then, and only when asked, does the
            // list jump to the top.
            final boolean updated = ((WordAdapter) adapter).setWords(wordList);
            if (updated && updateScrollPosition) {
                wordListView.setSelectionFromTop(0, 0);
            }
        } else {
            // The first load creates the adapter; later loads reuse it through setWords.
            WordAdapter adapter1 = new WordAdapter(this, R.layout.word_cell, wordList);
            wordListView.setAdapter(adapter1);
        }
    }

    public void showToast(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    // インポート／エクスポート処理画面の起動
    void startExportOrImport(boolean isExport) {
        // Export is started without waiting for a result. Import passes the helper's two flags and
        // uses REQUEST_CODE_IMPORTER, so onActivityResult can reload afterwards.
        Intent intent = new Intent(getApplicationContext(), isExport ? Exporter.class : Importer.class);
        if (isExport) {
            intent.putExtra("target_uri", dictionary.getTargetUri().toString());
            startActivity(intent);
        } else {
            intent.putExtra("ignore_auto", dictionary.isIgnoreAutoWords());
            intent.putExtra("register", dictionary.isRegister());
            intent.putExtra("target_uri", dictionary.getTargetUri().toString());
            startActivityForResult(intent, REQUEST_CODE_IMPORTER);
        }
    }

    @Override
    public void showError(int stringId) {
        // The request_cooperation id gets its own dialog with the cooperation view; any other id
        // becomes a plain error message.
        if (stringId != R.string.request_cooperation) {
            AlertDialogBuilder.newBuilder(this).setTitle(R.string.word_reg_error_dlg).setMessage(stringId)
                    .setPositiveButton(R.string.ok, null).setCancelable(true).show();
        } else {
            AlertDialogBuilder.newBuilder(this).setTitle(R.string.request_cooperation)
                    .setView(WordRegisterDialog.createCooperationView(this)).setPositiveButton(R.string.close, null).show();
        }
    }

    @Override
    public void onRegisterConfirmed() {
        // A word registered or modified through WordRegisterDialog is shown without resetting the
        // scroll.
        reloadWords();
    }

    @Override
    // Dialog から呼び出されるので必要
    public void onCloseRequested() {
        // WordRegisterDialog.Callback can ask for the whole screen to close.
        finish();
    }
}
