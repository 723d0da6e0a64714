package app.executor;

import android.os.Handler;
import android.os.Looper;

import g6.a0_2;
import g6.a1_2;

import java.util.concurrent.Executor;

import z0.s_2;

public class DefaultExecutorProvider implements ExecutorProvider {

	final Handler mainHandler;
	private final Executor mainExecutor;
	private final s_2 serialExecutor;

	private final a0_2 dispatcher;

	public DefaultExecutorProvider(Executor poolExecutor) {
		// Bound to the main looper, so posted commands run on the UI thread whichever thread
		// builds this provider.
		mainHandler = new Handler(Looper.getMainLooper());
		mainExecutor = new Executor() {
			@Override
			public void execute(Runnable command) {
				mainHandler.post(command);
			}
		};
		serialExecutor = new s_2(poolExecutor);

		// The dispatcher is built from serialExecutor, not directly from poolExecutor.
		dispatcher = a1_2.a(serialExecutor);
	}

	@Override
	public Executor getMainExecutor() {
		return mainExecutor;
	}

	@Override
	public a0_2 getDispatcher() {
		return dispatcher;
	}

	@Override
	public s_2 getSerialExecutor() {
		return serialExecutor;
	}
}
