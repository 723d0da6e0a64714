/*
 * Base for cloud sign-in screens that tracks whether the activity is resumed or destroyed, and
 * holds back the progress dialog until the screen is resumed. If showProgress is called while
 * paused, it only sets loadPending; onResume then shows the dialog and calls the subclass
 * refreshState. Dialog id 1 is built by the subclass createConfirmDialog. The error dialog and the
 * progress dialog each live in one field, so a new one replaces the old one.
 */
package com.taltero.mobile.core.cloud;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.taltero.mobile.core.apptheme.PassportThemedPreferenceActivity;
import com.welralin.atokmobile2.pv.service.R;

/**
 * クラウドサービスのログインに使用するActivityのベースクラス
 *
 */
public abstract class AbstractCloudServiceSignInActivity extends PassportThemedPreferenceActivity {

	protected ProgressDialog progressDialog;
	protected Handler handler;
	private boolean destroyed;
	private boolean resumed;
	private boolean loadPending;
	private Dialog dialog;

	protected void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * ProgressDialogを消す
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Clearing loadPending here keeps a dismissed load from reappearing on the next onResume.
		loadPending = false;
	}

	protected abstract int getTitleResId();

	public Handler getHandler() {
		return handler;
	}

	public final boolean isActivityDestroyed() {
		return destroyed;
	}

	protected abstract Dialog createConfirmDialog();

	public void showErrorDialog(String message) {
		// A null or empty message shows nothing and leaves any current dialog in place.
		if (message == null || message.length() == 0) {
			return;
		}
		dismissDialog();
		dialog = dialogs.AlertDialogBuilder.newBuilder(this).setTitle(getTitleResId()).setMessage(message).setPositiveButton(R.string.ok, null).create();
		dialog.show();
	}

	public void showToast(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
	}

	public void showProgress() {
		// Any visible progress dialog is dismissed first, so only the newest one is tracked.
		dismissProgress();
		if (resumed) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
			loadPending = false;
		} else {
			loadPending = true;
		}

	}

	public abstract void refreshState();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		destroyed = false;
		// resumed is set here, before onResume, so a showProgress call made during creation shows
		// the dialog at once.
		resumed = true;
		handler = new Handler();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			return createConfirmDialog();
		default:
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resumed = false;
		destroyed = true;
		dismissProgress();
		dismissDialog();

	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (loadPending) {
			showProgress();
		}
		refreshState();
	}
}
