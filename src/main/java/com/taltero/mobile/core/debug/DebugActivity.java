/*
 * Screen that lists every default shared preference with its type and value, and lets the user
 * edit, delete or add entries. A tap or a long press sets selectedEntry, which the edit dialogs
 * (ids 1 and 2) and the delete context menu then read. The options menu opens the add dialog (3),
 * the missing-key picker (4) or the progress dialogs (10, 11). Dialogs are managed through
 * showDialog: onCreateDialog builds each one once and onPrepareDialog refreshes it before every
 * show. A DialogClickListener bound to each dialog id sends button presses back to write
 * preferences and refresh the adapter.
 */
package com.taltero.mobile.core.debug;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

public final class DebugActivity extends Activity implements AdapterView.OnItemClickListener {

    /** 追加可能なキーリスト */
    private String[] missingKeys;

    /** 選択されたエントリ */
    private PreferenceEntry selectedEntry;

    /** ListViewのアダプタ */
    private PreferenceAdapter adapter;

    /*-----------------------------------------------------------------------*/
    /*                         Activity interface                             */
    /*-----------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug);
        ListView listView = (ListView) findViewById(R.id.List);
        // Registers the activity, so long-pressing a row opens the delete context menu.
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Remembers which row was pressed, then returns false so the long press still goes
                // on to open the context menu.
                selectedEntry = (PreferenceEntry) adapter.getItem(position);
                return false;
            }
        });

        // The adapter loads and sorts all preferences in its constructor, so the list is filled at
        // this point.
        adapter = new PreferenceAdapter(this, R.layout.debug_item, R.id.key);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Managed dialogs 1 and 2 are rebuilt after a restart and read selectedEntry.
        if (savedInstanceState != null) {
            String selectedKey = savedInstanceState.getString("selected_key");
            if (selectedKey != null) {
                // The saved key is looked up in the freshly loaded list. If that key no longer
                // exists, selectedEntry stays null.
                for (int i = 0; i < adapter.getCount(); i++) {
                    PreferenceEntry entry = (PreferenceEntry) adapter.getItem(i);
                    if (selectedKey.equals(entry.key)) {
                        selectedEntry = entry;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the key is saved, because the entries are rebuilt from preferences on restart.
        if (selectedEntry != null) {
            outState.putString("selected_key", selectedEntry.key);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Each dialog gets its own listener holding its id, so onClick knows which dialog fired.
        DialogInterface.OnClickListener listener = new DialogClickListener(id);
        switch (id) {
        // Progress dialogs 10 and 11 only show a message. No buttons are added here.
        case 10: {
            String title = getString(R.string.debug_exporting_data);
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(title);
            return dialog;
        }
        case 11: {
            String title = getString(R.string.debug_importing_data);
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(title);
            return dialog;
        }

        case 1: {
            // selectedEntry must be set before dialog 1 or 2 is shown. onPrepareDialog refreshes
            // this title on later shows.
            String title = selectedEntry.key;
            View editTitle = LayoutInflater.from(this).inflate(R.layout.dlg_edit_title, null);
            return AlertDialogBuilder.newBuilder(this)
                    .setTitle(title)
                    .setView(editTitle)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
        case 2: {
            String title = selectedEntry.key;
            LayoutInflater.from(this).inflate(R.layout.dlg_edit_title, null);
            return AlertDialogBuilder.newBuilder(this)
                    .setTitle(title)
                    .setItems(R.array.setting_boolean, listener)
                    .create();
        }
        case 4: {
            // The missing keys are computed only when the dialog is created. removeDialog(4) in
            // the click handler forces a fresh list next time.
            missingKeys = MissingKeyFinder.findMissingKeys(adapter);
            return AlertDialogBuilder.newBuilder(this)
                    .setTitle(R.string.debug_add_hide)
                    .setItems(missingKeys, listener)
                    .create();
        }
        case 3: {
            AddEntryDialog dialog = new AddEntryDialog(this);
            // -1 and -2 are the positive and negative button ids. The OK button runs buildEntry
            // through the listener, and Cancel only closes.
            dialog.setButton(-1, getString(R.string.ok), listener);
            dialog.setButton(-2, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
            return dialog;
        }
        }
        // Any other id goes to the base class.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        switch (id) {
        case 3: {
            AddEntryDialog newDialog = (AddEntryDialog) dialog;
            // Cleared before every show. When the dialog is opened from the missing-key picker,
            // the key arrives under "bundle_key" and is filled in.
            newDialog.reset();
            if (args != null) {
                String key = args.getString("bundle_key");
                newDialog.setKey(key);
            }
            break;
        }
        case 1:
            dialog.setTitle(selectedEntry.key);
            EditText editText = (EditText) dialog.findViewById(R.id.Title);

            // Matches the input type to the entry's type. Booleans go to dialog 2 instead, so the
            // default case covers STRING and OBJECT.
            switch (selectedEntry.type) {
            case INTEGER:
            case LONG:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;

            case FLOAT:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;

            default: {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            }
            }
            // Adds a flag to the field's input extras bundle, which the input method can read.
            editText.getInputExtras(true).putBoolean("notAllowEmoji", true);
            // Fills in the current value as text; for example, a Long 42 shows "42".
            editText.setText(selectedEntry.value.toString());
            break;

        case 2:
            dialog.setTitle(selectedEntry.key);
            break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Menu ids from onCreateOptionsMenu map to dialogs: 1 opens add (3), 2 opens the
        // missing-key picker (4), and 10 and 11 open the progress dialogs with the same ids.
        case 1:
            showDialog(3);
            return true;
        case 2:
            showDialog(4);
            return true;
        case 10:
            showDialog(10);
            return true;
        case 11:
            showDialog(11);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * コンテキストメニューの生成
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 3 is handled by onContextItemSelected.
        menu.add(0, 3, 1, R.string.delete);
    }

    /**
     * コンテキストメニューのアイテムが選択されたときのリスナ
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 3: {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            // Removes the key from preferences first, then drops the entry from the adapter so the
            // list matches storage.
            editor.remove(selectedEntry.key);
            editor.commit();
            adapter.remove(selectedEntry);
            break;
        }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first, so repeated calls do not add the items twice.
        menu.clear();
        menu.add(0, 1, 1, R.string.add_new).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, 2, 1, R.string.debug_add_hide).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, 10, 1, R.string.debug_export_data).setIcon(android.R.drawable.ic_menu_save);
        menu.add(0, 11, 1, R.string.debug_import_data).setIcon(android.R.drawable.ic_menu_set_as);
        return super.onCreateOptionsMenu(menu);
    }

    /*-----------------------------------------------------------------------*/
    /*                     OnItemClickListener interface                      */
    /*-----------------------------------------------------------------------*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedEntry = (PreferenceEntry) adapter.getItem(position);
        // Booleans get the two-choice list dialog, and all other types get the text edit dialog.
        if (selectedEntry.type == ValueType.BOOLEAN) {
            showDialog(2);
        } else {
            showDialog(1);
        }
    }

    /*-----------------------------------------------------------------------*/
    /*                     DialogInterface.OnClickListener                    */
    /*-----------------------------------------------------------------------*/
    final private class DialogClickListener implements DialogInterface.OnClickListener {

