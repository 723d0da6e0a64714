/*
 * Maps integer error codes to localized strings in three forms: update errors, merge errors and
 * merge notifications. Each method switches on the code and falls back to its unknown-error
 * string, so every int yields a message. The merge variants also recognize 11, 12 and 13, codes
 * that MiviTiaRequests never returns.
 */
package app.mivitia;

import android.content.Context;

import com.welralin.atokmobile2.pv.service.R;

public abstract class MiviTiaErrorMessages {
    /**
     * Only 21, 22, 25 and 27 have update-specific messages. These are codes MiviTiaRequests
     * produces. Its other codes, such as 23, 24 and 26, show the unknown message.
     */
    public static String getUpdateErrorMessage(Context c, int errType) {
        // Every branch, the default included, assigns msg, so the initial null is never what is
        // returned.
        String msg = null;
        switch(errType) {
            case 21:
                msg = c.getString(R.string.mivitia_update_error_network);
                break;
            case 22:
                msg = c.getString(R.string.mivitia_update_error_proxy);
                break;
            case 25:
                msg = c.getString(R.string.mivitia_update_error_maintenance);
                break;
            case 27:
                msg = c.getString(R.string.mivitia_update_error_timeout);
                break;
            // Code 0, which MiviTiaRequests returns on success, also lands here and gives the
            // unknown message.
            default:
                msg = c.getString(R.string.mivitia_update_error_unknown);
                break;
        }
        return msg;
    }

    /**
     * Shares the 21, 22, 25 and 27 cases with getUpdateErrorMessage and adds 13, 12 and 11, which
     * pick the file, json and dic strings. For example, 12 gives mivitia_merge_error_json, while
     * 26 falls through to mivitia_merge_error_unknown.
     */
    public static String getMergeErrorMessage(Context c, int errType) {
        String msg = null;
        switch(errType) {
            case 21:
                msg = c.getString(R.string.mivitia_merge_error_network);
                break;
            case 22:
                msg = c.getString(R.string.mivitia_merge_error_proxy);
                break;
            case 25:
                msg = c.getString(R.string.mivitia_merge_error_maintenance);
                break;
            case 27:
                msg = c.getString(R.string.mivitia_merge_error_timeout);
                break;
            case 13:
                msg = c.getString(R.string.mivitia_merge_error_file);
                break;
            case 12:
                msg = c.getString(R.string.mivitia_merge_error_json);
                break;
            case 11:
                msg = c.getString(R.string.mivitia_merge_error_dic);
                break;
            default:
                msg = c.getString(R.string.mivitia_merge_error_unknown);
                break;
        }
        return msg;
    }


    /**
     * Uses the same codes as getMergeErrorMessage but picks the _notify variant of each string, so
     * any code added to one method needs the same case here to keep the two in step.
     */
    public static String getMergeErrorNotifyMessage(Context c, int errType) {
        String msg = null;
        switch(errType) {
            case 21:
                msg = c.getString(R.string.mivitia_merge_error_network_notify);
                break;
            case 22:
                msg = c.getString(R.string.mivitia_merge_error_proxy_notify);
                break;
            case 25:
                msg = c.getString(R.string.mivitia_merge_error_maintenance_notify);
                break;
            case 27:
                msg = c.getString(R.string.mivitia_merge_error_timeout_notify);
                break;
            case 13:
                msg = c.getString(R.string.mivitia_merge_error_file_notify);
                break;
            case 12:
                msg = c.getString(R.string.mivitia_merge_error_json_notify);
                break;
            case 11:
                msg = c.getString(R.string.mivitia_merge_error_dic_notify);
                break;
            default:
                msg = c.getString(R.string.mivitia_merge_error_unknown_notify);
                break;
        }
        return msg;
    }
}
