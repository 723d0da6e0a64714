/*
 * Registers in two steps: doInBackground asks requestStatus about the host, then either stops or
 * calls requestRegister. deliverResult closes the cancelable spinner and sends the status to the
 * Handler as message code 0.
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

public class RegisterTask extends PoolTask {

	protected ApiClient client;

	private Context context;
	private Handler handler;

	private ProgressDialog progressDialog;

	public RegisterTask(Context context, Handler handler, ApiClient client) {
		super();
		this.context = context;
		this.handler = handler;
		this.client = client;
	}

	void cancelTask() {
		// Triggered by cancelling the dialog; onCancelled is empty, so no message is sent for a
		// cancel.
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
		ApiResult result = null;
		//	statusを呼んでそのレスポンスによって次に呼び出すapiを決める
		ApiResult callResult = client.requestStatus(params[0]);

		// Status 0 ends without registering and is reported as status 14 with no value.
		if((int)callResult.status == 0) {
			result = new ApiResult( 14, null);
		}
		else if((int)callResult.status == 13) {
			result = client.requestRegister(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8]);
		}
		else if((int)callResult.status == 8) {

			// For status 8, the ExistUserResult's validation is wrapped in a ContractConfirmResult
			// and the status stays 8.
			BillingApi.ValidationResult validationResult = ((BillingApi.ExistUserResult)callResult.value).getValidation();

			BillingApi.ContractConfirmResult validationResult1 = new BillingApi.ContractConfirmResult(validationResult);

			result = new ApiResult( (int)callResult.status, validationResult1);
		}
		else {
			// Any other status is passed on with a null value, dropping the status call's payload.
			result = new ApiResult( (int)callResult.status, null);
		}
		return result;
	}

	protected void deliverResult(ApiResult result) {

		if(this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	
		Message message = handler.obtainMessage(0, ((Integer)result.status).intValue(), 0, result.value);
		handler.sendMessage(message);

		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The params array must be a String[] at run time for this cast.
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
