/*
 * Binds the feed service when the screen is created and unbinds when it is destroyed; the receive
 * button stays off until the binding is made. A tap runs the licence check and submits a sync, and
 * the screen shows the licence, busy or receiving text. The listener then reports each item and
 * the final result on the main thread and turns the button back on. startManualReceive is shared
 * with the cloud settings' dialog, which shows the same text in a toast.
 */
package com.taltero.mobile.core.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.express.FeedListener;
import app.express.FlaggedResult;
import app.express.Titled;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.welralin.atokmobile2.pv.service.R;

import feeddata.ErrorMessages;

/**
 * The feed's own screen: the error notifications (sign-in, token expired, feed ended) open it, and
 * it starts a manual receive. The receive is offered only when the service's licence check
 * (checkSyncAllowed) passes; otherwise the licence notice is shown.
 */
public final class FeedSettingsActivity extends ThemedActivity {

	/**
	 * The listener returns this main-thread handler, so its results arrive on the thread where the
	 * views may be changed.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private KeywordExpressService service;
	private TextView status;
	private Button receiveNow;

	private final FeedListener listener = new FeedListener() {
		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public void deliver(Object result) {
			FlaggedResult r = (FlaggedResult) result;
			// Any result, success or error, ends the receive and lets the user start another one.
			receiveNow.setEnabled(true);
			status.setText(r.isSuccess() ? getString(R.string.feed_notify_message_received)
					: ErrorMessages.describe(r, FeedSettingsActivity.this));
		}

		@Override
		public void onItemUpdated(int position, Titled item) {
			status.setText(getString(R.string.feed_receiving) + " " + item.getTitle());
		}

		// Flag and state changes are not shown on this screen.
		@Override
		public void onFlagChanged(boolean flagged) {
		}

		@Override
		public void onStateChanged(int state) {
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((KeywordExpressService.LocalBinder) binder).getService();
			service.addListener(listener);
			// The button turns on only here, once the service and its listener are in place.
			receiveNow.setEnabled(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// receive checks for null, so a tap after the connection is lost does nothing.
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_settings);
		Toolbar toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle(R.string.feed_title);
		setSupportActionBar(toolbar);
		status = findViewById(R.id.feedStatus);
		receiveNow = findViewById(R.id.receiveNow);
		receiveNow.setEnabled(false);
		receiveNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				receive();
			}
		});
		bindService(new Intent(this, KeywordExpressService.class), connection, Context.BIND_AUTO_CREATE);
	}

	private void receive() {
		if (service == null) {
			return;
		}
		String message = startManualReceive(this, service);
		status.setText(message);
		// The button stays off only when a receive was started; after the licence or busy text the
		// user can try again at once.
		receiveNow.setEnabled(message == null || !message.equals(getString(R.string.feed_receiving)));
	}

	/**
	 * Starts a manual receive after the licence check; returns the text to show.
	 */
	static String startManualReceive(Context context, KeywordExpressService service) {
		if (!service.checkSyncAllowed(false)) {
			return context.getString(R.string.feed_message_error_invalid_license);
		}
		// A null from submitSync is taken to mean the dictionary is busy.
		if (service.submitSync() == null) {
			return context.getString(R.string.feed_message_error_dic_busy);
		}
		return context.getString(R.string.feed_receiving);
	}

	/**
	 * The cloud settings' dialog for the feed: offers a manual receive while the service is bound.
	 */
	public static Dialog createKeywordServiceDialog(final Activity activity, final KeywordExpressService service) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.feed_title);
		if (service == null) {
			// Without a bound service the dialog only reports busy and offers no receive.
			return builder.setMessage(R.string.feed_message_error_dic_busy)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return builder.setMessage(R.string.feed_receive_now)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.widget.Toast.makeText(activity, startManualReceive(activity, service),
								android.widget.Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	@Override
	protected void onDestroy() {
		if (service != null) {
			// The listener comes off before unbinding, so the service stops calling into this
			// finished screen.
			service.removeListener(listener);
		}
		unbindService(connection);
		super.onDestroy();
	}
}
