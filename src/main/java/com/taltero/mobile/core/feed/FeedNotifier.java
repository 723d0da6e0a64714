/*
 * Turns feed result codes and feed events into status-bar notifications through
 * NotificationHelper, each one opening a screen where the user can act. Error codes go through
 * showErrorForCode, which picks a string resource and a target activity and passes both to
 * showErrorNotification; that method also logs the same message to Analytics. New-genre and
 * received notifications are posted directly, with their own ids 2 and 3.
 */
package com.taltero.mobile.core.feed;

import android.content.Context;
import android.content.Intent;

import analytics2.Analytics;

import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.startpage.EnableGuideActivity;
import com.welralin.atokmobile2.pv.service.R;

abstract class FeedNotifier {
	
	/**
	 * Codes 113 and 104 share one message and one target screen. Any code not listed, such as 0,
	 * posts nothing and logs nothing.
	 */
	static void showErrorForCode(int errorResultCode, Context context) {
		switch (errorResultCode) {
		case 5:
			showErrorNotification(context.getString(R.string.feed_message_error_invalid_license),
					context, EnableGuideActivity.class);
			break;
		
		case 113:
		case 104:
			showErrorNotification(context.getString(R.string.feed_message_error_network_auth),
					context, FeedSettingsActivity.class);
			break;
		
		case 105:
			showErrorNotification(context.getString(R.string.feed_message_error_network_token_expired),
					context, FeedSettingsActivity.class);
			break;
			
		case 500:
			showErrorNotification(context.getString(R.string.feed_message_error_feed_end),
					context, FeedSettingsActivity.class);
			break;
			
		case 401:
			showErrorNotification(context.getString(R.string.feed_message_error_update_no_enabled_contents),
					context,
					GenresSettingsActivity.class);
			break;
		
		case 304:
			showErrorNotification(context.getString(R.string.feed_message_error_dic_overflow),
					context, GenresSettingsActivity.class);
			break;
		
		default:
			// do nothing
			break;
		}
	}
	
	static void showNewGenresNotification(Context context) {
		// NEW_TASK lets this start from a context that is not an activity. CLEAR_TOP brings back a
		// settings screen already in the task instead of stacking a new one.
		Intent filteredGenresIntent = new Intent(context, GenresSettingsActivity.class);
		filteredGenresIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		filteredGenresIntent.putExtra("filter", 1);
		NotificationHelper.showIntentNotification(2,
				context.getString(R.string.feed_title),
				context.getString(R.string.feed_notify_message_new_genres),
				context, filteredGenresIntent);
	}
	
	static void showReceivedNotification(Context context) {
		Class clazz = UpdatedGenresActivity.class;
		NotificationHelper.showClassNotification(3,
			context.getString(R.string.feed_title),
			context.getString(R.string.feed_notify_message_received),
			context, clazz);
	}
	
	/**
	 * All errors share notification id 4, separate from the ids 2 and 3 above. The displayed
	 * message text is also sent as the analytics error detail.
	 */
	private static void showErrorNotification(String message, Context context, Class clazz) {
		NotificationHelper.showClassNotification(4,
				context.getString(R.string.feed_title),
				message, context, clazz);
		Analytics.getInstance().logError(Analytics.EventType.ERROR_CLOUD_FEED_AUTO,
				message, null);
	}
}
