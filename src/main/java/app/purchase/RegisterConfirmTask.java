/*
 * Confirms a registration: onPreExecute shows a spinner the user can cancel, and doInBackground
 * passes eight params through ApiClient.requestRegisterConfirm. deliverResult then closes the
 * dialog and sends the status to the Handler as message code 1.
 */
package app.purchase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;

import app.net.ApiResult;

public class RegisterConfirmTask extends PoolTask {

	protected ApiClient client;

	private Context context;
	private Handler handler;

	private ProgressDialog progressDialog;

	public RegisterConfirmTask(Context context, Handler handler, ApiClient client) {
		super();
		this.context = context;
		this.handler = handler;
		this.client = client;
	}

	void cancelTask() {
		// Triggered by backing out of the dialog; onCancelled is empty, so this task sends the
		// Handler nothing on cancel.
		cancel(false);
	}
	
	@Override
	protected void onPreExecute() {
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setMessage(this.context.getString(R.string.subscription_now_confirm_register));
		this.progressDialog.setCancelable(true);
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				cancelTask();
			}
		});
		this.progressDialog.show();
		super.onPreExecute();
	}

	protected ApiResult runInBackground(String... params) {
		// params order is host, key, secret, serial code, mail address, language, username,
		// password, the order requestRegisterConfirm takes.
		ApiResult result = client.requestRegisterConfirm(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
		return result;
	}

	protected void deliverResult(ApiResult result) {

		if(this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	
		// arg1 is the status, arg2 is 0 and obj is the result value.
		Message message = handler.obtainMessage(1, ((Integer)result.status).intValue(), 0, result.value);
		handler.sendMessage(message);

		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Needs a String[] at run time for this cast to succeed.
		return runInBackground((String[]) params);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((ApiResult) result);
	}
}
