/*
 * Runs a genre merge as a foreground service, driven by the "start", "pause" and "resume" intent
 * actions. "start" launches a GenreMergeTask over the genres and selected ids held by the
 * GenreManager singleton. "resume" first runs a GenreUpdateTask to refresh the genre list, then
 * launches the merge task. The running task is kept in mergeTask so that "pause" and onDestroy can
 * reach it. When the task reports a pause, a completion or a failure, the service leaves the
 * foreground, posts a result notification and stops itself; a failure also empties the contents
 * directory.
 */
package com.taltero.mobile.core.mivitia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.taltero.mobile.core.common.NotificationHelper;
import com.welralin.atokmobile2.pv.service.R;
import app.mivitia.MiviTiaErrorMessages;
import app.net.ApiResult;

import java.io.File;
import java.util.ArrayList;

public class DicMergeService extends Service {

	static class MergeException extends Exception {

		public MergeException(String message) {
			super(message);
		}

		public MergeException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Carried in GenreMergeTask.MergeResult; on a successful result runMergeTask only tests for
	 * PAUSE and treats any other state as a finished merge.
	 */
	enum MergeState {
		RUNNING,
		PAUSE,
		COMPLETE,
	}

	/**
	 * Assigned in runMergeTask; while it is null, the pause action falls back to checking stored
	 * state instead of pausing a task.
	 */
	GenreMergeTask mergeTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (非 Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if(mergeTask != null) {
			mergeTask.cancel(true);
		}
		super.onDestroy();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Defaults to an empty string because a switch on a null String throws
		// NullPointerException; an empty or unknown action matches no case and is ignored.
		String action = "";
		if(intent != null && intent.getAction() != null) {
			action = intent.getAction();
		}
		switch (action) {
		case "start":
			startMerge(false);
			break;
		case "pause":
			// With no task, the pause request is answered from stored state: an up-to-date merge
			// gets the finished notification, otherwise an error notification with a fixed code is
			// shown.
			if(mergeTask != null) {
				mergeTask.pause();
				showMergeNotification(this, this.getString(R.string.mivitia_merge_suspending_notify), false);
			}
			else if(GenreManager.isGenreDicLatest(this)) {
				//mergeが終わっている
				stopForeground(Service.STOP_FOREGROUND_REMOVE);
				NotificationHelper.showClassNotification(16,
						this.getString(R.string.mivitia_title),
						this.getString(R.string.mivitia_merge_finish_notify),
						this,
						MiviTiaSettingsActivity.class);
			}
			else {
				showErrorNotification(11);
			}
			break;
		case "resume":
			startMerge(true);
			break;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Service#onTimeout(int, int)
	 */
	@Override
	public void onTimeout(int startId, int fgsType) {
		// The system calls this when the foreground service's time limit runs out; the service
		// leaves the foreground, posts a notification that opens the settings activity, and stops.
		super.onTimeout(startId, fgsType);

		stopForeground(Service.STOP_FOREGROUND_REMOVE);

		Intent context = new Intent(getApplicationContext(), MiviTiaSettingsActivity.class);
		NotificationHelper.showIntentNotification(16,
				this.getString(R.string.mivitia_title),
				this.getString(R.string.mivitia_merge_error_foreground_timeout),
				this, context);
		stopSelf();
	}

	private void startMerge(boolean isUpdate) {
		// Only a fresh start gets the pause button; startMerge(true) passes showCancel false.
		showMergeNotification(this, this.getString(R.string.mivitia_merge_running_notify), !isUpdate);
		GenreManager manager = GenreManager.getInstance(this);
		if(isUpdate) {
			// Resume path. Status 1 stores the refreshed genres and merges from scratch, status 2
			// stores them and resumes the interrupted merge, and any other status reports the
			// error and stops the service.
			GenreUpdateTask task = new GenreUpdateTask(this, manager.getVersion(), manager.getGenres(), manager.getSelectedIds(), true) {
				protected void deliverResult(ApiResult result) {
					super.onPostExecute(result);
					if((Integer) result.status == 1) {
						manager.setGenres(((GenreManager.GenreListResult) result.value).genres);
						startMergeTask(DicMergeService.this, false);
					}
					else if((Integer) result.status == 2) {
						manager.setGenres(((GenreManager.GenreListResult) result.value).genres);
						startMergeTask(DicMergeService.this, true);
					}
					else {
						showErrorNotification((Integer) result.status);
						stopSelf();
					}
				}

				@Override
				protected void onPostExecute(ApiResult result) {
					deliverResult((ApiResult) result);
				}
			};
			task.executeOnPool(new Void[0]);
		}
		else {
			runMergeTask(false);
		}
	}

	private void runMergeTask(boolean isResume) {
		final GenreManager manager = GenreManager.getInstance(this);
		// Reads the manager's current genres and selected ids, so setGenres must run before this
		// when the list was refreshed.
		mergeTask = new GenreMergeTask(this, manager.getGenres(), manager.getSelectedIds(), true, isResume) {
			@Override
			protected void deliverResult(ApiResult result) {
				super.deliverResult(result);
				if((Integer) result.status == 0) {
					// A paused merge gets a notification that broadcasts "resume"; the early
					// return skips the final stopSelf so it is called once.
					if(((GenreMergeTask.MergeResult) result.value).state == MergeState.PAUSE) {
						stopForeground(Service.STOP_FOREGROUND_REMOVE);
						Intent intent = new Intent(DicMergeService.this.getApplicationContext(), DicMergeBroadcastReceiver.class);
						intent.setAction("resume");
						// Request code 0 with FLAG_CANCEL_CURRENT cancels and replaces an earlier
						// pending broadcast with the same action, while the "start", "pause" and
						// "resume" intents differ by action and stay separate.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(DicMergeService.this.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						NotificationHelper.showPendingNotification(16,
								DicMergeService.this.getString(R.string.application_name),
								DicMergeService.this.getString(R.string.mivitia_title),
								DicMergeService.this.getString(R.string.mivitia_merge_suspend_notify),
								DicMergeService.this,
								pendingIntent, true);
						stopSelf();
						return;
					}
					//ジャンル更新を登録
					ArrayList genres = ((GenreMergeTask.MergeResult) result.value).genres;
					stopForeground(STOP_FOREGROUND_REMOVE);
					// Updated genres go to the settings activity as the "update_genre" extra and
					// are recorded through markUpdatedGenres; an empty list only reports
					// completion.
					if(!genres.isEmpty()) {
						//更新があった場合に、更新のジャンル登録と通知を出す
						String message = DicMergeService.this.getString(R.string.mivitia_update_genre_notify);
						Intent intent = new Intent(DicMergeService.this, MiviTiaSettingsActivity.class);
						intent.putExtra("update_genre", genres);
						NotificationHelper.showIntentNotification(
								16,
								DicMergeService.this.getString(R.string.mivitia_title),
								message, DicMergeService.this, intent);
						manager.markUpdatedGenres(genres);
					}
					else {
						//更新なし
						NotificationHelper.showClassNotification(16,
								DicMergeService.this.getString(R.string.mivitia_title),
								DicMergeService.this.getString(R.string.mivitia_merge_finish_notify),
								DicMergeService.this,
								MiviTiaSettingsActivity.class);
					}
				}
				else {
					//異常終了
					clearDirectory(DicMergeService.this);
					// Partial output has just been removed by clearDirectory before the error is
					// shown.
					showErrorNotification((Integer) result.status);
				}
				stopSelf();
			}

			@Override
			protected void onPostExecute(Object result) {
				deliverResult((ApiResult) result);
			}
		};
		mergeTask.executeOnPool(new Void[0]);
	}

	/**
	 * Leaves the foreground and shows the MiviTiaErrorMessages text for errorCode; tapping the
	 * notification broadcasts "start" to DicMergeBroadcastReceiver.
	 */
	void showErrorNotification(int errorCode) {
		stopForeground(Service.STOP_FOREGROUND_REMOVE);
		Intent context = new Intent(getApplicationContext(), DicMergeBroadcastReceiver.class);
		context.setAction("start");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, context, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String detail = MiviTiaErrorMessages.getMergeErrorNotifyMessage(this, errorCode);
		NotificationHelper.showPendingNotification(
				16,
				getString(R.string.application_name),
				getString(R.string.mivitia_title),
				detail, this, pendingIntent, true);
	}

	static void startMergeTask(DicMergeService service, boolean isResume) {
		service.runMergeTask(isResume);
	}

	/**
	 * 辞書フォルダの中身を削除
	 */
	static void clearDirectory(Context context) {
		// Only the directory's entries are deleted and the directory itself stays; a null listing,
		// as for a missing or unreadable directory, deletes nothing.
		File dir = GenrePaths.getContentsDir(context);
		File[] files = dir.listFiles();
		if(files != null) {
			for(File file: files) {
				deleteRecursively(file);
			}
		}
	}

	/**
	 * Depth-first, because File.delete does not remove a non-empty directory, so children must go
	 * before their parent.
	 */
	public static void deleteRecursively(File file) {
		if(file.isDirectory()) {
			for(File child: file.listFiles()) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/**
	 * With showCancel true, adds a mivitia_merge_suspend_button action that broadcasts "pause" to
	 * DicMergeBroadcastReceiver; otherwise the button text and the pending intent both stay null.
	 */
	public static void showMergeNotification(Service service, String detail, boolean showCancel) {
		PendingIntent pending = null;
		String cancelActionText = null;
		if(showCancel) {
			Intent intent = new Intent(service, DicMergeBroadcastReceiver.class);
			intent.setAction("pause");
			pending = PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			cancelActionText = service.getString(R.string.mivitia_merge_suspend_button);
		}
		NotificationHelper.startForegroundNotification(
				16,
				null,
				service.getString(R.string.mivitia_title),
				detail,
				service,
				cancelActionText,
				pending, true);
	}
}
