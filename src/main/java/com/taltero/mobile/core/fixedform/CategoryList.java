/*
 * Shows the fixed-form categories other than id 1 and lets the user add, rename and delete them
 * through numbered managed dialogs. onCreate queries the provider once and keeps the cursor.
 * loadCategories requeries it and rebuilds the parallel titles and categoryIds lists, so one list
 * position indexes both. Click and long-click store that position in selectedPosition, which the
 * dialogs, the context menu and CategoryDialogListener read later. Every change goes through the
 * provider's content URIs and is followed by loadCategories.
 */
package com.taltero.mobile.core.fixedform;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public final class CategoryList extends ThemedListActivity {
	/**
	 * adapter, titles and categoryIds are rebuilt together in loadCategories; list position i
	 * refers to titles[i] and categoryIds[i].
	 */
	private ArrayAdapter adapter;
	private Cursor cursor;
	private List categoryIds;
	private List titles;
	private ListView listView;
	/**
	 * Set by click or long-click before any dialog or context menu that acts on one category reads
	 * it.
	 */
	private int selectedPosition;
	
	/**
	 * Static; onPrepareDialog sets it to empty for an add and to the current title for a rename,
	 * and onClick skips saving when the entered title equals it.
	 */
	private static String originalTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.logDebugTagged(this, "onCreate " + hashCode());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sentence_list);
		final Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		listView = (ListView) findViewById(R.id.List);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The default category (id 1) is not listed.
		String selection = "_id <> 1";
		// The cursor stays open for the activity's life and is closed in onDestroy; a null result
		// ends the activity before any listener is installed.
		cursor = SystemUtils.queryContent(this, BaseSentenceProvider.categoriesUri, FixedFormContract.CATEGORY_PROJECTION, selection, null, null);
		if (cursor == null) {
			finish();
			return;
		}
		loadCategories();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				selectedPosition = position;
				// Tapping an item opens dialog 2, the rename dialog.
				showDialog(2);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				selectedPosition = position;
				// Returning false lets the list go on to show the context menu registered below,
				// after selectedPosition is set.
				return false;
			}
		});
		
		listView.setOnCreateContextMenuListener(this);
	}
	
	@Override
	protected void onPause() {
		LogHelper.logDebugTagged(this, "onPause " + hashCode());
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		super.onDestroy();
	}
	
	private void loadCategories() {
		// Refreshes the same cursor so that rows inserted or deleted since the last load appear.
		cursor.requery();
		
		titles = new ArrayList();
		categoryIds = new ArrayList();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			titles.add(cursor.getString(cursor.getColumnIndex("title")));
			categoryIds.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
		}
		adapter = new ArrayAdapter(this, R.layout.category_item, titles);
		listView.setAdapter(adapter);
	}
	
	// Moves the category's sentences to the default category, then deletes the category.
	private void deleteCategory() {
		long categoryId = ((Long) categoryIds.get(selectedPosition)).longValue();
		ContentResolver cre = getContentResolver();
		
		// Moved sentences are numbered from one past FixedFormDb.nextSortIndex for category 1,
		// rising by one per row. For example, 7 gives 8, 9 and 10 for three sentences, in the
		// order the query returned them.
		int currentMaxSortIdx = FixedFormDb.nextSortIndex(this, 1L);
		
		Uri uri = BaseSentenceProvider.sentencesUriForCategory(categoryId);
		String projection = "_id";
		String category = Integer.toString(1);
		// Only _id is needed; each sentence is moved by an update on its own sentences/# URI.
		Cursor c = cre.query(uri, new String[] { projection }, null, null, null);
		if (c != null) {
			uri = BaseSentenceProvider.sentencesUri;
			ContentValues values = new ContentValues();
			int rows = c.getCount();
			c.moveToFirst();
			int ff = c.getColumnIndex("_id");
			
			for (int i = 0; i < rows; i++) {
				long id = c.getLong(ff);
				Uri moveSentence = Uri.withAppendedPath(uri, Long.toString(id));
				// The same values object is reused, and both keys are overwritten on each pass.
				values.put("category", category);
				currentMaxSortIdx++;
				values.put("sort_index", Integer.valueOf(currentMaxSortIdx));
				cre.update(moveSentence, values, null, null);
				c.moveToNext();
			}
			c.close();
		}
		uri = Uri.withAppendedPath(BaseSentenceProvider.categoriesUri, Long.toString(categoryId));
		// The provider's category delete also removes sentences still in the category; after the
		// moves above, only the category row remains to delete.
		cre.delete(uri, null, null);
		
		loadCategories();
	}
	
	boolean handleMenuAction(int itemId) {
		boolean handled = true;
		switch (itemId) {
		case 1:
		// The add dialog opens only while fewer than 99 categories are listed; otherwise dialog 4
		// shows the limit message.
		if (adapter.getCount() < 99) {
			showDialog(1);
		} else {
			showDialog(4);
		}
		break;
		// Item 3 is the context menu's delete entry; it opens the confirmation dialog, whose yes
		// button calls deleteCategory.
		case 3:
		showDialog(3);
		break;
		case android.R.id.home:
		finish();
		break;
		default:
		handled = false;
		}
		return handled;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		LogHelper.logInfoTagged(this, "onCreateOptionsMenu");
		menu.clear();
		// Item id 1 goes through handleMenuAction to the add flow.
		MenuItem add_new = menu.add(0, 1, 1, R.string.add_new).setShortcut('1', 'n');
		add_new.setIcon(android.R.drawable.ic_menu_add);
		add_new.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuAction(item.getItemId());
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// selectedPosition here was set by the long-click that opened this menu.
		menu.setHeaderTitle((CharSequence) adapter.getItem(selectedPosition));
		menu.add(0, 3, 2, R.string.delete);
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		return handleMenuAction(item.getItemId());
	}
	
	/**
	 * Each dialog is created once per id and then reused. Ids: 1 add, 2 rename, 3 confirm delete,
	 * 4 category limit, 5 empty title, 6 duplicate title.
	 */
	protected Dialog onCreateDialog(int dialogId) {
		LogHelper.logDebugTagged(this, "onCreateDialog : " + dialogId);
		View content;
		CategoryDialogListener listener = new CategoryDialogListener(dialogId);
		switch (dialogId) {
		case 1:
		final LayoutInflater li2 = LayoutInflater.from(this);
		content = li2.inflate(R.layout.dlg_edit_title, null);
		return AlertDialogBuilder.newBuilder(this).setTitle(R.string.ffs_add_category).setView(content)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, null).create();
		
		case 2:
		final LayoutInflater li3 = LayoutInflater.from(this);
		content = li3.inflate(R.layout.dlg_edit_title, null);
		return AlertDialogBuilder.newBuilder(this).setTitle(R.string.ffs_edit_category).setView(content)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, null).create();
		
		case 3:
		return AlertDialogBuilder.newBuilder(this).setTitle(R.string.ffs_list_label)
				.setMessage(R.string.ffs_alert_delete_category)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, null).create();
		
		case 4:
		// The OK button carries a listener with mode 4, for which onClick has no case, so it only
		// closes the dialog.
		return AlertDialogBuilder.newBuilder(this).setTitle(R.string.ffs_list_label)
				.setMessage(R.string.err_category_max)
				.setPositiveButton(R.string.ok, listener).create();
		
		case 5:
		return AlertDialogBuilder.newBuilder(this).setTitle(R.string.ffs_list_label)
				.setMessage(R.string.err_category_length_min)
				.setPositiveButton(R.string.ok, null).create();
		
		case 6:
		return AlertDialogBuilder.newBuilder(this).setTitle(R.string.ffs_list_label)
				.setMessage(R.string.err_same_category_title)
				.setPositiveButton(R.string.ok, null).create();
		
		default:
		return super.onCreateDialog(dialogId);
		}
	}
	
	/**
	 * Runs each time a managed dialog is shown, so the title field is reset on every opening of
	 * dialog 1 or 2.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		LogHelper.logDebugTagged(this, "onPrepareDialog : " + id);
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 1:
		EditText et0 = (EditText) dialog.findViewById(R.id.Title);
		// Titles are capped at 30 characters as they are typed.
		et0.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		et0.setText("");
		originalTitle = "";
		break;
		case 2:
		EditText et = (EditText) dialog.findViewById(R.id.Title);
		try {
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
			String title = (String) adapter.getItem(selectedPosition);
			et.setText(title);
			originalTitle = title;
		} catch (IllegalArgumentException e) {
			LogHelper.logWarningWithCause(this, "onPrepareDialog : EDIT_CATEGORY", e);
			dialog.dismiss();
		}
		}
	}
	
	protected void onResume() {
		LogHelper.logDebugTagged(this, "onResume " + hashCode());
		super.onResume();
	}
	
	/**
	 * mode is the id of the dialog the listener belongs to: 1 and 2 check and save a title, 3
	 * deletes, and other ids do nothing.
	 */
	private final class CategoryDialogListener implements DialogInterface.OnClickListener {
		private final int mode;
		
		public CategoryDialogListener(int mode) {
			this.mode = mode;
		}
		
		private void addCategory(Dialog dialog) {
			ContentValues values = new ContentValues();
			values.put("title", readTitle(dialog));
			getContentResolver().insert(BaseSentenceProvider.categoriesUri, values);
			loadCategories();
		}
		
		private void updateCategory(Dialog dialog) {
			Long categoryId = (Long) categoryIds.get(selectedPosition);
			// Updates through categories/#, so only that row's title changes.
			Uri uri = Uri.withAppendedPath(BaseSentenceProvider.categoriesUri, Long.toString(categoryId));
			if (uri == null) {
				return;
			}
			
			ContentValues values = new ContentValues();
			values.put("title", readTitle(dialog));
			getContentResolver().update(uri, values, null, null);
			loadCategories();
		}
		
		private String readTitle(Dialog dialog) {
			String title = ((EditText) dialog.findViewById(R.id.Title)).getText().toString();
			// Newlines become spaces so that a title stays on one line.
			return title.replaceAll("\n", " ");
		}
		
		/**
		 * Exact, case-sensitive comparison against the titles now loaded in the adapter.
		 */
		private boolean isDuplicateTitle(String title) {
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				if (title.equals(adapter.getItem(i))) {
					return true;
				}
			}
			return false;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			switch (mode) {
			case 1:
			case 2:
			String title = readTitle((Dialog) dialog);
			// Checks run in this order: an empty title shows dialog 5, an unchanged title does
			// nothing, a title already listed shows dialog 6, and only then is the add or update
			// done. For an add, originalTitle is empty, and an empty title stops at the first
			// check, so the unchanged check never blocks an add.
			if (title.length() <= 0) {
				showDialog(5);
			} else {
				if (CategoryList.originalTitle.equals(title)) {
					return;
				}
				if (isDuplicateTitle(title)) {
					showDialog(6);
				} else {
					if (mode == 1) {
						addCategory((Dialog) dialog);
					} else {
						updateCategory((Dialog) dialog);
					}
				}
			}
			break;
			case 3:
			CategoryList.this.deleteCategory();
			break;
			}
		}
	}
}
