/*
 * Static lookup from client error codes to message resources and retry flags, used by SyncError's
 * client handler. It also provides the classifiers that pick a subtitle and link, and a helper
 * that finds the greatest member name on the server. Lookups scan ERRORS in order. Codes missing
 * from it fall back to entry 1, whose message id is 0, so getMessage and getRetryMessage return an
 * empty string for them.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.BaseAtok;
import com.welralin.atokmobile2.pv.service.R;

import dictionary.update.SyncClient;
import app.net.ApiResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

abstract class SyncServerErrors {
    /**
     * Each entry is a code, a retryable flag and a message resource, and some codes share a
     * message (12 and 14, 16 and 17, 18 and 19). Entry 1 must stay first because findEntry falls
     * back to index 0.
     */
    private static final ErrorInfo[] ERRORS = {new ErrorInfo(1, false, 0), new ErrorInfo(2, false, R.string.message_sync_http_error_network), new ErrorInfo(3, false, R.string.message_sync_http_error_ssl), new ErrorInfo(4, true, R.string.message_sync_http_error_auth), new ErrorInfo(5, true, R.string.message_sync_http_error_proxy_auth), new ErrorInfo(6, false, R.string.message_sync_http_error_server_internal), new ErrorInfo(7, false, R.string.message_sync_http_error_client_internal), new ErrorInfo(8, false, R.string.message_sync_http_error_timeout), new ErrorInfo(9, false, R.string.message_sync_http_error_storage_full), new ErrorInfo(10, false, R.string.message_sync_http_error_data_corrupt), new ErrorInfo(11, false, R.string.message_sync_http_error_invalid_argument), new ErrorInfo(12, true, R.string.message_sync_http_error_session_token_invalid), new ErrorInfo(13, true, R.string.message_sync_http_error_session_token_expired), new ErrorInfo(14, true, R.string.message_sync_http_error_session_token_invalid), new ErrorInfo(15, true, R.string.message_sync_http_error_terminal_invalid), new ErrorInfo(16, false, R.string.message_sync_http_error_locking), new ErrorInfo(17, false, R.string.message_sync_http_error_locking), new ErrorInfo(18, false, R.string.message_sync_http_error_node_not_found), new ErrorInfo(19, false, R.string.message_sync_http_error_node_not_found), new ErrorInfo(20, false, R.string.message_sync_ap_no_mobile_directory), new ErrorInfo(21, true, R.string.message_sync_ap_unknown_data_format), new ErrorInfo(22, true, R.string.message_sync_idisk_storage_inconsistency), new ErrorInfo(23, true, R.string.message_sync_ap_server_data_corrupted)};

    /**
     * For example, 13 gives the expired-token string, and 99 falls back to entry 1 and gives an
     * empty string.
     */
    static String getMessage(int i) {
        int messageId = ErrorInfo.getMessageId(findEntry(i));
        return messageId != 0 ? BaseAtok.getInstance().getString(messageId) : "";
    }

    @SuppressWarnings("unchecked")
    static CommandResult findLatestFileNamed(SyncClient syncClient, String name) {
        ApiResult memberNames = syncClient.listMemberNames(false, name);
        SyncError error = SyncError.fromClient((Integer) memberNames.status);
        if (error.isError()) {
            return new CommandResult(error, "");
        }
        List<String> list = (List<String>) memberNames.value;
        if (list != null && list.size() != 0) {
            return list.size() > 0 ? new CommandResult(error, (String) Collections.max(list, new Comparator<String>() {
                @Override
                public int compare(String first, String second) {
                    return first.compareTo(second);
                }
            })) : new CommandResult(error, "");
        }
        return new CommandResult(error, "");
    }

    static boolean isAuthFailure(int i) {
        return i == 4;
    }

    static boolean isDataFormatError(int i) {
        return i == 21;
    }

    /**
     * The table entries for these codes are server internal error (6), timeout (8) and node not
     * found (19).
     */
    static boolean isTransientError(int i) {
        return i == 6 || i == 8 || i == 19;
    }

    /**
     * Only codes flagged retryable give text. For example, 13 gives the expired-token string and 8
     * gives an empty string.
     */
    static String getRetryMessage(int i) {
        ErrorInfo findEntry = findEntry(i);
        int messageId = ErrorInfo.isRetryable(findEntry) ? ErrorInfo.getMessageId(findEntry) : 0;
        return messageId != 0 ? BaseAtok.getInstance().getString(messageId) : "";
    }

    // Unknown codes fall back to the first entry
    private static ErrorInfo findEntry(int i) {
        ErrorInfo[] errorInfoArr = ERRORS;
        for (ErrorInfo errorInfo : errorInfoArr) {
            if (ErrorInfo.getCode(errorInfo) == i) {
                return errorInfo;
            }
        }
        return errorInfoArr[0];
    }

    /**
     * Same search with a null name.
     */
    static CommandResult findLatestFile(SyncClient syncClient) {
        return findLatestFileNamed(syncClient, null);
    }

    private static class ErrorInfo {
        private final int code;
        private final int messageId;
        private final boolean retryable;

        ErrorInfo(int code, boolean retryable, int messageId) {
            this.code = code;
            this.retryable = retryable;
            this.messageId = messageId;
        }

        static int getCode(ErrorInfo errorInfo) {
            return errorInfo.code;
        }

        static boolean isRetryable(ErrorInfo errorInfo) {
            return errorInfo.retryable;
        }

        static int getMessageId(ErrorInfo errorInfo) {
            return errorInfo.messageId;
        }
    }
}
