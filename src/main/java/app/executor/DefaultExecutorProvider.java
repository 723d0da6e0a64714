/*
 * Supplies three ways to run work: a main executor that posts each Runnable to a Handler on the
 * main looper, a serial executor that runs tasks one at a time over the given pool executor, and a
 * coroutine dispatcher built on that same serial executor, so coroutines and executeSerially calls
 * share one queue.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.SerialExecutorImpl;

import java.util.concurrent.Executor;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

public class DefaultExecutorProvider implements ExecutorProvider {

	final Handler mainHandler;
	private final Executor mainExecutor;
	private final SerialExecutorImpl serialExecutor;

	private final CoroutineDispatcher dispatcher;

	public DefaultExecutorProvider(Executor poolExecutor) {
		mainHandler = new Handler(Looper.getMainLooper());
		mainExecutor = new Executor() {
			@Override
			public void execute(Runnable command) {
				mainHandler.post(command);
			}
		};
		serialExecutor = new SerialExecutorImpl(poolExecutor);

		dispatcher = ExecutorsKt.from(serialExecutor);
	}

	@Override
	public Executor getMainExecutor() {
		return mainExecutor;
	}

	@Override
	public CoroutineDispatcher getDispatcher() {
		return dispatcher;
	}

	@Override
	public SerialExecutorImpl getSerialExecutor() {
		return serialExecutor;
	}
}
