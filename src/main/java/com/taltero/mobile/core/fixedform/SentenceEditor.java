/*
 * Activity that edits one fixed-form sentence row through a content provider URI. With ACTION_EDIT
 * it opens the given row; otherwise it inserts an empty row into the intent's URI and returns that
 * row's URI as the result action. Edits live in the widgets and fields until onPause writes title,
 * content and category back to the row, and onDestroy deletes the row when it ends with empty
 * content or no usable title. A stored title ending in a tab means none was set, and the title is
 * then derived from the first non-blank content line. The Up button restores the original values
 * before that final write.
 */
package com.taltero.mobile.core.fixedform;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import analytics2.Analytics;
import dialogs.AlertDialogBuilder;

import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.common.EmojiSupport;
import com.welralin.atokmobile2.pv.service.R;

public final class SentenceEditor extends ThemedListActivity {
    /**
     * Menu items and dialogs share these ids, but they are paired crosswise: the DELETE menu item
     * opens dialog SAVE, which asks whether to delete, and saving empty content opens dialog
     * DELETE, which shows the minimum-length message.
     */
    private static final int TITLE = 1;
    private static final int CATEGORY = 2;
    private static final int SAVE = 3;
    private static final int DELETE = 4;
    private static final int ERRTITLELENGTH = 5;

    private Uri uri;
    private EditText contentEditor;
    private TextView titleView;
    private Spinner categorySpinner;
    private SimpleCursorAdapter categoryAdapter;
    private long sentenceId;
    private long categoryId;
    /**
     * null means no explicit title, so the display title is derived from the content.
     */
    private String title;
    private boolean isNew;
    /**
     * Set by the Up button so that onPause and onDestroy use originalContent instead of the
     * editor's text.
     */
    private boolean restoreOriginal;
    /**
     * Values from when the row was first loaded, carried across recreation in the saved state. Up
     * uses them to undo changes, and onPause uses originalCategoryId to tell that the sentence has
     * moved.
     */
    private long originalCategoryId;
    private String originalContent;
    private String originalTitle;

    /**
     * Without an explicit title, it skips blank lines and uses the first non-blank line, trimmed
     * and cut to 30 chars. For "\n  Hi there\nmore" it returns "Hi there". If no newline-ended
     * line has text, the part after the last newline is used, so "\n\n" gives "".
     */
    private String getDisplayTitle() {
        if(title != null) {
            return title;
        } else {
            String content = contentEditor.getText().toString();
            String first = "";
            int lineBegin = 0;
            int lineEnd = content.indexOf('\n');
            while(lineEnd >= 0) {
                first = content.substring(lineBegin, lineEnd).trim();
                if(first.length() <= 0) {
                    lineBegin = lineEnd + 1;
                    lineEnd = content.indexOf('\n', lineEnd + 1);
                } else {
                    break;
                }
            }
            if(first.length() == 0) {
                first = content.substring(lineBegin);
            }
            // The cut comes before the final trim, so a fallback line with leading spaces can end
            // up shorter than 30 visible chars.
            if(first.length() > 30) {
                first = first.substring(0, 30);
            }
            return first.trim();
        }
    }

