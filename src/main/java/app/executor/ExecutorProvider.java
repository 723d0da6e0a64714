package app.executor;

import g6.a0_2;

import java.util.concurrent.Executor;

public interface ExecutorProvider {
	Executor getMainExecutor();
	SerialExecutor getSerialExecutor();

	/**
	 * Always goes through getSerialExecutor, never the main executor.
	 */
	default void executeSerially(Runnable command) {
		getSerialExecutor().execute(command);
	}

	a0_2 getDispatcher();
}
