/*
 * Interface for the executor provider; executeSerially hands a Runnable to getSerialExecutor,
 * which returns the androidx SerialExecutor type rather than app.executor.SerialExecutor.
 */
package app.executor;

import androidx.work.impl.utils.taskexecutor.SerialExecutor;

import java.util.concurrent.Executor;

import kotlinx.coroutines.CoroutineDispatcher;

public interface ExecutorProvider {
	Executor getMainExecutor();
	SerialExecutor getSerialExecutor();

	default void executeSerially(Runnable command) {
		getSerialExecutor().execute(command);
	}

	CoroutineDispatcher getDispatcher();
}