    private void updateView() {
        if (isNew) {
            String label = getString(R.string.ffs_title_new);
            if (title == null) {
                titleView.setText(label);
            } else {
                titleView.setText(label + " - " + title);
            }
        } else {
            String label = getString(R.string.ffs_title_edit);
            titleView.setText(label + " - " + getDisplayTitle());
        }
        // The spinner entry is found by scanning the category cursor for categoryId; if no row
        // matches, the selection is left as it was.
        Cursor cursor = categoryAdapter.getCursor();
        int cursorCount = cursor.getCount();
        int idIndex = cursor.getColumnIndex("_id");
        cursor.moveToFirst();
        for(int i = 0; i < cursorCount; i++) {
            if(categoryId == cursor.getLong(idIndex)) {
                categorySpinner.setSelection(i);
                break;
            }
            cursor.moveToNext();
        }
        // Dropping the cached CATEGORY dialog makes the next showDialog rebuild it, because its
        // list leaves out the current categoryId.
        removeDialog(CATEGORY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreOriginal = false;
        Intent intent = getIntent();

        // ACTION_EDIT edits an existing row; any other action creates one.
        if(Intent.ACTION_EDIT.equals(intent.getAction())) {
            isNew = false;
            uri = intent.getData();
        } else {
            isNew = true;
            // After recreation, the row inserted earlier is reused from the saved state instead of
            // inserting another. The URI is saved only when the content was non-empty.
            if(savedInstanceState != null) {
                String originalUriString = savedInstanceState.getString("original_uri");
                if(originalUriString != null) {
                    uri = Uri.parse(originalUriString);
                }
            }
            if(uri == null && (uri = getContentResolver().insert(intent.getData(), null)) == null) {
                LogHelper.logWarningTagged(this, "onCreate : uri not specified.");
                finish();
                return;
            }
            // The caller receives the new row's URI as the result intent's action string.
            Intent result = new Intent().setAction(uri.toString());
            setResult(RESULT_OK, result);
        }
        setContentView(R.layout.sentence_editor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The row is read back from the provider even on recreation, so it reflects what the last
        // onPause wrote.
        Cursor cursor = SystemUtils.queryContent(this, uri, FixedFormContract.SENTENCE_PROJECTION, null, null, null);
        if(cursor == null) {
            LogHelper.logWarningTagged(this, "onCreate : cursor not found.");
            finish();
            return;
        }
        if(!cursor.moveToFirst()) {
            LogHelper.logWarningTagged(this, "onCreate : cursor could not move to first.");
            cursor.close();
            finish();
            return;
        }

        int idIndex = cursor.getColumnIndexOrThrow("_id");
        int contentIndex = cursor.getColumnIndexOrThrow("content");
        int titleIndex = cursor.getColumnIndexOrThrow("title");
        int categoryIndex = cursor.getColumnIndexOrThrow("category");

        sentenceId = cursor.getLong(idIndex);

        String content = cursor.getString(contentIndex);
        title = cursor.getString(titleIndex);
        // A trailing tab marks a title derived from the content
        if(title.endsWith("\t")) {
            title = null;
        }
        categoryId = cursor.getLong(categoryIndex);

        cursor.close();

        contentEditor = (EditText) findViewById(R.id.Editor);
        if(EmojiSupport.isAvailable()) {
            final Bundle extra = contentEditor.getInputExtras(true);
            extra.putBoolean("notAllowEmoji", true);
        }
        titleView = (TextView) findViewById(R.id.Title);
        // On first creation the editor is filled and the originals are recorded. On recreation the
        // originals come from the bundle, and setTextKeepState keeps the editor's selection.
        if(savedInstanceState == null) {
            contentEditor.setText(content);
            // selectAll followed by setSelection(0) leaves the caret at the start with nothing
            // selected.
            contentEditor.selectAll();
            contentEditor.setSelection(0);
            originalContent = content;
            originalTitle = title;
            originalCategoryId = categoryId;
        } else {
            contentEditor.setTextKeepState(content);
            originalContent = savedInstanceState.getString("original_cotnent");
            originalTitle = savedInstanceState.getString("original_title");
            originalCategoryId = savedInstanceState.getLong("original_category");
        }

        categorySpinner = (Spinner) findViewById(R.id.CategoryList);

        // Categories are ordered by _id, so spinner positions follow id order.
        Cursor c = SystemUtils.queryContent(this, BaseSentenceProvider.categoriesUri, FixedFormContract.CATEGORY_PROJECTION, null, null, "_id");
        if (c == null) {
            finish();
            return;
        }
        categoryAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c,
                new String[] { "title" }, new int[] {
                        android.R.id.text1 }, 0);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setPrompt(getString(R.string.ffs_change_category_title));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                // A spinner pick only sets categoryId; the row itself changes in onPause.
                categoryId = categoryAdapter.getItemId(position);
                removeDialog(CATEGORY);
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });
        updateView();
    }

    private DialogInterface.OnClickListener titleDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            android.app.Dialog dlg = (android.app.Dialog) dialog;
            EditText editor = (EditText) dlg.findViewById(R.id.Title);
            // A blank entry clears the explicit title, so the derived one is used again, and the
            // empty-title error is shown.
            title = editor.getText().toString().trim();
            if(title.length() == 0) {
                title = null;
                showDialog(ERRTITLELENGTH);
            }
            updateView();
        }
    };

    private DialogInterface.OnClickListener categoryDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // The position in the dialog's list, which leaves out the current category, is passed
            // to FixedFormDb.moveToCategory with this sentence's id, and its return value becomes
            // categoryId.
            categoryId = FixedFormDb.moveToCategory(SentenceEditor.this, categoryId, which,
                    new long[] { sentenceId });
            updateView();
        }
    };

    private DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Emptying the editor makes onPause store empty content and onDestroy delete the row.
            contentEditor.setText("");
            finish();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TITLE:
            // The layout is inflated once when the dialog is created; onPrepareDialog refills its
            // field each time it is shown.
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.dlg_edit_title, null);
            return AlertDialogBuilder.newBuilder(this)
                    .setTitle(R.string.ffs_edit_title).setView(textEntryView).setPositiveButton(R.string.ok,
                            titleDialogListener).setNegativeButton(R.string.cancel,
                            null).create();
        case CATEGORY:
            // The query leaves out the current category by id, which is why the listeners remove
            // this cached dialog after categoryId changes.
            Cursor cursor = SystemUtils.queryContent(this, BaseSentenceProvider.categoriesUri, new String[] { "_id",
                    "title" },
                    "_id <> " + categoryId, null, null);
            if (cursor == null) {
                AlertDialogBuilder.newBuilder(this)
                        .setTitle(R.string.ffs_editor_label).setMessage(R.string.err_db_access).create();
                Analytics.getInstance().logError(Analytics.EventType.ERROR_FIXED_FORM_REGISTER, getString(R.string.err_db_access), null);
            }
            return AlertDialogBuilder.newBuilder(this).setTitle(R.string.ffs_change_category_title)
                    .setCursor(cursor, categoryDialogListener, "title").create();
        case SAVE:
            return AlertDialogBuilder.newBuilder(this)
                    .setTitle(R.string.ffs_editor_label).setMessage(R.string.ffs_msg_delete_this)
                    .setPositiveButton(R.string.yes, deleteDialogListener)
                    .setNegativeButton(R.string.no, null).create();
        case DELETE:
            return AlertDialogBuilder.newBuilder(this)
                    .setTitle(R.string.ffs_editor_label).setMessage(R.string.err_sentence_length_min)
                    .setPositiveButton(R.string.ok, null).create();
        case ERRTITLELENGTH:
            return AlertDialogBuilder.newBuilder(this)
                    .setTitle(R.string.ffs_editor_label).setMessage(R.string.err_title_length_min)
                    .setPositiveButton(R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, SAVE, 0, R.string.save)
                .setShortcut('1', 's').setIcon(android.R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, TITLE, 0, R.string.ffs_edit_title).setShortcut('1', 't').setIcon(
                android.R.drawable.ic_menu_edit);
        menu.add(0, CATEGORY, 0, R.string.ffs_change_category_title).setShortcut('2', 'c').setIcon(
                android.R.drawable.ic_menu_set_as);
        // Delete is offered only for existing sentences; a new one is discarded by onDestroy if it
        // is left empty.
        if(!this.isNew) {
            menu.add(0, DELETE, 0, R.string.delete).setShortcut('4', 'd').setIcon(
                    android.R.drawable.ic_menu_delete);
        }
        return true;
    }

    /**
     * Runs after onPause has written the row. If content is empty or no title can be derived, the
     * row is deleted, though a configuration change keeps it for the recreated editor. The result
     * becomes RESULT_CANCELED for a new sentence and RESULT_OK for an edited one.
     */
    @Override
    protected void onDestroy() {
        // contentEditor is null when onCreate finished before reaching it, and there is then no
        // edit to check.
        if(contentEditor != null) {
            String content = restoreOriginal ? originalContent : contentEditor.getText().toString();
            String dispTitle = getDisplayTitle();
            // A configuration change keeps the row for the recreated editor, except the empty row
            // of a new sentence: onSaveInstanceState saves no URI for it, so a fresh row is inserted.
            if((content.length() == 0 || dispTitle.length() == 0)
                    && (!isChangingConfigurations() || isNew && content.length() == 0)) {
                setResult(isNew ? RESULT_CANCELED : RESULT_OK);
                getContentResolver().delete(uri, null, null);
            }
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case TITLE:
            showDialog(TITLE);
            break;
        case CATEGORY:
            showDialog(CATEGORY);
            break;
        case SAVE:
            // Saving only calls finish: the write happens in onPause, and these checks match the
            // rule onDestroy uses to delete the row.
            if(contentEditor.length() <= 0) {
                showDialog(DELETE);
            } else {
                String titleString = getDisplayTitle();
                if(titleString.length() == 0) {
                    showDialog(ERRTITLELENGTH);
                } else {
                    finish();
                }
            }
            break;
        case DELETE:
            showDialog(SAVE);
            break;
        case android.R.id.home:
            // Up reverts title, category and content together; restoreOriginal makes onPause write
            // originalContent and onDestroy check it.
            categoryId = originalCategoryId;
            restoreOriginal = true;
            title = originalTitle;
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Runs on every pause, not only on exit, so the row always matches the editor and the
        // pending title and category.
        String content = restoreOriginal ? originalContent : contentEditor.getText().toString();
        ContentValues values = new ContentValues();
        String titleString = title;
        if(titleString == null) {
            // Putting the content back into the editor lets getDisplayTitle derive the title from
            // it, which matters when restoreOriginal has swapped in originalContent.
            contentEditor.setText(content);
            // The trailing tab marks the title as derived; onCreate turns it back into null.
            titleString = getDisplayTitle() + '\t';
        }
        values.put("title", titleString);
        values.put("content", content);
        values.put("category", categoryId);
        // A sentence in a different category from the one it was loaded with gets sort_index one
        // above FixedFormDb.nextSortIndex for that category; otherwise sort_index is left
        // untouched.
        if (originalCategoryId != categoryId) {
            values.put("sort_index",
                    FixedFormDb.nextSortIndex(this, categoryId) + 1);
        }
        getContentResolver().update(uri, values, null, null);
        super.onPause();
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TITLE) {
            EditText editor = (EditText) dialog.findViewById(R.id.Title);
            // Uses the same 30-char cap as a derived title.
            editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
            editor.setText(getDisplayTitle());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("original_title", originalTitle);
        outState.putString("original_cotnent", originalContent);
        outState.putLong("original_category", originalCategoryId);
        // Saved only when there is content. onCreate reads it back only for new sentences, because
        // ACTION_EDIT takes the URI from the intent.
        if(contentEditor.getText().toString().length() > 0) {
            outState.putString("original_uri", uri.toString());
        }
    }

}
