/*
 * Polls every 300 ms until the input method is enabled, giving up five minutes after onCreate or
 * on interruption, and then opens TutorialActivity in a new task if the input method is enabled.
 * onPostExecute then stops the service.
 */
package com.taltero.mobile.core.tutorial;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.taltero.mobile.core.common.PoolTask;
import com.taltero.mobile.core.common.SystemUtils;

public class EnableService extends Service {
	/**
	 * Written in onCreate and read by the wait loop on the task's thread, hence volatile.
	 */
	private volatile long startTime;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startTime = System.currentTimeMillis();
		new WaitTask().executeOnPool();
	}

	private final class WaitTask extends PoolTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		// Polls until the input method is enabled, giving up on timeout or interruption.
		private void waitUntilReady(Context context) {
			while(!SystemUtils.isInputMethodEnabled(context)) {
				try {
					Thread.sleep(300);
					// Checked only after each sleep, so the wait can run past five minutes by up
					// to one 300 ms sleep plus one check.
					if ((System.currentTimeMillis() - startTime) >=
							(5 * 60 * 1000) /* five minutes */) {
						break;
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Context context = getApplicationContext();
			waitUntilReady(context);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			final Context context = getApplicationContext();
			// Checked again because the loop also ends on timeout or interruption, and then no
			// tutorial is opened. NEW_TASK is needed because the start comes from the application,
			// not an activity.
			if (SystemUtils.isInputMethodEnabled(context)) {
				final Intent intent = new Intent(context, TutorialActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(intent);
			}
			stopSelf();
		}
	}
}
