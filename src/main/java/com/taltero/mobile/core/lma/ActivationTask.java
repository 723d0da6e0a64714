/*
 * Runs a license fetch as a PoolTask. onPreExecute shows a spinner dialog, doInBackground passes
 * the string arguments to LicenseManager.fetchLicense, and onPostExecute hands the result to
 * deliverResult. That step closes the dialog, stores the license through replacePassport and posts
 * an empty message with the caller's what code to the handler, so the receiver learns that the
 * fetch finished but gets no data in the message.
 */
package com.taltero.mobile.core.lma;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;

public class ActivationTask extends PoolTask {
	private Context context;
	private Handler handler;
	private int messageWhat;
	private ProgressDialog progressDialog;
	protected LicenseManager server;

	ActivationTask(Context context, Handler handler, LicenseManager server, int messageWhat) {
		this.context = context;
		this.handler = handler;
		this.server = server;
		this.messageWhat = messageWhat;
	}
	
	/**
	 * Needs at least two arguments; args[0] and args[1] go to fetchLicense in that order.
	 */
	protected LicenseInfo activate(String... args) {
		return server.fetchLicense(args[0], args[1]);
	}

	protected void deliverResult(LicenseInfo license) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		server.replacePassport(license);
		Message msg = new Message();
	    msg.what = messageWhat;
	    handler.sendMessage(msg);

		super.onPostExecute(license);
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return activate((String[]) args);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((LicenseInfo) result);
	}

	@Override
	protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(context.getString(R.string.lma_now_activation));
		progressDialog.setCancelable(true);
		progressDialog.show();
		super.onPreExecute();
	}	
}
