/*
 * Turns integer result codes into user-facing strings from the app's string resources. There is
 * one code-to-message table per kind of failure: general errors, network errors and search status
 * codes. Every table returns an empty string for 0 and the generic unknown-error string for any
 * code it does not list, so no method returns null. getErrorHtml wraps the network message between
 * header and footer resources. getErrorMessageFor chooses a table from the flags on a SyncResult.
 */
package app.torvilix;

import android.content.Context;

import com.welralin.atokmobile2.pv.service.R;

import sync.SyncResult;

public abstract class ErrorMessages {
    /**
     * Codes 8 and 9 share the unknown network string, and 9 is also the fallback that
     * getErrorMessageFor passes in.
     */
    public static String getErrorText(Context context, int code) {
        switch (code) {
        case 0:
            return "";
        case 8:
        case 9:
            return context.getString(R.string.torvilix_message_error_network_unknown);
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            return context.getString(R.string.torvilix_message_error_account_error);
        default: 
            return context.getString(R.string.torvilix_message_error_unknown);
        }
    }
    
	/**
	 * For code 0 the body is empty, so the result is just the header followed by the footer.
	 */
	public static String getErrorHtml(Context context, int code) {
		String body = getNetworkErrorMessage(context, code);
		String html = context.getString(R.string.torvilix_message_html_header) + body;
		html += context.getString(R.string.torvilix_message_html_footer);
		return html;		
	}
	
	public static String getNetworkErrorMessage(Context context, int code) {
		switch (code) {
		case 0:
			return "";
		case 8:
		case 3:
			return context.getString(R.string.torvilix_message_error_network_auth);
		case 4:
			return context.getString(R.string.torvilix_message_error_network_network);
		case 6:
			return context.getString(R.string.torvilix_message_error_network_maintenance);
		case 9:
			return context.getString(R.string.torvilix_message_error_time_expired);
		case 10:
			return context.getString(R.string.torvilix_message_error_ime_application);
		case 7:
		case 5:
		case 2:
			return context.getString(R.string.torvilix_message_error_network_unknown);					
		case 11:
		case 12:
			return context.getString(R.string.torvilix_message_error_parser_default);
		default: 
			return context.getString(R.string.torvilix_message_error_unknown);
		}
	}

	/**
	 * The numbers mean different things than in the other tables: 8 maps to the account error here
	 * but to the auth error in getNetworkErrorMessage.
	 */
	public static String getSearchErrorMessage(Context context, int code) {
		switch (code) {
		case 0:
			return "";
		case 8:
		case 10:
		case 11:
		case 9:
		case 12:	
			return context.getString(R.string.torvilix_message_error_account_error);
		case 2:
			return context.getString(R.string.torvilix_message_error_network_proxy_auth);
		case 3:
		case 4:
		case 6:
			return context.getString(R.string.torvilix_message_error_network_unknown);					
		case 1:
			return context.getString(R.string.torvilix_message_error_network_network);
		case 5:
			return context.getString(R.string.torvilix_message_error_network_maintenance);
		case 13:
			return context.getString(R.string.torvilix_message_error_token_expired);
		case 7:
			return context.getString(R.string.torvilix_message_error_network_timeout);
		default: 
			return context.getString(R.string.torvilix_message_error_unknown);
		}		
	}
	
	public static String getErrorMessageFor(Context context, SyncResult result) {
		String error;
		// Status failures use statusCode, and other errors use errorCode. A result with
		// neither flag falls back to the unknown network message.
		if (result.hasStatusError()) {
			error = getSearchErrorMessage(context, result.statusCode);
		} else if (result.hasError() && !result.hasStatusError()) {
			error = getErrorText(context, result.errorCode);
		} else {
			// 9: unknown network error
			error = getErrorText(context, 9);
		}
		return error;
	}	
}
