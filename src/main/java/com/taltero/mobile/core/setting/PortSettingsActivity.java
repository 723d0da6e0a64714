/*
 * Lets the user import or export settings files in the .atpcf format, picking the file either with
 * the app's FileChooser activity or, when sPortingEnabled is true, with the system document
 * picker. chooseSettingsFile starts the pick. onActivityResult receives it under request codes 0
 * and 1 (chooser) or 3 and 4 (picker), stores the target in the inherited fields fileUri and
 * filePath, and then imports or exports. Each step yields a dialog id that showDialog passes to
 * onCreateDialog. Its DialogButtonListener may then continue the export or restart the control
 * panel.
 */
package com.taltero.mobile.core.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import porting.SettingsPorter;
import app.settings.fragment.PortSettingsFragment;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.io.FileChooser;
import com.welralin.atokmobile2.pv.service.R;

import config.dictionary.ComponentClasses;
import dialogs.AlertDialogBuilder;
import filesystem.FileResolver;
import fileutils.FileUtils;

import java.io.File;
import java.io.IOException;

public final class PortSettingsActivity extends AbsPortSettingsActivity
	implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
	
	/**
	 * Chooses the file access path: true means the document picker, false means FileChooser plus
	 * media scanning. It is set only in onCreate, and the methods that unbox it rely on that.
	 */
	private Boolean sPortingEnabled;
	/**
	 * Built by startMediaScanAndCheck on the FileChooser path only. Its client scans the exported
	 * file once connected and disconnects when that scan completes.
	 */
	private MediaScannerConnection mMediaScanner;
	
	private void showTitle(CharSequence charSequence) {
		setTitle(charSequence);
	}
	
	/**
	 * Accepts a name whose text after the last dot is exactly atpcf, or atpcf followed by one
	 * character and a bracketed suffix. For example, "atok_settings.atpcf (1)" gives "atpcf (1)".
	 * The last "(" is at index 6, so characters 0 to 4 give "atpcf" and the result is true. A name
	 * with no dot is tested whole.
	 */
	private boolean hasAtpcfExtension(String fileName) {
		//get only the last extension
		String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
		//Check if extension equals atpcf.
		if(extension.equals("atpcf")){
			//if so return true;
			return true;
		}
		//Check if extension contains open bracket and ends with close bracket.
		if(extension.contains("(") && extension.endsWith(")")){
			//then drop the bracketed suffix and the character before it.
			String baseExtension = (String)extension.subSequence(0,extension.lastIndexOf("(")-1);
			//Compare that with atpcf 
			return baseExtension.equals("atpcf") ? true:false;
		}
		return false;
	}

	/**
	 * Reads the _size column of the document at fileUri and deletes the document only when it
	 * holds zero bytes, so a rejected, still-empty picker document is not left behind. A failed
	 * delete is only printed.
	 */
	private void deleteEmptyOutput() {
		Cursor cursor = getContentResolver().query(fileUri, null, null, null, null);
		int columnIndex = cursor.getColumnIndex("_size");
		cursor.moveToFirst();
		if(cursor.getLong(columnIndex)==0){
			// delete the document if nothing was written to it
			try{DocumentsContract.deleteDocument(getContentResolver(),fileUri);}
			catch(IOException e){e.printStackTrace();}
		}
		cursor.close();
	}
	
	/**
	 * Static accessor that lets the anonymous scanner client reach mMediaScanner.
	 */
	static MediaScannerConnection getMediaScanner(PortSettingsActivity portSettingsActivity) {
		return portSettingsActivity.mMediaScanner;
	}

	/**
	 * Lets DialogButtonListener rerun the export once the user agrees to write over an existing
	 * file.
	 */
	static int runPendingScan(PortSettingsActivity portSettingsActivity) {
		return portSettingsActivity.startMediaScanAndCheck();
	}

	// Exports the settings to fileUri and returns the dialog to show.
	private int startMediaScanAndCheck() {
		// The scanner is built before the export but connected only after it succeeds. Connecting
		// triggers onMediaScannerConnected, which scans fileUri's path as application/x-atpcf.
		if (sPortingEnabled == false) {
			mMediaScanner = new MediaScannerConnection(getApplicationContext(),
				new MediaScannerConnectionClient() {
					public void onMediaScannerConnected() {
						PortSettingsActivity.getMediaScanner(PortSettingsActivity.this).scanFile(fileUri.getPath(), "application/x-atpcf");
					}
					
					public void onScanCompleted(String path, Uri uri) {
						PortSettingsActivity.getMediaScanner(PortSettingsActivity.this).disconnect();
					}
				});
		}
		// Maps the porter's result to a dialog id. 0 gives 3 and starts the scan. -1 sets the
		// unknown-error text and gives 2. 11 sets the output-failure text and gives 2. Any other
		// nonzero code gives 2 and leaves errorMessage unchanged.
		int onFileValidated = porter.validateFile(fileUri,this);
		int i;
		if (onFileValidated != 0) {
			if (onFileValidated != -1) {
				if (onFileValidated == 11) {
					errorMessage = getResources().getString(R.string.dialog_message_error_export_settings_failed_output);
				}
				i = 2;
			} else {
				errorMessage = getResources().getString(R.string.dialog_message_error_porting_unknown);
				i = 2;
			}
		} else {
			if (!sPortingEnabled) {
				mMediaScanner.connect();
			}
			i = 3;
		}
		return i;
	}

	/**
	 * Resets the title from the PortSettingsFragment now in content_frame. It skips this while
	 * that fragment is null or not ready.
	 */
	private void updateTitleFromFragment() {
		PortSettingsFragment fragment = (PortSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment != null && fragment.isReady()) {
			showTitle(fragment.getPreferenceScreen().getTitle());
		}
	}
	
	/**
	 * On the FileChooser path it starts FileChooser with request code 0 to open or 1 to save, and
	 * passes porter's default path as data. If external storage is not mounted, error dialog 2
	 * shows instead. On the picker path an alert first explains the needed extension, and its OK
	 * button opens the picker (code 3) or creates atok_settings.atpcf (code 4).
	 */
	public void chooseSettingsFile(boolean isOpen) {
		int dialogId = 0;
		
		if(!sPortingEnabled){
			Intent intent = new Intent(getApplicationContext(), FileChooser.class);
			intent.putExtra("action", isOpen);
			intent.putExtra("filter", getApplicationContext().getResources().getStringArray(R.array.porting_setting_filter));
			intent.putExtra("title", isOpen ? R.string.open_file:R.string.user_dic_select_export);
			intent.putExtra("file_name",isOpen ? null:"atok_settings.atpcf");
			boolean mounted = SystemUtils.isExternalStorageMounted();
			if(mounted){
				intent.setData(Uri.fromFile(new File(porter.getDefaultPath())));
				startActivityForResult(intent, isOpen ? 0:1);
				return;
			} 
			errorMessage = getResources().getString(R.string.dialog_message_error_porting_cannot_use_external_storage);
			showDialog(2);
			return;
		}
		
		// dialogId here holds the string id used as the alert title, not a dialog id.
		dialogId = isOpen ? R.string.setting_import_settings:R.string.setting_export_settings;
		
		String message = getString(dialogId);
		
		DialogInterface.OnClickListener listener = isOpen ?
		new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FileChooser.startOpenDocument(PortSettingsActivity.this, "*/*", 3);
			}
		}:
		new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FileChooser.startCreateDocument(PortSettingsActivity.this, "*/*", "atok_settings.atpcf", 4);				
			}
		};
		int title = isOpen ? R.string.dialog_message_import_settings_extension:R.string.dialog_message_export_settings_extension;
		AlertDialogBuilder.newBuilder(this).setTitle(message).setPositiveButton(R.string.ok,listener).setMessage(title).create().show();
	}

	// Opens the nested screen in a new fragment rooted at its key.
	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
		// Replacing content_frame and pushing the change on the back stack under the screen key
		// lets back return to the parent screen. onBackPressed then restores its title.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		PortSettingsFragment psf = new PortSettingsFragment();
		
		Bundle args = new Bundle();
		
		// This argument makes the new fragment show only the subtree rooted at the clicked screen.
		args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT",preferenceScreen.getKey());
		
		psf.setArguments(args);
		transaction.replace(R.id.content_frame, psf, preferenceScreen.getKey());
		transaction.addToBackStack(preferenceScreen.getKey());
		transaction.commit();
		showTitle(preferenceScreen.getTitle());
		return true;
	}

	/**
	 * porter is rebuilt for every result. dialogId starts at 2, so a branch that sets nothing
	 * shows the error dialog with the current errorMessage. A result code other than -1, or a null
	 * intent, gives 0 and no dialog.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		LogHelper.logDebugTagged(this, "onAcitivityResult");
		
		porter = new SettingsPorter(getApplicationContext());
		// failures fall through to the error dialog (2)
		int dialogId = 2;
		
		switch (requestCode) {
			// Import from FileChooser: the picked file must exist on disk before importFile runs.
			case 0: if(resultCode == -1 && intent!= null){
						//Get file from intent
						File inputFile = FileUtils.getFileFromUri(intent.getData());
						fileUri = intent.getData();

						if (inputFile != null && inputFile.exists()) {
							filePath = fileUri.getPath();
							dialogId = importFile();
						}else{
							errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_file_missing);
						}
					} else {
						dialogId = 0;
					}
					break;
			// ".atpcf" is appended unless the extension is exactly atpcf, so "settings.txt"
			// becomes "settings.txt.atpcf". An existing file gets confirmation dialog 1, and a new
			// file is written at once. A null file leaves dialogId at 2.
			case 1: if(resultCode == -1 && intent!= null){
						//Get uri from intent
						File file = FileUtils.getFileFromUri(intent.getData());
					
						if(file!=null){
							String extension = FileUtils.getExtension(file);
							if (extension == null){
								extension = "";
							}

							if (!extension.equals("atpcf")){
								file = new File(file.getPath() + ".atpcf");
							}
	
							fileUri = Uri.fromFile(file);
							filePath = fileUri.getPath();
							
							if(file.exists()){
								dialogId = 1;
							}else{
								dialogId = startMediaScanAndCheck();	
							}
						}
					} else {
						dialogId = 0;
					}
					break;
			// The display name is both stored as filePath and checked for the extension.
			case 3: if(resultCode == -1 && intent!= null){
						//Get file uri from intent
						fileUri = intent.getData();
	
						if (fileUri != null) {
							//Based on the fileUri we check whether Extension equals atpcf
							if (hasAtpcfExtension(filePath = FileResolver.resolve(this, fileUri).getDisplayName())){
								dialogId = importFile();
							} else {
								errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_extension_incorrect);
							}
						}else{
							errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_file_missing);
						}
					} else {
						dialogId = 0;
					}
					break;
			// The picker has already created this document, so fileUri is set first: the export
			// and deleteEmptyOutput both read it.
			case 4: if(resultCode == -1 && intent!= null){
						//Get file uri from intent
						Uri uri = intent.getData();
						fileUri = uri;
						if (uri != null) {
							//Based on the fileUri, the extension is obtained and compared.
							if (hasAtpcfExtension(filePath = FileResolver.resolve(this,uri).getDisplayName())) {
								dialogId = startMediaScanAndCheck();
							} else {
								deleteEmptyOutput();
								errorMessage= getResources().getString(R.string.dialog_message_error_export_settings_extension_incorrect);
							}
						}
					} else {
						dialogId = 0;
					}
					break;
			// Other request codes go to the superclass and show no dialog.
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				dialogId = 0;
		}

		if (dialogId != 0) {
			showDialog(dialogId);
		}
	}

	/**
	 * The title is refreshed after the superclass handles back, so it follows the screen being
	 * returned to.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		updateTitleFromFragment();
	}
	
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.port_settings_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
		// Runs only on a fresh start, because after recreation the fragment manager restores the
		// fragment tagged PortSettingsFragment.
		if (bundle == null) {
			androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("PortSettingsFragment");
			if (fragment == null) {
				fragment = new PortSettingsFragment();
			}
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame,fragment, "PortSettingsFragment");
			transaction.commit();
		}
		sPortingEnabled = SystemUtils.isAtLeastApi29();
	}
	
	/**
	 * Called through showDialog. The superclass builds the dialog, and the listener keeps the id
	 * it belongs to.
	 */
	protected Dialog onCreateDialog(int i) {
		return super.createPortDialog(i,new DialogButtonListener(i), null);
	}
	
	/**
	 * For any button other than which -2, dialog 1 runs the pending export and shows its outcome.
	 * Dialog 4 is shown again, then the control panel opens with atpcf=reboot and this activity
	 * finishes. In every other case the press only dismisses.
	 */
	private final class DialogButtonListener implements DialogInterface.OnClickListener {
		private final int dialogId;
		
		DialogButtonListener(int dialogId) {
			this.dialogId = dialogId;
		}

		public void onClick(DialogInterface dialogInterface, int which) {
			int dialogId = 0;
			if (which != -2) {
				if (this.dialogId == 1) {
					dialogId = runPendingScan(PortSettingsActivity.this);
				} else if (this.dialogId == 4) {
					dialogId = 4;
				}
			}
			
			dialogInterface.dismiss();
			
			if (dialogId != 0) {
				showDialog(dialogId);
			}
			
			if (dialogId == 4) {
				Intent intent = new Intent(getApplicationContext(),ComponentClasses.CONTROL_PANEL_CLASS);
				intent.setFlags(335544320);
				intent.putExtra("atpcf", "reboot");
				startActivity(intent);
				finish();
			}
		}
	}

	
}
