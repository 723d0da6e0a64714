/*
 * Runs LicenseManager.requestPremiumStatus as a cancellable PoolTask behind a spinner dialog and
 * forwards the outcome to a handler. onPreExecute shows the dialog, whose cancel listener calls
 * cancel(false) on the task. onPostExecute closes the dialog and posts a message under the
 * caller's what code, carrying the result's status as arg1 and its value as obj.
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

public class ForgetPasswordUrlTask extends PoolTask {
	private Context context;
	private Handler handler;
	private int messageWhat;
	private ProgressDialog progressDialog;
	protected LicenseManager server;

	public ForgetPasswordUrlTask(Context context, Handler handler, LicenseManager server, int messageWhat) {
		this.context = context;
		this.handler = handler;
		this.server = server;
		this.messageWhat = messageWhat;
	}
	
	void cancelTask() {
		this.cancel(false);
	}
	
	/**
	 * The string arguments are ignored; only the manager call decides the result.
	 */
	protected ApiResult fetchForgetPasswordUrl(String... args) {
		return server.requestPremiumStatus();
	}

	protected void deliverResult(ApiResult result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// result.status must be an Integer, since it is unboxed into arg1.
		Message msg = handler.obtainMessage(messageWhat, (Integer) result.status, 0, result.value);
	    handler.sendMessage(msg);

		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return fetchForgetPasswordUrl((String[]) args);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((ApiResult) result);
	}

	@Override
	protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(context.getString(R.string.lma_now_get_forgetpasswordurl));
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
