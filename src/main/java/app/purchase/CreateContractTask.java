/*
 * Creates the subscription contract after a purchase. doInBackground first confirms the purchase
 * with requestContract and calls requestCreateContract only on status 0. deliverResult then closes
 * the non-cancelable spinner and sends the status to the Handler as message code 3.
 */
package app.purchase;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;

import app.net.ApiResult;
import com.taltero.mobile.core.lma.LicenseManager;

public class CreateContractTask extends PoolTask<String, Void, Object> {

	protected ApiClient client;

	private Context context;
	private Handler handler;

	private ProgressDialog progressDialog;
	protected LicenseManager userInfo;

	public CreateContractTask(Context context, Handler handler, ApiClient client, LicenseManager userInfo) {
		super();
		this.context = context;
		this.handler = handler;
		this.client = client;
		this.userInfo = userInfo;
	}
	
	@Override
	protected void onPreExecute() {
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setMessage(this.context.getString(R.string.subscription_now_create_contract));
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
		super.onPreExecute();
	}

	protected ApiResult runInBackground(String... params) {
		ApiResult result = null;

		ApiResult result0 = null;
		
		BillingApi.PurchaseValidationResult purchaseResult = new BillingApi.PurchaseValidationResult();
		// params are the host, key, secret and purchase token, and both calls receive the same
		// four.
		result0 = client.requestContract(params[0], params[1], params[2], params[3]);

		// A nonzero status stops here, and the reply is rebuilt as a PurchaseValidationResult, so
		// the Handler receives that type for these codes.
		if ((int)result0.status != 0) {
			// Status 8 carries the validation and status 6 the acknowledgement state out of the
			// PurchaseValidation; any other nonzero status keeps the default fields. For example,
			// status 6 yields ApiResult(6, a result holding only the acknowledgement state).
			if ((int)result0.status == 8)
				purchaseResult.setValidation(((BillingApi.PurchaseValidation)result0.value).getValidation());

			if ((int)result0.status == 6)
				purchaseResult.setAcknowledgementState(((BillingApi.PurchaseValidation)result0.value).getAcknowledgementState());

			result = new ApiResult((int)result0.status, purchaseResult);
		}
		else
			result = client.requestCreateContract(params[0], params[1], params[2], params[3]);

       	return result;
	}

	protected void deliverResult(ApiResult result) {

		if(this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	
		Message message = handler.obtainMessage(3, ((Integer)result.status).intValue(), 0, result.value);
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
