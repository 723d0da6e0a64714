/*
 * Handles button clicks from the dictionary utility's dialogs and holds the state those dialogs
 * share with DictionaryUtility. createClickListener returns a listener bound to a case id from 13
 * to 17. On any button except the negative one, that listener routes to a delete, import or export
 * step on the owning utility, and it dismisses the dialog on every click. The import and export
 * steps check targetUri first; when it is null, they store an error text for getErrorMsg and show
 * dialog 19. The utility reads back the file, the ignore-auto-words choice and the register flag
 * through the getters, and saveState and restoreState carry part of that state across Activity
 * recreation.
 */
package com.taltero.mobile.core.dictionary;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.welralin.atokmobile2.pv.service.R;

/**
 * DictionaryUtilityのダイアログボタン処理を保持するヘルパークラス
 *
 */
final class DictionaryUtilityDialogHelper {

	/** ユーティリティ本体  */
	private final DictionaryUtility utility;

	/**
	 * Set from outside through setOverwriteConfirmed; when true, the export step shows dialog 17
	 * instead of starting the export at once.
	 */
	private boolean overwriteConfirmed = false;

	/** 対象ファイル名 */
	private String targetFile;

	/** 対象ファイルのUri */
	private Uri targetUri;

	/** インポート・エクスポート時の自動登録単語無視設定値 */
	private boolean ignoreAutoWords;

	/** ファイル処理に登録ボタンが押されたかどうか */
	private boolean isRegister;

	/** エラーメッセージ */
	private String errorMsg;

	/**
	 * ボタン用の{@link DialogInterface.OnClickListener}を実装したもので、ダイアログの各ボタンに対応します。
	 *
	 */
	private final class ButtonClickListener implements DialogInterface.OnClickListener {

		/** 処理を行う後処理をまとめたもの */
		private final int caseId;

