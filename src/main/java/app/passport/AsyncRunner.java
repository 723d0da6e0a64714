/*
 * Runs passport network work on a cached thread pool and hands results back through a callback's
 * handler. Each submit method first calls ensureExecutor, so a null or shut-down pool is replaced
 * before a task is queued, and then returns the task's Future. CounterTask sends one count to the
 * service host. AccountTask registers or checks an account against the account host, stores
 * attempt and success times in AppSetup, and posts its ResultCode through deliver. checkRegistered
 * runs on the caller's thread and only consults LicenseManager.
 */
package app.passport;

import android.content.Context;

import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.counter.PassportCounterSettingsActivity;
import com.taltero.mobile.core.lma.LicenseManager;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.express.HandlerCallback;

import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

import setup.AppSetup;

public final class AsyncRunner {
    private ExecutorService executor = Executors.newCachedThreadPool();

    static void deliver(Object value, HandlerCallback returnTo) {
        deliverOnHandler(value, returnTo);
    }

    /**
     * Posting to the callback's handler makes deliver run on that handler's thread, not on the
     * pool thread that finished the task; with a null callback the value is dropped.
     */
    private static void deliverOnHandler(final Object value, final HandlerCallback callback) {
        if (callback != null) {
            callback.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.deliver(value);
                }
            });
        }
    }

    /**
     * Submitting to a shut-down ExecutorService throws RejectedExecutionException, so every public
     * entry point replaces such a pool first.
     */
    private void ensureExecutor() {
        if (this.executor == null || this.executor.isShutdown()) {
            this.executor = Executors.newCachedThreadPool();
        }
    }

    public final boolean checkRegistered(Context context) {
        ensureExecutor();
        return isRegistered(context);
    }

    /**
     * A missing LicenseManager instance counts as unregistered instead of failing.
     */
    private boolean isRegistered(Context context) {
        LicenseManager licenseManager = LicenseManager.getInstance(context);
        return licenseManager != null && licenseManager.checkValidity(false);
    }

    /**
     * platform and version become the task's category and action, in that order.
     */
    public Future submitCounter(int platform, int version, Context context) {
        ensureExecutor();
        return this.executor.submit(new CounterTask(platform, version, context));
    }

    public Future submitCheck(PassportCounterSettingsActivity.SignInCallback callback, Context context) {
        ensureExecutor();
        return this.executor.submit(new AccountTask(callback, context));
    }

    public Future submitRegister(String email, String password, PassportCounterSettingsActivity.SignInCallback callback, Context context) {
        ensureExecutor();
        return this.executor.submit(new AccountTask(email, password, callback, context));
    }

    private final class CounterTask implements Callable<ResultCode> {
        private final int action;
        private final int category;
        private final int countValue;
        private final Context context;

        CounterTask(int category2, int action2, Context context2) {
            this.category = category2;
            this.action = action2;
            this.countValue = 1;
            this.context = context2;
        }

        @Override
        public ResultCode call() {
            // The flag is stored before the request goes out, so it stays set even when sendCount
            // fails or throws.
            AppSetup.setCounterSubmitted(this.context, true);
            return new ResultCode(new PassportClient(new HttpRequest2(PassportUtils.getServiceHost(), true, PassportUtils.getAppId(this.context), -1, PassportUtils.getEmptyParam(), "", "", "", 30000)).sendCount(this.category, this.action, this.countValue).status.intValue());
        }
    }

    /**
     * isRegister 0 sends registerAccount with the given credentials; isRegister 1 sends
     * checkAccount with empty credentials.
     */
    private final class AccountTask implements Callable<ResultCode> {
        private final String accountId;
        private final Context context;
        private final int firstState;
        private final PassportCounterSettingsActivity.SignInCallback callback;
        private final int isRegister;
        private final String password;
        private final int secondState;

        AccountTask(String accountId2, String password2, PassportCounterSettingsActivity.SignInCallback callback2, Context context2) {
            this.firstState = 0;
            this.secondState = 1;
            this.isRegister = 0;
            this.accountId = accountId2;
            this.password = password2;
            this.callback = callback2;
            this.context = context2;
        }

        AccountTask(PassportCounterSettingsActivity.SignInCallback callback2, Context context2) {
            this.firstState = 0;
            this.secondState = 1;
            this.isRegister = 1;
            this.accountId = "";
            this.password = "";
            this.callback = callback2;
            this.context = context2;
        }

        @Override
        public ResultCode call() {
            // Starting at code 6 means that if the client or the request throws, the finally block
            // still records the attempt and delivers 6 before the exception propagates.
            ResultCode result = new ResultCode(6);
            try {
                PassportClient client = new PassportClient(new HttpRequest2(PassportUtils.getMyPassportHost(), true, PassportUtils.getAppId(this.context), -1, PassportUtils.getEmptyParam(), "", "", "", 30000));
                String accountCode = resolveAccountCode();
                String uuid = getUuid();
                ApiResult<Integer, HttpResponseData> res = this.isRegister == 0
                        ? client.registerAccount(this.accountId, this.password, accountCode, uuid)
                        : client.checkAccount(accountCode, uuid);
                result = new ResultCode(res.status.intValue());
                return result;
            } finally {
                // One timestamp is used for both records, so they match exactly on success;
                // PassportUtils.shouldSample later reads both.
                long now = System.currentTimeMillis();
                AppSetup.setLastAttemptTime(this.context, now);
                if (result.isSuccess()) {
                    // Only registration marks the account registered and stores its id in the
                    // cloud session; a successful check only refreshes the success time.
                    if (this.isRegister == 0) {
                        AppSetup.setAccountRegistered(this.context, true);
                        CloudLicenseChecker.forContext(this.context).getSession().setAccount(this.accountId).commit();
                    }
                    AppSetup.setLastSuccessTime(this.context, now);
                }
                AsyncRunner.deliver(result, this.callback);
            }
        }

        /**
         * Returns an empty code without a valid license. Otherwise it uses the client serial when
         * it has exactly 18 characters, so a 16-character client serial falls back to
         * getSerialNo(false).
         */
        private String resolveAccountCode() {
            LicenseManager manager = LicenseManager.getInstance(this.context);
            if (manager == null || !manager.checkValidity(false)) {
                return "";
            }
            String serialNo = manager.getClientSerialNo();
            if (serialNo.length() != 18) {
                return manager.getSerialNo(false);
            }
            return serialNo;
        }

        /**
         * A failure to load the stored UUID is logged and becomes an empty string, so the request
         * still goes out.
         */
        private String getUuid() {
            String result = "";
            try {
                UUID uuid = AppSetup.loadUuid(this.context);
                if (uuid != null) {
                    result = uuid.toString();
                }
            } catch (Exception e) {
                LogHelper.logDebugTagged(this, "getUUID() error");
            }
            return result;
        }
    }
}
