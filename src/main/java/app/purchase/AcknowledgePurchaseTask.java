/*
 * Runs one purchase acknowledgement as a PoolTask. onPreExecute may show a cancelable spinner, and
 * doInBackground sends the host and purchase token through ApiClient.requestAuthentication.
 * onPostExecute then hands the ApiResult to deliverResult, which closes the dialog and sends the
 * status to the Handler under the caller's message code.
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

public class AcknowledgePurchaseTask extends PoolTask<String, Void, Object> {

	protected ApiClient client;

	private Context context;
	private Handler handler;
	private int messageWhat;

	private ProgressDialog progressDialog;
	private boolean showProgress;

	public AcknowledgePurchaseTask(Context context, Handler handler, ApiClient client, int messageWhat) {
		super();
		this.context = context;
		this.handler = handler;
		this.client = client;
		this.messageWhat = messageWhat;
		this.showProgress = true;
	}
	
	public AcknowledgePurchaseTask(Context context, Handler handler, ApiClient client, int messageWhat, boolean showProgress) {
		super();
		this.context = context;
		this.handler = handler;
		this.client = client;
		this.messageWhat = messageWhat;
		// Sets showProgress to false, so onPreExecute creates no dialog and deliverResult finds
		// progressDialog null.
		this.showProgress = false;
	}

	void cancelTask() {
		// Called when the user backs out of the dialog; onCancelled is empty, so this task sends
		// the Handler nothing on cancel.
		cancel(false);
	}
	
	@Override
	protected void onPreExecute() {
		if (showProgress) {
			this.progressDialog = new ProgressDialog(this.context);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage(context.getString(R.string.subscription_now_acknowledge_purchase));
			this.progressDialog.setCancelable(true);
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					cancelTask();
				}
			});
			this.progressDialog.show();
		}
		super.onPreExecute();
	}

	protected ApiResult runInBackground(String... params) {
		// params must hold at least the host and the purchase token; ApiClient passes them on to
		// BillingApi.acknowledgePurchase.
		ApiResult result = client.requestAuthentication(params[0], params[1]);
		return result;
	}

	protected void deliverResult(ApiResult result) {
		if(this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}

		// The message carries the status as arg1 (cast from Integer), 0 as arg2 and the result
		// value as obj.
		Message message = handler.obtainMessage(messageWhat, ((Integer)result.status).intValue(), 0, result.value);
		handler.sendMessage(message);

		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(String... params) {
		return runInBackground(params);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((ApiResult) result);
	}
}
