/*
 * Follows the same flow as the number validation task, but calls ApiClient.requestValidation,
 * posts a caller-chosen Handler message code and shows the spinner only on request. The
 * four-argument constructor leaves the spinner off, and the five-argument one takes it as a flag.
 * The two strings passed to execute go to requestValidation. The result status and value are sent
 * as arg1 and obj of message messageWhat.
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

public class ValidateTokenTask extends PoolTask<String, Void, Object> {
    private Context context;
    protected ApiClient service;
    private Handler handler;
    private ProgressDialog progressDialog;
    /**
     * The what value of the posted Handler message, which lets different callers tell results
     * apart.
     */
    private int messageWhat;
    private boolean showProgress;

    public ValidateTokenTask(Context context, Handler handler, ApiClient service, int messageWhat) {
        super();

        this.context = context;
        this.handler = handler;
        this.service = service;
        this.messageWhat = messageWhat;
        this.showProgress = false;
    }

    public ValidateTokenTask(Context context, Handler handler, ApiClient service, int messageWhat, boolean progress) {
        super();

        this.context = context;
        this.handler = handler;
        this.service = service;
        this.messageWhat = messageWhat;
        this.showProgress = progress;
    }

    void cancelTask() {
        cancel(false);
    }

    protected ApiResult requestValidation(String... params)
    {
        return service.requestValidation(params[0], params[1]);
    }

    protected void deliverResult(ApiResult result)
    {
        // With showProgress false no dialog is created, so progressDialog stays null and this step
        // is skipped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The status is unboxed into arg1, so the result status must be a non-null Integer.
        Message msg = handler.obtainMessage(messageWhat, (Integer)result.status, 0, result.value);
        handler.sendMessage(msg);
        // Calls the superclass hook directly, because this class's onPostExecute would call
        // deliverResult again.
        super.onPostExecute(result);
    }

    // Can use UI thread here

    @Override
    protected void onPreExecute() {
        // Without the spinner there is no dialog to cancel from, so stopping the task is left to
        // the caller.
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 円スタイル
            progressDialog.setMessage(context.getString(R.string.subscription_now_validate_token));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog calls cancel(false), which does not interrupt a
                    // request already running.
                    cancelTask();
                }
            });
            progressDialog.show();
        }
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
