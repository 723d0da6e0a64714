/*
 * Runs an AsyncTask on the shared THREAD_POOL_EXECUTOR, so several tasks may run in parallel
 * instead of one at a time.
 */
package com.taltero.mobile.core.common;

import android.os.AsyncTask;

/**
 * スレッドプールを使うタスククラス
 */
public abstract class PoolTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * スレッドプールでタスクを実行する
     *
     * @param args 引数
     * @return このタスク
     */
    public final AsyncTask<Params, Progress, Result> executeOnPool(Params... args) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }
}
