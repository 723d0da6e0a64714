/*
 * Runs an invitation status request on a worker thread while a cancellable spinner is shown, then
 * posts the outcome to a Handler. execute must be given at least two strings, which go to
 * ApiClient.requestInvitationStatus. onPreExecute shows the dialog and doInBackground makes the
 * call. onPostExecute, through deliverResult, dismisses the dialog and sends message what 0x08
 * with arg1 set to the result status and obj to the result value.
 */
package app.purchase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import app.net.ApiResult;

import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;

public class ValidateNumberTask extends PoolTask<String, Void, Object> {
    private Context context;
    protected ApiClient service;
    private Handler handler;
    private ProgressDialog progressDialog;

    public ValidateNumberTask(Context context, Handler handler, ApiClient service) {
        super();

        this.context = context;
        this.handler = handler;
        this.service = service;
    }

    void cancelTask() {
        // Passes false so a request already in progress is not interrupted.
        cancel(false);
    }

    protected ApiResult requestValidation(String... params)
    {
        return service.requestInvitationStatus(params[0], params[1]);
    }

    protected void deliverResult(ApiResult result)
    {
        // Dismisses only while the dialog is still showing, since a user cancel has already closed
        // it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The status is unboxed as an Integer, so the result status must be a non-null Integer.
        Message msg = handler.obtainMessage(0x08, (Integer)result.status, 0, result.value);
        handler.sendMessage(msg);
        // Calls the superclass hook directly, because this.onPostExecute would re-enter
        // deliverResult.
        super.onPostExecute(result);
    }

    // Can use UI thread here

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 円スタイル
        progressDialog.setMessage(context.getString(R.string.subscription_now_validate_number));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTask();
            }
        });
        progressDialog.show();
        super.onPreExecute();
    }

    // Automatically done on worker thread (separate from UI thread)
    @Override
    protected Object doInBackground(String... params) {
        return requestValidation(params);
    }

    @Override
    protected void onCancelled () {
        super.onCancelled();
    }

    // -- Can use UI thread here
    @Override
    protected void onPostExecute(Object result) {
        deliverResult((ApiResult)result);
    }
}
