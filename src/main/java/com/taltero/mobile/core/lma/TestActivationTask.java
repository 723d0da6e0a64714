/*
 * Checks a key against the license server as a cancellable PoolTask behind a spinner dialog,
 * optionally fetching its license first. doInBackground runs testActivation with the string
 * arguments. onPostExecute closes the dialog and posts a message with the caller's what code, the
 * query status as arg1 and the whole TestResult as obj. Cancelling the dialog calls cancel(false)
 * on the task.
 */
package com.taltero.mobile.core.lma;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import app.net.ApiResult;
import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;

public class TestActivationTask extends PoolTask {
	private Context context;
	private Handler handler;
	private int messageWhat;
	private ProgressDialog progressDialog;
	protected LicenseManager server;

	TestActivationTask(Context context, Handler handler, LicenseManager server, int messageWhat) {
		this.context = context;
		this.handler = handler;
		this.server = server;
		this.messageWhat = messageWhat;
	}
	
	void cancelTask() {
		this.cancel(false);
	}
	
	/**
	 * An inner, non-static class, so each instance is tied to its task; license stays null unless
	 * the what code is 3.
	 */
	class TestResult {
		int code;
		LicenseInfo license;
		boolean enabled;
	}
	
	protected TestResult testActivation(String... args) {
		TestResult r = new TestResult();
		// Only a task constructed with what code 3 fetches the license by key from args[0] and
		// args[1]; the server query follows either way and uses only args[0].
		if (messageWhat == 3)
			r.license = server.fetchLicenseByKey(args[0], args[1]);
		ApiResult result = server.queryLicenseServer(args[0]);
		r.code = (Integer) result.status;
		// A null value counts as disabled; a non-null value must be a Boolean.
		r.enabled = result.value != null && (Boolean) result.value;
		return r;
	}

	protected void deliverResult(TestResult result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		Message msg = handler.obtainMessage(messageWhat, result.code, 0, result);
	    handler.sendMessage(msg);

		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return testActivation((String[]) args);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((TestResult) result);
	}

	@Override
	protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(context.getString(R.string.lma_now_test_activation));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface actual) {
				cancelTask();
			}
		});
		progressDialog.show();
		super.onPreExecute();
	}
}
