/*
 * Hosts the word-registration dialog in an Activity with no other content and decides when the
 * Activity ends. onCreate shows WordRegisterDialog with the index, text, reading and part of
 * speech from the launching Intent. The dialog calls back into this class for errors, a confirmed
 * registration, closing and dismissal. Once a registration is confirmed, registering is set and a
 * review prompt is requested, so the close and dismiss callbacks leave finishing to
 * onReviewFinished. onStart also shows a notice when the sync service is running.
 */
package com.taltero.mobile.core.dictionary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.ReviewPrompter;
import com.taltero.mobile.core.sync.AtokSyncIntentService;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;
import dialog.MessageDialogFragment;

/**
 * @file   WordRegister.java
 * @brief  単語登録Activityクラス
 */
/**
 * 単語登録を行うための画面Activityクラス
 */
public class WordRegister extends EdgeToEdgeActivity implements WordRegisterDialog.Callback, MessageDialogFragment.DialogCallback, ReviewPrompter.ReviewCallback {

	/** 単語登録が確定したかどうかのフラグ */
	private boolean registering = false;

	/**
	 * Shares its rule with onCloseRequested. Once a registration is confirmed, finishing is left to
	 * onReviewFinished; otherwise this dismissal ends the task.
	 */
	@Override
	public void onDialogDismissed() {
		//レビューダイアログがある場合、完了後にfinish()する；なければここでfinish
		if(!registering) {
			finishAndRemoveTask();
		}
	}

	/**
	 * Finishes once the review prompt completes; after a confirmed registration, the close and
	 * dismiss callbacks rely on this.
	 */
	@Override
	public void onReviewFinished() {
		finishAndRemoveTask();
	}

	/**
	 * Activityが構築されたときに呼び出されるコールバックメソッドです。
	 *
	 * @param savedInstanceState 保持しているインスタンス状態
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogHelper.logDebugTagged(this, "onCreate");
		setTitle("");

		// 引数を取得
		final Intent intent = getIntent();
		// テーマを設定
		setTheme(ThemeStyle.ofStandard(this).selectTheme(4));
		super.onCreate(savedInstanceState);

		// Skipped when a dialog already exists under its tag, as after recreation, so only one is
		// shown; absent extras give -1 for the index and 0 for the part of speech.
		if (getSupportFragmentManager().findFragmentByTag(WordRegisterDialog.TAG) == null) {
			WordRegisterDialog.newInstance(
					intent.getIntExtra("extra_modify_index", -1),
					intent.getStringExtra("extra_text"),
					intent.getStringExtra("extra_reading"),
					intent.getIntExtra("extra_part_of_speech", 0))
				.show(getSupportFragmentManager(), WordRegisterDialog.TAG);
		}
	}

	/**
	 * このActivityが中断状態になったときに呼び出されるコールバックメソッドです。
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The application object is told about pause and resume only when it is a BaseAtok.
		if(getApplicationContext() instanceof BaseAtok) {
			((BaseAtok)getApplicationContext()).notifyActivityPaused();
		}
	}

	/**
	 * このActivityが再開されたときに呼び出されるコールバックメソッドです。
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(getApplicationContext() instanceof BaseAtok) {
			((BaseAtok)getApplicationContext()).notifyActivityResumed();
		}
	}

	/**
	 * このActivityが開始状態になったときに呼び出されるコールバックメソッドです。
	 * <p>
	 * このActivityが開始状態になると、同期処理中であれば、メッセージを表示します。
	 *
	 * {@inheritDoc}
	 *
	 * @see AtokSyncIntentService
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Checked on every start, so the notice shows again on returning while sync runs, unless a
		// dialog with that tag is still present.
		if(SystemUtils.isServiceRunning(this, AtokSyncIntentService.class.getCanonicalName())) {
			if(getSupportFragmentManager().findFragmentByTag("AtokDialogFragment") != null) {	//起動中のダイアログがある場合は表示しない
				return;
			}
			MessageDialogFragment.newInstance(
					getString(R.string.dialog_title_sync),
					getString(R.string.message_sync_executing_in_background),
					false)
			.show(getSupportFragmentManager(), "AtokDialogFragment");
		}
	}

	/**
	 * エラーダイアログを表示します
	 *
	 * @param errorMessageId エラーIDを指定
	 */
	@Override
	public void showError(int errorMessageId) {
		switch(errorMessageId) {
		// For this error the user can open DictionaryUtility, after which this Activity finishes
		// and leaves the utility in front.
		case R.string.word_reg_error_no_space:
			AlertDialogBuilder.newBuilder(this)
				.setTitle(R.string.word_reg_error_dlg)
				.setMessage(R.string.word_reg_error_no_space_open_dicut)
				.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(WordRegister.this, DictionaryUtility.class));
						finish();
					}
				})
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(true)
				.show();
			break;
		// Shows a view built by WordRegisterDialog instead of a plain message.
		case R.string.request_cooperation:
			AlertDialogBuilder.newBuilder(this)
				.setTitle(R.string.request_cooperation)
				.setView(WordRegisterDialog.createCooperationView(this))
				.setPositiveButton(R.string.close, null)
				.show();
			break;
		default:
			// Any other id is treated as a string resource and shown as the message.
			AlertDialogBuilder.newBuilder(this)
				.setTitle(R.string.word_reg_error_dlg)
				.setMessage(errorMessageId)
				.setPositiveButton(R.string.ok, null)
				.setCancelable(true)
				.show();
			break;
		}
	}

	@Override
	public void onRegisterConfirmed() {
		// 単語登録完了されたらレビューダイアログを表示
		registering = true;

		// The flag is set before the request, so a dismiss or close that arrives while the review
		// runs does not end the Activity early.
		ReviewPrompter.requestReview(this, this, ReviewPrompter.ReviewTrigger.newword);
	}

	/**
	 * ダイアログが無効になったときに、このActivityを終了します。
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void onCloseRequested() {
		//レビューダイアログがある場合、完了後にfinish()する；なければここでfinish
		if(!registering) {
			// Without a confirmed registration, closing ends the Activity and removes its task.
			finishAndRemoveTask();
		}
	}
}
