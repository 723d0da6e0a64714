/*
 * Runs three license-server calls for a key pair on a background thread, behind a progress dialog.
 * It collects their answers in a TestResult and posts that to the handler under the caller-chosen
 * message code. Cancelling the dialog cancels the task.
 */
package com.taltero.mobile.core.lma;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import app.net.ApiResult;
import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;

public class LmaTestTask extends PoolTask
{
    /**
     * One value per server call: response comes from fetchLicenseByKey, status and isActive from
     * queryLicenseServer, and periodInfo from requestActivate.
     */
    class TestResult
    {

        LicenseInfo response;
        int status;
        boolean isActive;
        ApiResult periodInfo;

        TestResult()
        {
        }
    }


    /**
     * The int becomes the message's what field, so the receiver can tell this task's reply from
     * other messages.
     */
    LmaTestTask(Context context, Handler handler, LicenseManager licensemanager, int i)
    {
        this.context = context;
        this.handler = handler;
        this.lmaService = licensemanager;
        this.messageWhat = i;
    }

    void cancelTask()
    {
        cancel(false);
    }

    /**
     * Needs at least two strings, as[0] and as[1]. The three calls run in order on the background
     * thread, and serverResult.status must be a non-null Integer.
     */
    protected TestResult checkActivation(String as[])
    {
        TestResult testresult = new TestResult();
        testresult.response = lmaService.fetchLicenseByKey(as[0], as[1]);
        ApiResult serverResult = lmaService.queryLicenseServer(as[0]);
        testresult.status = ((Integer)serverResult.status).intValue();
        Object obj = serverResult.value;
        boolean flag;
        // A null value counts as inactive; a non-null value that is not a Boolean would throw
        // ClassCastException.
        if(obj != null && ((Boolean)obj).booleanValue())
        {
            flag = true;
        } else
        {
            flag = false;
        }
        testresult.isActive = flag;
        testresult.periodInfo = lmaService.requestActivate(as[0], as[1]);
        return testresult;
    }

    protected void deliverResult(TestResult testresult)
    {
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The TestResult travels as the message object, with both int arguments set to zero.
        Message message = handler.obtainMessage(messageWhat, 0, 0, testresult);
        handler.sendMessage(message);
        super.onPostExecute(testresult);
    }

    @Override
    protected Object doInBackground(Object aobj[])
    {
        return checkActivation((String[])aobj);
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object obj)
    {
        deliverResult((TestResult)obj);
    }

    @Override
    protected void onPreExecute()
    {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(context.getString(R.string.lma_now_test_activation));
        progressDialog.setCancelable(true);
        // Backing out of the dialog calls cancel(false) through cancelTask, so work already
        // running on the background thread is not interrupted.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialoginterface)
            {
                LmaTestTask.this.cancelTask();
            }
        });
        progressDialog.show();
        super.onPreExecute();
    }

    private ProgressDialog progressDialog;
    private Context context;
    private Handler handler;
    protected LicenseManager lmaService;
    private int messageWhat;

}
