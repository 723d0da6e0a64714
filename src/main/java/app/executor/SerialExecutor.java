/*
 * An Executor with an added isRunning query.
 */
package app.executor;

import java.util.concurrent.Executor;

public interface SerialExecutor extends Executor {
	public boolean isRunning();
}
