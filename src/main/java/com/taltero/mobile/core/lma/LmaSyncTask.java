/*
 * Runs a license check against the server as a background pool task and shows a cancelable
 * progress dialog meanwhile. When it finishes, it dismisses the dialog and sends message 2 to the
 * supplied handler.
 */
package com.taltero.mobile.core.lma;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;

public class LmaSyncTask extends PoolTask
{

    public LmaSyncTask(Context context, Handler handler, LicenseManager licensemanager)
    {
        this.context = context;
        this.handler = handler;
        this.lmaService = licensemanager;
    }

    /**
     * The check runs only when compareAndSetChecking(true) returns true; otherwise the task does
     * nothing but still reports completion.
     */
    protected Void runActivation(Void avoid[])
    {
        if(lmaService.compareAndSetChecking(true))
        {
            lmaService.checkLicenseToServer(false, false);
        }
        return null;
    }

    protected void finishSync(Void result)
    {
        // The dialog is cancelable and no cancel listener is set, so the user may already have
        // hidden it; cancelling that way does not stop the check.
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Message 2 is sent whatever the check's outcome, and the result passed on is always null.
        Message message = new Message();
        message.what = 2;
        handler.sendMessage(message);
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object aobj[])
    {
        return runActivation((Void[])aobj);
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object obj)
    {
        finishSync((Void)obj);
    }

    @Override
    protected void onPreExecute()
    {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(context.getString(R.string.lma_now_synchronize));
        progressDialog.setCancelable(true);
        progressDialog.show();
        super.onPreExecute();
    }

    protected void updateProgress(Void avoid[])
    {
        super.onProgressUpdate(avoid);
    }

    @Override
    protected void onProgressUpdate(Object aobj[])
    {
        updateProgress((Void[])aobj);
    }

    private ProgressDialog progressDialog;
    private Context context;
    private Handler handler;
    protected LicenseManager lmaService;
}
