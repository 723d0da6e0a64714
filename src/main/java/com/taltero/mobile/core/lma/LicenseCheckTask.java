/*
 * Asks the license server whether a key is enabled and, only if so, fetches its license, all
 * inside a PoolTask behind a spinner dialog. doInBackground runs check with the string arguments.
 * onPostExecute closes the dialog and posts a message under the caller's what code, with the
 * query's status code as arg1 and the whole CheckLicenseResult as obj.
 */
package com.taltero.mobile.core.lma;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.net.ApiResult;
import com.taltero.mobile.core.common.PoolTask;
import network.api.ApiClient;
import com.welralin.atokmobile2.pv.service.R;

public class LicenseCheckTask extends PoolTask {
	private Context context;
	private Handler handler;
	private int messageWhat;
	private ProgressDialog progressDialog;
	protected LicenseManager server;

	public LicenseCheckTask(Context context, Handler handler, LicenseManager server, int messageWhat) {
		this.context = context;
		this.handler = handler;
		this.server = server;
		this.messageWhat = messageWhat;
	}
	
	/**
	 * Read by the handler's receiver: license stays null unless the query succeeded and reported
	 * enabled.
	 */
	public static class CheckLicenseResult {
		int code;
		boolean enabled;
		LicenseInfo license;
		
		public LicenseInfo getLicense() {
			return license;
		}
	}
	
	/**
	 * args[0] is sent to both calls and args[1] only to fetchLicense, so two arguments are needed
	 * whenever the fetch runs.
	 */
	protected CheckLicenseResult check(String... args) {
		CheckLicenseResult r = new CheckLicenseResult();
		ApiResult result = server.queryLicenseServer(args[0]);
		r.code = (Integer) result.status;
		// A null value counts as disabled; a non-null value must be a Boolean.
		r.enabled = result.value != null && (Boolean) result.value;
		if (ApiClient.isSuccess(r.code) && r.enabled)
			r.license = server.fetchLicense(args[0], args[1]);
		return r;
	}

	protected void deliverResult(CheckLicenseResult result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		Message msg = handler.obtainMessage(messageWhat, result.code ,0 , result);
	    handler.sendMessage(msg);
		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return check((String[]) args);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((CheckLicenseResult) result);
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