        private final int dialogId;

        public DialogClickListener(int id) {
            dialogId = id;
        }

        /**
         * EditTextから文字列を得る
         */
        private String getInputText(Dialog dialog) {
            // Dialog 1's layout holds the EditText with id Title. Newlines become spaces, so
            // "a\nb" becomes "a b".
            String newText = ((EditText) dialog.findViewById(R.id.Title)).getText().toString();
            return newText.replaceAll("\n", " ");
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (dialogId) {
            case 1: {
                String newText = getInputText((Dialog) dialog);
                // Empty input leaves the value unchanged.
                if (newText.length() <= 0) {
                    return;
                }
                // setFromText writes the preference only when the text parses for the entry's
                // type, and the list is redrawn only then.
                if (selectedEntry.setFromText(DebugActivity.this, newText)) {
                    adapter.notifyDataSetInvalidated();
                }
                break;
            }

            case 2:
                // Item 0 of the list is taken as true and any other item as false.
                if (selectedEntry.setBoolean(DebugActivity.this, which == 0)) {
                    adapter.notifyDataSetInvalidated();
                }
                break;

            case 3:
                // buildEntry validates and writes the entry. It returns null on any rejection, and
                // then the list is left as it was.
                PreferenceEntry newEntry = ((AddEntryDialog) dialog).buildEntry();
                if (newEntry != null) {
                    adapter.add(newEntry);
                    adapter.notifyDataSetInvalidated();
                }
                break;

            case 4: {
                // Removing the picker makes the next showDialog(4) rebuild it with a fresh
                // missing-key list. The chosen key is passed on to fill in the add dialog.
                removeDialog(4);
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key", missingKeys[which]);
                showDialog(3, bundle);
                break;
            }

            }
        }
    }
}