		/**
		 * コンストラクタ
		 *
		 * @param dialogClickCase 後処理IDを指定します
		 */
		ButtonClickListener(int dialogClickCase) {
			// Picks the branch in onClick; an id other than 13 to 17 only dismisses the dialog.
			caseId = dialogClickCase;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the negative button is filtered out, so both the positive and the neutral
			// button run the action for the case.
			switch(caseId) {
			case 13:
				if(which != DialogInterface.BUTTON_NEGATIVE){
					onPrimaryConfirm(dialog, which);
				}
				break;
			case 14:
				if(which != DialogInterface.BUTTON_NEGATIVE){
					onSecondaryConfirm(dialog, which);
				}
				break;
			case 15:
				if(which != DialogInterface.BUTTON_NEGATIVE){
					onRegisterClicked(dialog, which);
				}
				break;
			case 16:
				if(which != DialogInterface.BUTTON_NEGATIVE){
					onOverwriteRequested(dialog, which);
				}
				break;
			case 17:
				if(which != DialogInterface.BUTTON_NEGATIVE){
					onStartRequested(dialog, which);
				}
				break;
			default:
				break;
			}
			// Runs after every branch, including negative clicks and unknown ids, so the dialog
			// always closes; an action that opens another dialog does so before this one is
			// dismissed.
			dialog.dismiss();
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param util 自身を所有する{@link DictionaryUtility}を指定します
	 */
	DictionaryUtilityDialogHelper(DictionaryUtility util) {
		utility = util;
	}

	/**
	 * XMLリソースから文字列を取得します。
	 *
	 * @param strId 文字列のリソースIDを指定します
	 *
	 * @return このメソッドは、取得した文字列IDに該当する文字列を返します。
	 */
	private String resourceString(int strId) {
		return utility.getString(strId);
	}

	/**
	 * 全項目削除を実行します。
	 *
	 * @param dialog ダイアログを指定します
	 * @param which ボタンのWhich定数を指定します
	 */
	private void onPrimaryConfirm(DialogInterface dialog, int which) {
		utility.deleteAllWords();
	}

	/**
	 * 単語の削除を実行します。
	 *
	 * @param dialog ダイアログを指定します
	 * @param which ボタンのWhich定数を指定します
	 */
	private void onSecondaryConfirm(DialogInterface dialog, int which) {
		utility.deleteSelectedWord();
	}

	/**
	 * 条件判定をして、ファイルのエクスポートを開始します。
	 *
	 * @param dialog ダイアログを指定します
	 * @param which ボタンのWhich定数を指定します
	 */
	private void onOverwriteRequested(DialogInterface dialog, int which) {
		// The missing Uri is checked first, so neither the overwrite path nor the export starts
		// without a target.
		if (getTargetUri() == null) {
			errorMsg = resourceString(R.string.err_msg_file_not_specified);
			utility.showDialog(19);
		} else if (overwriteConfirmed) {
			// With overwriteConfirmed set, dialog 17 is shown instead of exporting; otherwise
			// startExportOrImport(true) begins the export right away.
			utility.showDialog(17);
		}else {
			utility.startExportOrImport(true);
		}
	}

	/**
	 * 条件判定をして、ファイルのインポートの準備を行います。
	 *
	 * @param dialog ダイアログを指定します
	 * @param which ボタンのWhich定数を指定します
	 */
	private void onRegisterClicked(DialogInterface dialog, int which) {
		if (getTargetUri() == null) {
			errorMsg = resourceString(R.string.err_msg_file_not_specified);
			utility.showDialog(19);
		} else {
			// The cast assumes an AlertDialog whose layout holds the R.id.CheckBox view; the
			// checkbox is read here because the dialog is dismissed as soon as this handler
			// returns.
			final AlertDialog ad = (AlertDialog)dialog;

			final CheckBox checkBox = ad.findViewById(R.id.CheckBox);
			ignoreAutoWords = checkBox.isChecked();

			// Positive gives true and neutral gives false; the negative button never gets here, so
			// the utility tells the two import choices apart through isRegister.
			isRegister = (which == DialogInterface.BUTTON_POSITIVE);
			utility.startExportOrImport( false );
		}
	}

	/**
	 * ファイルのエクスポートを開始します。
	 *
	 * @param dialog ダイアログを指定します
	 * @param which ボタンのWhich定数を指定します
	 */
	private void onStartRequested(DialogInterface dialog, int which) {
		utility.startExportOrImport(true);
	}

	/**
	 * ボタン用のリスナーを作成します。
	 *
	 * @param dialogClickCase ボタンリスナー番号を指定します
	 * @return このメソッドは、生成したボタンリスナーを返します。
	 */
	DialogInterface.OnClickListener createClickListener(int dialogClickCase) {
		return new ButtonClickListener(dialogClickCase);
	}

	/**
	 * エラーメッセージを取得します。
	 *
	 * @return このメソッドは、エラーメッセージを返します。
	 */
	String getErrorMsg() {
		// Never null: before any error, or after a restore with none saved, this returns an empty
		// string.
		return errorMsg != null ? errorMsg : "";
	}

	/**
	 * 対象ファイル名を取得します。
	 *
	 * @return このメソッドは、対象ファイル名を返します。
	 */
	String getTargetFile() {
		return targetFile;
	}

	/**
	 * 対象ファイルのUriを取得します。
	 *
	 * @return このメソッドは、対象ファイルのUriを返します。
	 */
	Uri getTargetUri() {
		return targetUri;
	}

	/**
	 * 自動登録単語置の無視設定値を取得します。
	 *
	 * @return このメソッドは、自動登録単語置の無視設定値を返します。
	 */
	boolean isIgnoreAutoWords() {
		return ignoreAutoWords;
	}

	/**
	 * 登録ボタンが押されたかどうかを取得します。
	 *
	 * @return このメソッドは、登録ボタンが押されたかどうかを返します。
	 */
	boolean isRegister() {
		return isRegister;
	}

	/**
	 * Activityの生成に伴い、前回終了時の動作を再現します。
	 *
	 * @param savedInstanceState 保持しているインスタンス状態
	 */
	void restoreState(Bundle savedInstanceState) {
		// Keys must match those written in saveState; a missing key gives false for the booleans
		// and null for the strings.
		ignoreAutoWords = savedInstanceState.getBoolean("ignoreAutoWords");
		isRegister = savedInstanceState.getBoolean("isRegister");
		targetFile = savedInstanceState.getString("targetFile");
		errorMsg = savedInstanceState.getString("errorMsg");
	}

	/**
	 * Activityの終了の前に、現在の動作記録を保持します。
	 *
	 * @param outState 保持しているインスタンス状態
	 */
	void saveState(Bundle outState) {
		// Only these four values are saved; targetUri and overwriteConfirmed are not written here.
		outState.putBoolean("ignoreAutoWords", ignoreAutoWords);
		outState.putBoolean("isRegister", isRegister);
		outState.putString("targetFile", targetFile);
		outState.putString("errorMsg", errorMsg);
	}

	/**
	 * 上書き許可ボタンが押されたかどうかを設定します
	 * @param flag 確認済ならtrue
	 */
	public void setOverwriteConfirmed(boolean flag){
		overwriteConfirmed = flag;
	}

	/**
	 * 対象ファイル名を設定します。
	 *
	 * @param targetFilePath 対象ファイル名を指定します
	 */
	void setTargetFile(String targetFilePath) {
		targetFile = targetFilePath;
	}

	/**
	 * 対象ファイルのUriを設定します。
	 *
	 * @param targetFileUri ファイルのuriを指定します
	 */
	void setTargetUri(Uri targetFileUri) {
		targetUri = targetFileUri;
	}
}
