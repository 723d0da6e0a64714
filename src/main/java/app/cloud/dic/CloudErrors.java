/*
 * Two-step error reporting: mapErrorCode turns an internal result code, as produced by
 * CloudHttpHelper and CloudDicRequest, into a message code, and errorMessage turns that message
 * code into localized text.
 */
package app.cloud.dic;

import android.content.Context;

import com.welralin.atokmobile2.pv.service.R;

/**
 * クラウドエラー
 */
public abstract class CloudErrors {
    /**
     * Unlisted codes, including 0 for success, give 0, which errorMessage shows as an empty
     * string. Example: HTTP 503 becomes 22, which maps to 5 and shows the maintenance message; the
     * parse failures 26 and 27 both map to 6, the unknown network message.
     */
    public static int mapErrorCode(int code) {
        switch (code) {
            case 1:
                return 6;
            case 10:
                return 11;
            case 11:
                return 12;
            case 20:
                return 1;
            case 21:
                return 4;
            case 22:
                return 5;
            case 23:
                return 7;
            case 24:
                return 2;
            case 25:
            case 26:
            case 27:
            case 28:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Code 0 gives an empty string, and any code above 13 or below 0 gives the generic unknown
     * message.
     */
    public static String errorMessage(Context context, int code) {
        switch (code) {
            case 0:
                return "";
            case 1:
                return context.getString(R.string.clouddic_message_error_network_network);
            case 2:
                return context.getString(R.string.clouddic_message_error_network_proxy_auth);
            case 3:
            case 4:
            case 6:
                return context.getString(R.string.clouddic_message_error_network_unknown);
            case 5:
                return context.getString(R.string.clouddic_message_error_network_maintenance);
            case 7:
                return context.getString(R.string.clouddic_message_error_network_timeout);
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return context.getString(R.string.clouddic_message_error_account_error);
            case 13:
                return context.getString(R.string.clouddic_message_error_token_expired);
            default:
                return context.getString(R.string.clouddic_message_error_unknown);
        }
    }
}
