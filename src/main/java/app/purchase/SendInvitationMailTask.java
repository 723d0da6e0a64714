/*
 * Sends an invitation mail: onPreExecute shows a cancelable spinner, and doInBackground passes the
 * host and username through ApiClient.requestMailSend. deliverResult then closes the dialog and
 * sends the status to the Handler as message code 7.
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

public class SendInvitationMailTask extends PoolTask {

	protected ApiClient client;

	private Context context;
	private Handler handler;

	private ProgressDialog progressDialog;

	public SendInvitationMailTask(Context context, Handler handler, ApiClient client) {
		super();
		this.context = context;
		this.handler = handler;
		this.client = client;
	}

	void cancelTask() {
		// Called when the dialog is cancelled; unlike the other tasks, onCancelled here defers to
		// PoolTask's own handling.
		cancel(false);
	}
	
	@Override
	protected void onPreExecute() {
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setMessage(this.context.getString(R.string.subscription_now_send_invitate_mail));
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
		// Two params, the host then the username, both forwarded to sendJsAccountInvite.
		ApiResult result = client.requestMailSend(params[0],params[1]);
		return result;
	}

	protected void deliverResult(ApiResult result) {

		if(this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	
		// arg1 is the status, arg2 is 0 and obj is the result value.
		Message message = handler.obtainMessage(7, ((Integer)result.status).intValue(), 0, result.value);
		handler.sendMessage(message);

		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The params array must be a String[] at run time for this cast.
		return runInBackground((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((ApiResult) result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
