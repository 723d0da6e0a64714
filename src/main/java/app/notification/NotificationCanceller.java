package app.notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Takes back the feed's notifications (2 new genres, 3 received, 4 errors) when the feed is
 * turned off.
 */
public final class NotificationCanceller
{
	private NotificationCanceller()
	{
	}

	public static void clearNotifications( Context context )
	{
		NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		if( manager == null ) {
			return;
		}
		manager.cancel( 2 );
		manager.cancel( 3 );
		manager.cancel( 4 );
	}
}
