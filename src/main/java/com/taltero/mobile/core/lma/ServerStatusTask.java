/*
 * Sends a confirm request through LicenseManager.requestConfirm as a cancellable PoolTask behind a
 * spinner dialog. Cancelling the dialog calls cancel(false) on the task. On completion the dialog
 * is closed and a message is posted whose what is fixed at 2, with the result's status as arg1 and
 * its value as obj.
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

public class ServerStatusTask extends PoolTask {
	private Context context;
	private Handler handler;
	private ProgressDialog progressDialog;
	protected LicenseManager server;

	ServerStatusTask(Context context, Handler handler, LicenseManager server) {
		this.context = context;
		this.handler = handler;
		this.server = server;
	}
	
	void cancelTask() {
		this.cancel(false);
	}
	
	protected ApiResult fetchStatus(String... args) {
		// Needs two arguments, passed to requestConfirm in order.
		return server.requestConfirm(args[0], args[1]);
	}

	protected void deliverResult(ApiResult result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// There is no caller-supplied what code here, so the receiver must handle 2 for this
		// result; status must be an Integer for the unboxing into arg1.
		Message msg = handler.obtainMessage(2, (Integer) result.status, 0, result.value);
	    handler.sendMessage(msg);

		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return fetchStatus((String[]) args);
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
