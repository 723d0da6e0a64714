/*
 * Helpers for Guava futures. addCallback registers a listener that runs on the given executor once
 * the future completes. The listener reads the outcome with getDone and routes it to the
 * callback's onSuccess or onFailure. getDone accepts only a finished future and reads it without
 * reacting to interrupts.
 */
package concurrent.futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

public abstract class Futures {
	/**
	 * The callback is null-checked here, at registration, so a missing callback fails at once and
	 * not later inside the listener.
	 */
	public static <V> void addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
		Preconditions.checkNotNull(callback);
		future.addListener(new CallbackRunnable(future, callback), executor);
	}

	public static <V> V getDone(Future<V> future) throws ExecutionException {
		// Throws IllegalStateException for an unfinished future, so the read that follows never
		// blocks.
		Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
		return Uninterruptibles.getUninterruptibly(future);
	}

	private static final class CallbackRunnable<V> implements Runnable {
		final FutureCallback<? super V> callback;
		final Future<V> future;

		CallbackRunnable(Future<V> future, FutureCallback<? super V> callback) {
			this.future = future;
			this.callback = callback;
		}

		@Override
		public void run() {
			Future<V> future1 = this.future;
			V result;
			try {
				result = Futures.getDone(future1);
			} catch (ExecutionException exception) {
				// Unwraps the task's own exception, so the callback sees the original cause and
				// not the ExecutionException wrapper.
				callback.onFailure(exception.getCause());
				return;
			} catch (RuntimeException | Error throwable) {
				callback.onFailure(throwable);
				return;
			}

			callback.onSuccess(result);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).addValue(callback).toString();
		}
	}
}
