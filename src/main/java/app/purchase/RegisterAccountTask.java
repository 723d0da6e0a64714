/*
 * Creates the account profile: doInBackground passes nine params through
 * ApiClient.requestAccountCreate, and deliverResult closes the non-cancelable spinner and sends
 * the status to the Handler as message code 2.
 */
package app.purchase;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;

import app.net.ApiResult;

public class RegisterAccountTask extends PoolTask {

	protected ApiClient client;

	private Context context;
	private Handler handler;

	private ProgressDialog progressDialog;

	public RegisterAccountTask(Context context, Handler handler, ApiClient client) {
		super();
		this.context = context;
		this.handler = handler;
		this.client = client;
	}
	
	@Override
	protected void onPreExecute() {
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setMessage(this.context.getString(R.string.subscription_now_register));
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
		super.onPreExecute();
	}

	protected ApiResult runInBackground(String... params) {
		// Needs nine strings in requestAccountCreate's order, token last; fewer throws
		// ArrayIndexOutOfBoundsException.
		ApiResult result = client.requestAccountCreate(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8]);
		return result;
	}

	protected void deliverResult(ApiResult result) {

		if(this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	
		// arg1 is the status unboxed from Integer, arg2 is 0 and obj is the result value.
		Message message = handler.obtainMessage(2, ((Integer)result.status).intValue(), 0, result.value);
		handler.sendMessage(message);

		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The array received must be a String[] at run time, not merely an array holding strings,
		// or this cast throws ClassCastException.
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
