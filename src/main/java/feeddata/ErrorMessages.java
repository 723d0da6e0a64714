package feeddata;

import android.content.Context;
import android.text.format.DateUtils;

import app.express.Result;

import com.welralin.atokmobile2.pv.service.R;

/**
 * Texts the feed screens show for a result code and for the time of the last received batch.
 */
public final class ErrorMessages
{
	private ErrorMessages()
	{
	}

	/** The message for a failed receive; the codes are those FeedNotifier posts. */
	public static String describe( Result result, Context context )
	{
		switch( result.code ) {
		case 5:
			return context.getString( R.string.feed_message_error_invalid_license );
		case 104:
		case 113:
			return context.getString( R.string.feed_message_error_network_auth );
		case 105:
			return context.getString( R.string.feed_message_error_network_token_expired );
		case 500:
			return context.getString( R.string.feed_message_error_feed_end );
		case 401:
			return context.getString( R.string.feed_message_error_update_no_enabled_contents );
		case 304:
			return context.getString( R.string.feed_message_error_dic_overflow );
		case 107:
			return context.getString( R.string.cloud_activate_message_error_network_timeout );
		default:
			return context.getString( R.string.cloud_activate_message_error_network_unknown ) + " (" + result.code + ")";
		}
	}

	/** Date and time of the last received batch; empty when nothing was received yet. */
	public static String formatUpdatedAt( long updatedAt, Context context )
	{
		if( updatedAt <= 0 ) {
			return "";
		}
		return DateUtils.formatDateTime( context, updatedAt,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR );
	}
}
