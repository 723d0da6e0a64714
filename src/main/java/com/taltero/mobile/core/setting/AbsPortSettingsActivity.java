/*
 * Shared base for the settings import and export screens. A subclass sets fileUri and filePath.
 * importFile then asks the SettingsPorter built in onCreate to import that file, and turns the
 * porter's result code into one of the dialog ids below, storing the text for any failure in
 * errorMessage. createPortDialog builds the alert for an id with listeners the subclass supplies.
 * onPrepareDialog rewrites the message each time a cached dialog is shown again. When fileUri is
 * null, both hand every id except the import error to the superclass.
 */
package com.taltero.mobile.core.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import analytics2.Analytics;

import porting.SettingsPorter;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

abstract public class AbsPortSettingsActivity extends EdgeToEdgeActivity {
	/**
	 * Dialog ids passed to showDialog. importFile returns only the two import ids, and
	 * createPortDialog and onPrepareDialog switch on all four.
	 */
	protected static final int DIALOG_OVERWRITE_EXPORT = 1;
	protected static final int DIALOG_ERROR_IMPORT = 2;
	protected static final int DIALOG_DONE_EXPORT = 3;
	protected static final int DIALOG_DONE_IMPORT = 4;

	/**
	 * Created in onCreate, so it is null until super.onCreate has run; subclasses use it only
	 * after that call.
	 */
	protected SettingsPorter porter;
	/**
	 * Selects the file. While it is null, no dialog except the import error is built or updated
	 * here.
	 */
	protected Uri fileUri;
	protected String filePath;
	/**
	 * Set only by importFile on a failure and never cleared on success. An unknown result code
	 * leaves it unchanged, so the error dialog shows the earlier text, or the generic
	 * unknown-error text if none was ever set.
	 */
	protected String errorMessage;

    /**
     * Needs porter and fileUri set first, and runs the import at once on the calling thread. For
     * example, a result of 3 stores the unsupported-file text and returns DIALOG_ERROR_IMPORT (2),
     * while 0 returns DIALOG_DONE_IMPORT (4) without touching errorMessage.
     */
    int importFile(){
        int res = porter.importSettings(fileUri, this);
        switch (res) {
	        // なんらかの要因で書き込みに失敗した場合
		    case -1:
                errorMessage = getResources().getString(R.string.dialog_message_error_porting_unknown);
                return DIALOG_ERROR_IMPORT;
	        // ファイル名が変更されている場合
            case 1:
                errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_file_missing);
                return DIALOG_ERROR_IMPORT;
	        // ファイルバージョンがこの端末のAtokMobileとバージョンが合わない場合
            case 3:
                errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_file_unsupported);
                return DIALOG_ERROR_IMPORT;
	        // ファイルフォーマットが不正な場合
            case 2:
                errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_file_incorrect);
                return DIALOG_ERROR_IMPORT;
            case 0:
                return DIALOG_DONE_IMPORT;
            default:
                return DIALOG_ERROR_IMPORT;
        }
    }

    protected Dialog createPortDialog(int id, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener){
        LogHelper.logDebugTagged(this, "onCreateDialog : "+id);

        // Without a selected file, only the error dialog can still be built, because its text
        // comes from errorMessage and not from filePath.
        if (fileUri == null && id != DIALOG_ERROR_IMPORT) {
            return super.onCreateDialog(id);
        }

        String message;

        switch (id) {
        case DIALOG_OVERWRITE_EXPORT:
            // The path, a space, then the overwrite-confirmation suffix.
            message = filePath + " " +getString(R.string.confirm_overwrite_post);
            // Yes and No share one listener, so the listener must tell them apart by its
            // whichButton argument.
            return AlertDialogBuilder.newBuilder(this)
            	.setTitle(R.string.setting_export_settings)
                .setMessage(message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .create();
        case DIALOG_ERROR_IMPORT:
            // Covers a request for the error dialog when importFile never stored a message.
            if(errorMessage == null){
                errorMessage = getResources().getString(R.string.dialog_message_error_porting_unknown);
            }
			// Logged only here when the dialog is first created. Later showings of the cached
			// dialog go through onPrepareDialog, which does not log.
			Analytics.getInstance().logError(Analytics.EventType.ERROR_SETTINGS_IMPORT_EXPORT, errorMessage, null);

            // Only this dialog and the import-done dialog get cancelListener; the two export
            // dialogs ignore the back key cancel.
            return AlertDialogBuilder.newBuilder(this)
            	.setTitle(R.string.setting_porting_settings).setOnCancelListener(cancelListener)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.ok, listener)
                .create();
        case DIALOG_DONE_EXPORT:
            // The done text, a newline, then the file path.
            message = getResources().getString(R.string.dialog_message_done_export_settings) + "\n" + filePath;
            return AlertDialogBuilder.newBuilder(this)
            	.setTitle(R.string.setting_export_settings)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .create();
        case DIALOG_DONE_IMPORT:
            message = getResources().getString(R.string.dialog_message_done_import_settings) + "\n" + filePath;
            return AlertDialogBuilder.newBuilder(this)
            	.setTitle(R.string.setting_import_settings).setOnCancelListener(cancelListener)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .create();
        default:
            return super.onCreateDialog(id);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the application context before a subclass's onCreate continues, which is why
        // a subclass can call porter right after super.onCreate.
        porter = new SettingsPorter(getApplicationContext());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	LogHelper.logDebugTagged(this, "onPrepareDialog : " + id);

        super.onPrepareDialog(id, dialog);

        // Same guard as in createPortDialog, so a dialog is never updated with a null path.
        if (fileUri == null && id != DIALOG_ERROR_IMPORT) {
            return;
        }

        String message;

        switch (id) {
        case DIALOG_OVERWRITE_EXPORT:
            message = filePath+" "+getString(R.string.confirm_overwrite_post);
            ((AlertDialog)dialog).setMessage(message);
            break;
        case DIALOG_ERROR_IMPORT:
            // errorMessage may have changed since the dialog was created, so the cached dialog
            // gets the current text here.
            if(errorMessage == null){
                errorMessage = getResources().getString(R.string.dialog_message_error_porting_unknown);
            }
            ((AlertDialog)dialog).setMessage(errorMessage);
            break;
        case DIALOG_DONE_EXPORT:
            message = getResources().getString(R.string.dialog_message_done_export_settings) + "\n" + filePath;
            ((AlertDialog)dialog).setMessage(message);
            break;
        case DIALOG_DONE_IMPORT:
            message = getResources().getString(R.string.dialog_message_done_import_settings) + "\n" + filePath;
            ((AlertDialog)dialog).setMessage(message);
            break;
        }
    }
}
