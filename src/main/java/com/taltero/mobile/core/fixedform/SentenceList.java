/*
 * Shows fixed-form sentences grouped by category in an expandable list and lets the user add,
 * edit, retitle, delete, reorder, move, reset, import and export them. Categories come from a
 * content-provider cursor, and CategoryAdapter runs a separate query for each category's sentences
 * as that group's child cursor. A long press on a sentence stores its id, category and title in
 * fields. The later context-menu actions and dialog callbacks read those fields, so they rely on
 * the menu having been built first. Import and export pick a file through the legacy chooser or
 * the documents API, store it in fileUri and confirm in a dialog. An ActionTask then does the
 * work, and its integer result is shown as the next dialog id.
 */
package com.taltero.mobile.core.fixedform;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import analytics2.Analytics;
import com.taltero.mobile.core.apptheme.ThemedExpandableListActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.io.FileChooser;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import filesystem.FileResolver;
import fileutils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class SentenceList extends ThemedExpandableListActivity {
	/**
	 * Upper bound on the total number of sentences across all categories; MENU_ADD refuses to open
	 * the editor once the sum reaches it.
	 */
	private static final int MAX_FFS_COUNT       = 1000;
	/**
	 * Cap on how many leading groups expandTopGroups opens.
	 */
	private static final int MAX_EXPANDED_GROUPS = 10;
	/**
	 * Maximum characters the edit-title field accepts, applied as a LengthFilter in
	 * onPrepareDialog.
	 */
	private static final int MAX_TITLE_LENGTH    = 30;

	private static final int MENU_ADD       = 1;
	private static final int MENU_EDIT      = 2;
	private static final int MENU_DELETE    = 3;
	private static final int MENU_CHANGE    = 4;
	private static final int MENU_INIT      = 6;
	private static final int MENU_CATEGORY  = 7;
	private static final int MENU_EXPORT    = 8;
	private static final int MENU_IMPORT    = 9;
	/**
	 * Context-menu ids that reuse the values 7 and 8 of MENU_CATEGORY and MENU_EXPORT; they do not
	 * clash only because context and options selections go to separate handlers.
	 */
	private static final int MENU_SORT_UP   = 7;
	private static final int MENU_SORT_DOWN = 8;
	
	/**
	 * Shared by the category list and both sentence editors; onActivityResult has no case for it,
	 * so those results go to the superclass.
	 */
	private static final int RC_CATEGORY_LIST        = RESULT_FIRST_USER + 0;
	private static final int REQUEST_SAVE_FILE       = 2;
	private static final int REQUEST_SELECT_FILE     = 3;
	private static final int REQUEST_OPEN_DOCUMENT   = 4;
	private static final int REQUEST_CREATE_DOCUMENT = 5;

	/**
	 * Dialog ids double as the integers returned by the import and export routines, which
	 * onPostExecute passes straight to showDialog.
	 */
	private static final int DLG_EDIT_TITLE    = 2;
	private static final int DLG_DELETE        = 3;
	private static final int DLG_CHANGE_CAT    = 4;
	private static final int DLG_INIT_CONFIRM  = 5;
	private static final int DLG_EXPORT_SELECT = 6;
	private static final int DLG_IMPORT_CONF   = 7;
	/**
	 * Sentinel meaning onActivityResult shows nothing; it is only compared, never passed to
	 * showDialog.
	 */
	private static final int NO_DIALOG         = 8;
	private static final int DLG_EXPORT_CONF   = 9;
	/**
	 * Success results sit at 20 and above so the id/10 test in onCreateDialog does not treat them
	 * as errors: 20/10 is 2, while 14/10 is 1.
	 */
	private static final int DLG_EXPORT_DONE   = 20;
	private static final int DLG_IMPORT_DONE   = 21;

	// Dialog ids from 11 to 19 show an error message
	private static final int ERR_EXTERNAL_STORAGE      = 11;
	private static final int ERR_MAX_SENTENCE          = 12;
	private static final int ERR_EDIT_TITLE            = 13;
	private static final int ERR_FFS_FILE_INCORRECT    = 14;
	private static final int ERR_FFS_FILE_MISSING      = 15;
	private static final int ERR_FFS_FILE_FAILED_WRITE = 16;
	private static final int ERR_FFS_UNKNOWN_FAILED    = 19;

	// Header written at the top of an exported fixed-form text file
	private static final String FFS_FILE_HEADER = "//ATOK_FIXED_FORM_TEXT_HEADER_1\n//\u30b3\u30e1\u30f3\u30c8\n//!!\u30ab\u30c6\u30b4\u30ea\n//?\u30bf\u30a4\u30c8\u30eb#\u672c\u6587\u306e\u884c\u6570\n//\u672c\u6587(\u884c\u6570\u5206)\n\n";
	
	/**
	 * Starting folder for the legacy file chooser, set in onCreate.
	 */
	public String storageDirectory;
	/**
	 * Built on demand by showProgress and set back to null by dismissProgress.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Media scanner link for the legacy export path; created in exportFileData and connected only
	 * after the output is closed.
	 */
	private MediaScannerConnection scanner; 

	private CategoryAdapter categoryAdapter;
	private ExpandableListView expandableList;

	/**
	 * File for the pending import or export; written by onActivityResult and read by the dialog
	 * messages and the background task.
	 */
	private Uri fileUri;
	/**
	 * Chooses between the documents-API chooser and the legacy one, how fileUri is turned into a
	 * path for display, and whether the media scanner runs.
	 */
	private Boolean useDocumentsApi;

	/**
	 * Set by the last long press on a sentence; the edit, delete, move and reorder actions all act
	 * on these three values.
	 */
	private long selectedId;
	private long selectedCategoryId;
	private String selectedTitle;

	/**
	 * Replaced on each import and read when the import-done dialog is prepared.
	 */
	private FixedFormImporter importResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.logDebugTagged(this, "onCreate " + this.hashCode());
		super.onCreate(savedInstanceState);
		
		// Without the category cursor the list cannot be built, so the activity ends at once.
		Cursor categoryCursor = SystemUtils.queryContent(
				this, 
				BaseSentenceProvider.categoriesUri, 
				FixedFormContract.CATEGORY_PROJECTION,
				null,
				null,
				null);
		
		// カテゴリデータの取得失敗時終了
		if(categoryCursor == null){
			finish();
			return;
		}
		
		// Set up data binding
		categoryAdapter = new CategoryAdapter(
				this,
				categoryCursor,
				R.layout.sentence_category_item,
				new String[] { "title" },
				new int[] { R.id.category_name },
				R.layout.sentence_simple_list_item_2,
				new String[] { "title", "content" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		
		setListAdapter(categoryAdapter);

		setContentView(R.layout.sentence_expandable_list_content);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setToolbar(toolbar);

		expandableList = getExpandableListView();
		expandableList.setGroupIndicator(null);
		expandableList.setChildIndicator(null);
		// Opens at most MAX_EXPANDED_GROUPS groups; onResume repeats this.
		expandTopGroups();
		
		// The menu built in onCreateContextMenu is only filled for sentence rows, not category
		// rows.
		registerForContextMenu(expandableList);

		// ストレージのディレクトリ名を設定
		storageDirectory = Environment.getExternalStorageDirectory().getPath() + "/ATOK/";
		// Falls back to the storage root when the ATOK folder does not exist.
		if(!new File(storageDirectory).exists()){
			storageDirectory = Environment.getExternalStorageDirectory().getPath() + "/";
		}

		useDocumentsApi = SystemUtils.isAtLeastApi29();
	}

	/**
	 * Tree adapter whose groups are category rows and whose children are the sentences of each
	 * category.
	 */
	private class CategoryAdapter extends SimpleCursorTreeAdapter {
		
		public CategoryAdapter(
				Context context, 
				Cursor cursor,
				int groupLayout,
				String[] groupFrom,
				int[] groupTo, 
				int childLayout,
				String[] childFrom, 
				int[] childTo) {
			
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		}
		
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// The category row's _id keys a fresh sentence query, and the adapter uses the
			// returned cursor as that group's children.
			long categoryId = groupCursor.getLong(groupCursor.getColumnIndex("_id"));
			Uri uri = BaseSentenceProvider.sentencesUriForCategory(categoryId);
			return getContentResolver().query(uri, FixedFormContract.SENTENCE_PROJECTION, null, null, null);
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		LogHelper.logDebugTagged(this, "onAcitivityResult");

		// Each branch either leaves NO_DIALOG, when the user cancelled or no data came back, or
		// picks the dialog to show next.
		int result = NO_DIALOG;
		switch(requestCode)
		{
			case REQUEST_SELECT_FILE:
				if (resultCode == RESULT_OK && data != null) {
					File file = FileUtils.getFileFromUri(data.getData());
					// fileUri is set even when the file turns out to be missing, and is cleared
					// when no file can be resolved from the result.
					fileUri = file != null ? Uri.fromFile(file) : null;

					if(file != null && file.exists()) {
						result = DLG_IMPORT_CONF;
					} else {
						result = ERR_FFS_FILE_MISSING;
					}
				}
				break;

			case REQUEST_SAVE_FILE:
				if(resultCode == RESULT_OK && data != null) {
					File file = FileUtils.getFileFromUri(data.getData());
					if (file != null) {
						String extension = FileUtils.getExtension(file);
						// Forces a .txt name: "notes" becomes "notes.txt", and "a.csv" becomes
						// "a.csv.txt".
						if (extension == null || !extension.equals("txt")) {
							file = new File(file.getPath() + ".txt");
						}

						fileUri = Uri.fromFile(file);

						// An existing file gets the overwrite prompt instead of the plain export
						// prompt.
						if (file.exists()) {
							result = DLG_EXPORT_CONF;
						} else {
							result = DLG_EXPORT_SELECT;
						}
					}
				}
				break;

			case REQUEST_CREATE_DOCUMENT:
				if (resultCode == RESULT_OK && data != null) {
					// The picker's URI is used as is; no overwrite check is made on this path.
					fileUri = data.getData();

					if (fileUri != null)
						result = DLG_EXPORT_SELECT;
				}
				break;

			case REQUEST_OPEN_DOCUMENT:
				if (resultCode == RESULT_OK && data != null) {
					fileUri = data.getData();

					if (fileUri != null)
						result = DLG_IMPORT_CONF;
				}
				break;

			// Other request codes, including RC_CATEGORY_LIST, go to the superclass and show no
			// dialog.
			default:
				super.onActivityResult(requestCode, resultCode, data);
				return;
		}

		if(result != NO_DIALOG){
			showDialog(result);
		}
		return;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The id is the child row id the adapter reports for the tapped sentence.
		openSentenceEditor(id);
		
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		boolean result = false;
		switch (item.getItemId()) {
			case MENU_EDIT:
				showDialog(DLG_EDIT_TITLE);
				result = true;
				break;

			case MENU_DELETE:
				showDialog(DLG_DELETE);
				result = true;
				break;

			case MENU_CHANGE:
				showDialog(DLG_CHANGE_CAT);
				result = true;
				break;

			case MENU_SORT_UP:
				// Reordering runs at once with no dialog, and the flag from FixedFormDb becomes
				// the handled result.
				result = FixedFormDb.moveUp(this, selectedCategoryId, selectedId); 
				break;

			case MENU_SORT_DOWN:
				result = FixedFormDb.moveDown(this, selectedCategoryId, selectedId); 
				break;
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LogHelper.logDebugTagged(this, "onCreateDialog : " + id);

		Dialog dialog = null;
		// Carries the dialog id so the click handler knows which action to run.
		DialogClickListener listener = new DialogClickListener(id);
		
		switch(id) {
			case DLG_EDIT_TITLE:
				{
					View contentView = LayoutInflater.from(this).inflate(R.layout.dlg_edit_title, null);
					dialog = AlertDialogBuilder.newBuilder(this)
							.setTitle(R.string.ffs_edit_title)
							.setView(contentView)
							.setPositiveButton(R.string.ok, listener)
							.setNegativeButton(R.string.cancel, null)
							.create();
				}
				break;

			case DLG_DELETE:
			case DLG_INIT_CONFIRM:
				dialog = AlertDialogBuilder.newBuilder(this)
						.setTitle(R.string.ffs_list_label)
						.setMessage(getDialogMessage(id))
						.setPositiveButton(R.string.yes, listener)
						.setNegativeButton(R.string.no, null)
						.create();
				break;

			case DLG_CHANGE_CAT:
				{
					// Lists every category except the sentence's current one, using
					// selectedCategoryId captured at long press.
					Cursor categories = SystemUtils.queryContent(
							this,
							BaseSentenceProvider.categoriesUri,
							FixedFormContract.CATEGORY_PROJECTION,
							"_id <> " + selectedCategoryId,
							null,
							null);
					if (categories != null) {
						dialog = AlertDialogBuilder.newBuilder(this)
								.setTitle(R.string.ffs_change_category_title)
								.setCursor(categories, listener, "title")
								.create();

						// Remove the dialog when it is dismissed
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// showDialog caches dialogs by id, so removing this one makes the
								// next showing rebuild the list with the then-current category
								// left out.
								removeDialog(DLG_CHANGE_CAT);
							}
						});
					} else {
						dialog = super.onCreateDialog(id);
					}
				}
				break;

			case DLG_EXPORT_DONE:
				dialog = AlertDialogBuilder.newBuilder(this)
						.setTitle(R.string.ffs_export)
						.setMessage(getDialogMessage(id))
						.setPositiveButton(R.string.ok, null)
						.create();
				break;

			case DLG_EXPORT_SELECT:
			case DLG_EXPORT_CONF:
				{
					DialogInterface.OnCancelListener cancelListner;
					DialogInterface.OnClickListener negativeListener;

					// An empty document created by the picker is removed when the export is declined
					if (id == DLG_EXPORT_SELECT && useDocumentsApi) {
						cancelListner = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface) {
								deleteEmptyDocumentFile();
							}
						};
						negativeListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								deleteEmptyDocumentFile();
							}
						};
					} else {
						cancelListner = null;
						negativeListener = null;
					}
					dialog = AlertDialogBuilder.newBuilder(this)
							.setTitle(R.string.ffs_export)
							.setMessage(getDialogMessage(id))
							.setPositiveButton(R.string.yes, listener)
							.setNegativeButton(R.string.no, negativeListener)
							.setOnCancelListener(cancelListner)
							.create();
				}
				break;

			case DLG_IMPORT_DONE:
				{
					View contentView = LayoutInflater.from(this).inflate(R.layout.dlg_import_ffs_done, null);
					dialog = AlertDialogBuilder.newBuilder(this)
							.setView(contentView)
							.setTitle(R.string.ffs_import)
							.setPositiveButton(R.string.ok, null)
							.create();
				}
				break;

			case DLG_IMPORT_CONF:
				{
					View contentView = LayoutInflater.from(this).inflate(R.layout.dlg_import_ffs, null);
					dialog = AlertDialogBuilder.newBuilder(this)
							.setView(contentView)
							.setTitle(R.string.ffs_import)
							.setPositiveButton(R.string.yes, listener)
							.setNegativeButton(R.string.no, null)
							.create();
				}
				break;
			default:
				// Ids 11 to 19 give 1 here, for example 14/10 is 1, and get an error dialog built
				// from getErrorMessageId.
				if(id/10 == 1){
					// Logged only when the dialog is created; a cached error dialog shown again is
					// not logged a second time.
					Analytics.getInstance().logError(Analytics.EventType.ERROR_FIXED_FORM_IMPORT_EXPORT, getString(getErrorMessageId(id)), null);
					return AlertDialogBuilder.newBuilder(this)
							.setTitle(R.string.ffs_list_label)
							.setMessage(getErrorMessageId(id))
							.setPositiveButton(R.string.ok, null)
							.create();

				}
				else {
					dialog = super.onCreateDialog(id);
				}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LogHelper.logInfoTagged(this, "onCreateOptionsMenu");
		
		// Cleared first so repeated calls do not add duplicate items.
		menu.clear();
		menu.add(Menu.NONE, MENU_ADD, 1, R.string.add_new)
			.setShortcut('1', 'n')
			.setIcon(android.R.drawable.ic_menu_add);

		menu.add(Menu.NONE, MENU_INIT, 5, R.string.initialize)
		    .setShortcut('5', 'i')
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		menu.add(Menu.NONE, MENU_CATEGORY, 6, R.string.category)
		    .setShortcut('6', 'c')
			.setIcon(android.R.drawable.ic_menu_edit);

		menu.add(Menu.NONE, MENU_EXPORT, 7, R.string.export_)
		    .setShortcut('7', 'e')
			.setIcon(android.R.drawable.ic_menu_save);

		menu.add(Menu.NONE, MENU_IMPORT, 8, R.string.import_)
		    .setShortcut('8', 'i')
			.setIcon(android.R.drawable.ic_menu_set_as);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The do-while(false) lets group rows leave early with break, leaving the menu empty.
		do {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
				
			if (ExpandableListView.PACKED_POSITION_TYPE_CHILD != ExpandableListView.getPackedPositionType(info.packedPosition))
				break;

			int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    	int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

	    	// This cursor is positioned on the pressed row, so its columns describe the chosen
	    	// sentence.
	    	Cursor cursor = categoryAdapter.getChild(groupPosition, childPosition);
	    	
	    	selectedId         = cursor.getLong(cursor.getColumnIndex("_id"));
	    	selectedCategoryId = cursor.getLong(cursor.getColumnIndex("category"));
	    	selectedTitle      = cursor.getString(cursor.getColumnIndex("title")).trim();

			LinearLayout itemView = (LinearLayout)getLayoutInflater().inflate(R.layout.list_menu_item_layout, null);

			TextView textView = (TextView)itemView.findViewById(R.id.alertTitle);
			textView.setText(selectedTitle);
			menu.setHeaderView(itemView);

			menu.add(0, MENU_EDIT,   1, R.string.ffs_edit_title);
			menu.add(0, MENU_DELETE, 2, R.string.delete);
			menu.add(0, MENU_CHANGE, 3, R.string.ffs_change_category_title);

			// The first sentence of a category gets no move-up item and the last gets no move-down
			// item; a lone sentence gets neither.
			if (!cursor.isFirst())
			    menu.add(0, MENU_SORT_UP, 6, R.string.move_up);

			if (!cursor.isLast())
			    menu.add(0, MENU_SORT_DOWN, 7, R.string.move_down);
		} while (false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
			case MENU_INIT:
				showDialog(DLG_INIT_CONFIRM);
				break;

			case MENU_IMPORT:
				openFileChooser(true);
				break;

			case MENU_EXPORT:
				openFileChooser(false);
				break;

			case MENU_CATEGORY:
				openCategoryList();
				break;

			case MENU_ADD:
				{
					// Sums the sentences of every category; for example, 600 and 400 give 1000,
					// which reaches MAX_FFS_COUNT and shows ERR_MAX_SENTENCE.
					int count = 0;
					int categories = categoryAdapter.getGroupCount();
					for(int i = 0; i < categories; ++i){
						count += categoryAdapter.getChildrenCount(i);
					}

					if(count < MAX_FFS_COUNT){
						openNewSentenceEditor();
					}
					else {
						showDialog(ERR_MAX_SENTENCE);
					}
				}
				break;

			default:
				ret = false;
				break;
		}

		return ret;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		LogHelper.logDebugTagged(this, "onPrepareDialog : " + id );
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DLG_EDIT_TITLE:
				EditText editText = (EditText)dialog.findViewById(R.id.Title);
				try
				{
					// If this throws IllegalArgumentException, the dialog is dismissed and a
					// warning is logged.
					editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_TITLE_LENGTH) });
					editText.setText(selectedTitle);
				}
				catch (IllegalArgumentException e)
				{
					LogHelper.logWarningWithCause(this, "onPrepareDialog : EDIT_TITLE", e);
					dialog.dismiss();
				}
				break;

			case DLG_EXPORT_SELECT:
			case DLG_EXPORT_CONF:
				((AlertDialog)dialog).setMessage(getDialogMessage(id));
				break;

			case DLG_IMPORT_DONE:
				{
					TextView countView;
					countView = (TextView)dialog.findViewById(R.id.SuccessCategory);
					// importResult was filled by importFileData before this dialog id was
					// returned.
					countView.setText(String.valueOf(importResult.getInsertedCategoryCount()));
					
					countView = (TextView)dialog.findViewById(R.id.SuccessFFS);
					countView.setText(String.valueOf(importResult.getInsertedSentenceCount()));

					countView = (TextView)dialog.findViewById(R.id.Skip);
					countView.setText(String.valueOf(importResult.getDuplicateCount()));

					showErrorReport(dialog);
				}
				break;

			case DLG_IMPORT_CONF:
				{
					TextView textView = (TextView)dialog.findViewById(R.id.FileName);
					textView.setText(getDialogMessage(id));

					CheckBox checkbox = (CheckBox)((AlertDialog)dialog).findViewById(R.id.CheckBox);
					// Reset on every showing; its state is read in the click handler and passed to
					// the import as confirmDuplicate.
					checkbox.setChecked(false);
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		LogHelper.logDebugTagged(this, "onResume " + this.hashCode());

		super.onResume();

		expandTopGroups();		
	}

	protected final void showProgress(int id)
	{
		// The message is set only when the dialog is built; dismissProgress clears the field so
		// the next call builds a new dialog with its own message.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(id));
		}
		progressDialog.show();
	}

	protected final void dismissProgress()
	{
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private String getDialogMessage(int id){
		String message = "";
		String file = "";
		// Stays an empty string when no file has been chosen yet.
		if (fileUri != null) {
			if (!useDocumentsApi) {
				file = fileUri.getPath();
			} else {
				file = FileResolver.resolve(this, fileUri).getPath();
			}
		}

		switch (id) {
			case DLG_DELETE:
				{
					message = getString(R.string.ffs_alert_delete_sentence);
					break;
				}
			case DLG_INIT_CONFIRM:
				{
					message = getString(R.string.ffs_alert_init);
					break;
				}
			case DLG_EXPORT_CONF:
				{
					// For example, a file "/sdcard/ATOK/fixed_form.txt" gives that path, a space,
					// then the overwrite question.
					message = file + " " + getString(R.string.confirm_overwrite_post);
					break;
				}
			case DLG_IMPORT_CONF:
				{
					message = file;
					break;
				}
			case DLG_EXPORT_SELECT:
				{
					message = getString(R.string.ffs_alert_export) + "\n" + file;
					break;
				}
			case DLG_EXPORT_DONE:
				{
					message = getString(R.string.ffs_done_export);
					break;
				}
			case DLG_IMPORT_DONE:
				{
					message = getString(R.string.ffs_done_import) + file;
					break;
				}
			default:
				{
					message = "";
					break;
				}
		}
		return message;
	}

	/**
	 * Moves only the long-pressed sentence; the value passed as action is forwarded to FixedFormDb
	 * unchanged.
	 */
	private void runSentenceAction(int action) {
		long[] ids = new long[1];
		ids[0] = selectedId;
		FixedFormDb.moveToCategory(this, selectedCategoryId, action, ids);
	}

	private void openCategoryList() {
		Intent newIntent = new Intent(getApplicationContext(), CategoryList.class);
		newIntent.setAction(Intent.ACTION_MAIN);
		startActivityForResult(newIntent, RC_CATEGORY_LIST);
	}

	private void openFileChooser(boolean openFile)
	{
		// The legacy chooser gets the mode, a name filter, a title and, for export, a default file
		// name as extras.
		if(!useDocumentsApi) {
			Intent intent = new Intent(getApplicationContext(), FileChooser.class);

			String TempTxtFile = "fixed_form.txt";
			intent.putExtra("action", openFile);
			intent.putExtra("filter", getApplicationContext().getResources().getStringArray(R.array.user_dic_filter));
			intent.putExtra("title", openFile ? R.string.open_file : R.string.user_dic_select_export);
			intent.putExtra("file_name", openFile ? null : TempTxtFile);

			// Without mounted external storage, the error dialog is shown instead and no chooser
			// starts.
			if (SystemUtils.isExternalStorageMounted()) {
				intent.setData(Uri.fromFile(new File(storageDirectory)));
				startActivityForResult(intent, openFile ? REQUEST_SELECT_FILE : REQUEST_SAVE_FILE);
			} else {
				showDialog(ERR_EXTERNAL_STORAGE);
			}
		} else {
			if (openFile) {
				FileChooser.startOpenDocument(this, "text/plain", REQUEST_OPEN_DOCUMENT);
			} else {
				FileChooser.startCreateDocument(this, "text/plain", "fixed_form.txt", REQUEST_CREATE_DOCUMENT);
			}
		}
	}

	private void showToast(int id)
	{
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
		return;
	}

	private void showErrorReport(Dialog dialog)
	{
		// Cleared first because the import-done dialog is cached and may hold rows from an earlier
		// import.
		LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.ErrorReport);
		layout.removeAllViews();
		
		int count = importResult.getErrorCount();
		for (int i = 0; i < count; ++i) {
			String errorText = importResult.getError(i);
			
			TextView textView = new TextView(this);
			textView.setText(errorText);
			textView.setPadding(0, 0, 0, 5);
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(textView, i);
		}
		
		// Keeps only the last 50 rows; with 60 errors, the first 10 are removed.
		if (layout.getChildCount() > 50) {
			layout.removeViews(0, layout.getChildCount() - 50);
		}

		if(count != 0) {
			// Only the first line of the first error is sent to analytics.
			String[] errMsg = importResult.getError(0).split("\n");
			Analytics.getInstance().logError(Analytics.EventType.ERROR_FIXED_FORM_IMPORT_EXPORT, errMsg[0], null);
		}
		return;
	}

	private void openNewSentenceEditor()
	{
		Intent newIntent = new Intent(getApplicationContext(), SentenceEditor.class);
		newIntent.setAction(Intent.ACTION_INSERT);
		// New sentences always start in category 1.
		newIntent.setData(BaseSentenceProvider.sentencesUriForCategory((long)1));
		startActivityForResult(newIntent, RC_CATEGORY_LIST);
		return;
	}

	private void openSentenceEditor(long id) {

		Intent newIntent = new Intent(getApplicationContext(), SentenceEditor.class);
		newIntent.setAction(Intent.ACTION_EDIT);
		Uri uri = Uri.withAppendedPath(BaseSentenceProvider.sentencesUri, Long.toString(id));
		newIntent.setData(uri);
		
		startActivityForResult(newIntent, RC_CATEGORY_LIST);
	}

	private void deleteSelectedSentencesFromProvider() {
		long[] ids = new long[1];
		ids[0] = selectedId;
		
		FixedFormDb.deleteByIds(this, BaseSentenceProvider.sentencesUri, ids);
		return;
	}

	/**
	 * Runs when the export prompt is declined or cancelled; only a document reported with size 0
	 * is deleted, so a file that already has content is kept.
	 */
	private void deleteEmptyDocumentFile() {
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = contentResolver.query(fileUri, null, null, null, null);
		if (cursor == null) {
			return;
		}
		int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
		// A size of -1 stands for no row, which skips deletion.
		long size = cursor.moveToFirst() ? cursor.getLong(sizeIndex) : -1;
		cursor.close();
		if (size == 0) {
			try {
				DocumentsContract.deleteDocument(contentResolver, fileUri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void expandTopGroups()
	{
		int categories = categoryAdapter.getGroupCount();
		// With 3 categories all 3 are expanded; with 15, only the first 10.
		int size = categories < MAX_EXPANDED_GROUPS ? categories : MAX_EXPANDED_GROUPS;
	    for(int i = 0; i < size; ++i)
	    {
	    	expandableList.expandGroup(i);
	    }
		return;
	}

	private int exportFileData()
	{
		if (!useDocumentsApi) {
			// On the legacy path the scanner scans the written file once it connects, then
			// disconnects when the scan completes.
			MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {

				@Override
				public void onMediaScannerConnected() {
					scanner.scanFile(fileUri.getPath(), "text/plain");
				}

				@Override
				public void onScanCompleted(String s, Uri uri) {
					scanner.disconnect();
				}
			};
			scanner = new MediaScannerConnection(getApplicationContext(), client);
		}
		FileOutputStream stream = null;
		ParcelFileDescriptor fd = null;
		try {
			// A null descriptor is reported as a missing file rather than as a write failure.
			fd = getContentResolver().openFileDescriptor(fileUri, "w");
			if (fd == null) {
				return ERR_FFS_FILE_MISSING;
			}

			stream = new FileOutputStream(fd.getFileDescriptor());
			if (!writeExportData(stream)) {
				return ERR_FFS_UNKNOWN_FAILED;
			}
			return DLG_EXPORT_DONE;
		} catch (IOException e) {
			return ERR_FFS_FILE_FAILED_WRITE;
		} finally {
			// A failure while closing reports an unknown error
			try {
				if(stream != null) {
					stream.close();
				}
				if (fd != null) {
					fd.close();
				}
				if (!useDocumentsApi) {
					// Connecting only after the streams close means the scan started in
					// onMediaScannerConnected runs on the finished file; a close that throws skips
					// the scan.
					scanner.connect();
				}
			} catch (IOException e) {
				// A return inside finally replaces any result from the try block, so even a
				// successful write becomes ERR_FFS_UNKNOWN_FAILED when closing fails.
				return ERR_FFS_UNKNOWN_FAILED;
			}
		}
	}

	private boolean writeExportData(FileOutputStream stream) throws IOException
	{
			String exportText = FixedFormDb.exportText(this);
			// Nothing to export is reported by the caller as ERR_FFS_UNKNOWN_FAILED, and nothing
			// is written.
			if (TextUtils.isEmpty(exportText)) {
				return false;
			}

			// getBytes with no argument encodes with the platform default charset, and the header
			// below is encoded the same way.
			byte[] data = exportText.getBytes();

			BufferedOutputStream bufferedStream = new BufferedOutputStream(stream);
			try {
				// FFS_FILE_HEADER always comes before the sentence data.
				bufferedStream.write(FFS_FILE_HEADER.getBytes());
				bufferedStream.write(data);
				bufferedStream.flush();
			} finally {
				try {
					bufferedStream.close();
				} catch (IOException e) {
					return false;
				}
			}

		return true;
	}

	/**
	 * Maps an error dialog id to its message string; ids without a case give 0.
	 */
	private int getErrorMessageId(int id) {
		int result;
		switch(id) {
			case ERR_MAX_SENTENCE:
				result = R.string.err_sentence_max;
				break;
			case ERR_EDIT_TITLE:
				result = R.string.err_title_length_min;
				break;
			case ERR_FFS_FILE_MISSING:
				result = R.string.err_import_ffs_file_missing;
				break;
			case ERR_FFS_FILE_INCORRECT:
				result = R.string.err_import_ffs_file_incorrect;
				break;
			case ERR_FFS_FILE_FAILED_WRITE:
				result = R.string.err_export_ffs_file_failed_writing;
				break;
			case ERR_FFS_UNKNOWN_FAILED:
				result = R.string.err_ffs_unknown;
				break;
			case ERR_EXTERNAL_STORAGE:
				result = R.string.err_ffs_cannot_use_external_storage;
				break;
			default:
				result = 0;
				break;
		}

		return result;
	}
	
	private int importFileData(boolean confirmDuplicate)
	{
		int result;

		// A fresh importer each run, so counts and errors never mix between imports.
		importResult = new FixedFormImporter();

		FileInputStream stream = null;
		ParcelFileDescriptor fd = null;
		try {
			fd = getContentResolver().openFileDescriptor(fileUri, "r");
			if (fd == null) {
				return ERR_FFS_FILE_MISSING;
			}
			stream = new FileInputStream(fd.getFileDescriptor());
			importResult.importStream(stream, this, confirmDuplicate);

			result = DLG_IMPORT_DONE;
		} catch (FileNotFoundException e) {
			result = ERR_FFS_FILE_MISSING;
		} catch (UnsupportedEncodingException e) {
			result = ERR_FFS_FILE_INCORRECT;
		} catch (IOException e) {
			result = ERR_FFS_UNKNOWN_FAILED;
		} finally {
			try {
				if(stream != null) {
					stream.close();
				}
				if (fd != null) {
					fd.close();
				}
			} catch (IOException e) {
				// As with export, a failed close replaces the import result, even DLG_IMPORT_DONE.
				return ERR_FFS_UNKNOWN_FAILED;
			}
		}

		return result;
	}

	private void clearSentenceUsageData()
	{
		Uri uri = BaseSentenceProvider.initializeUri;
		
		ContentResolver resolver = getContentResolver();
		// The reset is requested as an update on the provider's initialize URI, with no values and
		// no selection.
		resolver.update(uri, null, null, null);
	}

	private final class DialogClickListener implements DialogInterface.OnClickListener {
		private final int action;

		public DialogClickListener(int action) {
			this.action = action;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (action) {
				case DLG_EDIT_TITLE:
					// A blank title shows ERR_EDIT_TITLE and leaves the stored title unchanged.
					if (readTitle((Dialog)dialog).length() > 0) {
						saveTitle((Dialog)dialog);
					} else {
						showDialog(ERR_EDIT_TITLE);
					}
					break;

				case DLG_DELETE:
					deleteSelectedSentencesFromProvider();
					break;

				case DLG_CHANGE_CAT:
					// For the category dialog, which is the position tapped in the cursor-backed
					// list.
					runSentenceAction(which);
					categoryAdapter.notifyDataSetChanged();		
					expandableList.invalidateViews();
					break;

				case DLG_INIT_CONFIRM:
				{
					clearSentenceUsageData();
					// The category cursor is queried again so the groups reflect the reset data
					// before the views redraw.
					categoryAdapter.getCursor().requery();
					categoryAdapter.notifyDataSetChanged();		
					expandableList.invalidateViews();
					expandTopGroups();
					showToast(R.string.ffs_done_init);
					break;
				}
				case DLG_IMPORT_CONF:
				{
					CheckBox checkbox = (CheckBox)((AlertDialog)dialog).findViewById(R.id.CheckBox);
					// Import and export run off the UI thread; the checkbox state decides how
					// duplicates are handled.
					new ActionTask(action, checkbox.isChecked()).execute();
					break;
				}
				case DLG_EXPORT_SELECT:
				case DLG_EXPORT_CONF:
					// Export ignores the flag and always passes false.
					new ActionTask(action, false).execute();
					break;

				default:
					break;				
			}
		}

		private void saveTitle(Dialog dialog)
		{
			String id = Long.toString(selectedId);
			Uri uri = Uri.withAppendedPath(BaseSentenceProvider.sentencesUri, id);
			if (uri == null) {
				return;
			}
			
			ContentValues values = new ContentValues();
			values.put("title", readTitle(dialog));
			
			getContentResolver().update(uri, values, null, null);
		}

		private String readTitle(Dialog dialog)
		{
			EditText editText = (EditText)dialog.findViewById(R.id.Title);
			return editText.getText().toString();
		}
	}

	/**
	 * Runs import or export in the background: a progress spinner shows first, then the returned
	 * code is shown as the next dialog.
	 */
	private class ActionTask extends AsyncTask<Void, Void, Integer> {
		private int action;
		private boolean confirmOverwrite;

		public ActionTask(int action, boolean confirmOverwrite) {
			this.action = action;
			this.confirmOverwrite = confirmOverwrite;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result;

			switch (action) {
				case DLG_IMPORT_CONF:
					result = importFileData(confirmOverwrite);
					break;

				case DLG_EXPORT_SELECT:
				case DLG_EXPORT_CONF:
					result = exportFileData();
					break;

				default:
					result = ERR_FFS_UNKNOWN_FAILED;
					break;
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			// Any action other than import gets the export progress text.
			int messageId = action == DLG_IMPORT_CONF ? R.string.ffs_import_progress : R.string.ffs_export_progress;
			showProgress(messageId);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (action == DLG_IMPORT_CONF) {
				// Only import changes the stored data, so only it queries the categories again and
				// re-expands groups.
				categoryAdapter.getCursor().requery();
				categoryAdapter.notifyDataSetChanged();
				expandableList.invalidateViews();
				expandTopGroups();
			}
			dismissProgress();
			// The result is either a done dialog id or an error id from 11 to 19, and both kinds
			// are valid for onCreateDialog.
			showDialog(result);
		}
	}

}
