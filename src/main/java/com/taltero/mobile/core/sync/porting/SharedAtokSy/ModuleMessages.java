/*
 * Turns numeric sync codes into text from the app's string resources using two tables.
 * getErrorMessage looks for an exact code in the log table, and getMessage takes the first message
 * range that contains the code. getFallbackMessage scans the message table from the end for the
 * last entry whose start is at or below the code. Each returns an empty string when nothing
 * matches, and the class also names the ATOKSync cache folder that HandlerCallback.createTempFile
 * writes into.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.res.Resources;

import com.taltero.mobile.core.BaseAtok;
import com.welralin.atokmobile2.pv.service.R;

import java.io.File;

abstract class ModuleMessages {

    /**
     * Each entry covers codes from its start up to start plus count minus one, so 100 with count
     * 100 covers 100 to 199; a message id of 0 means no text. Order matters: getMessage takes the
     * first range that fits and getFallbackMessage walks from the bottom.
     */
    private static final MessageEntry[] MESSAGE_ENTRIES = {
            new MessageEntry(0, 1, 0, false, 0),
            new MessageEntry(1, 1, R.string.message_sync_cancel, false, 0),
            new MessageEntry(2, 1, R.string.message_sync_already_updated, false, 0),

            new MessageEntry(100, 100, 0, false, 0),

            new MessageEntry(200, 100, R.string.message_sync_error_server, true, R.string.message_sync_error_server_info),
            new MessageEntry(300, 100, R.string.message_sync_error_local, false, R.string.message_sync_error_local_info),
            new MessageEntry(500, 100, R.string.message_sync_error_unknown, false, 0),

            new MessageEntry(601, 1, R.string.message_sync_error_dic_reflecting, false, R.string.message_sync_error_dic_reflecting_info),
            new MessageEntry(650, 1, R.string.message_sync_error_dic_overflow, false, 0)
    };
    /**
     * Keys are exact codes and the search is linear, so entries need not be sorted; if a code
     * appeared twice, only its earlier entry would ever be found.
     */
    private static final ErrorEntry[] ERROR_ENTRIES = {
            new ErrorEntry(0, R.string.log_sync_success),
            new ErrorEntry(1, R.string.log_sync_cancel),
            new ErrorEntry(2, R.string.message_sync_already_updated),

            new ErrorEntry(500, R.string.log_sync_error_inner),

            new ErrorEntry(310, R.string.log_sync_error_user_folder_not_found),
            new ErrorEntry(311, R.string.log_sync_error_file_not_found),
            new ErrorEntry(330, R.string.log_sync_error_file_reading),
            new ErrorEntry(350, R.string.log_sync_error_file_writing),

            new ErrorEntry(200, R.string.log_sync_error_compatible_file_reading),
            new ErrorEntry(501, R.string.log_sync_error_compatible_file_writing),
            new ErrorEntry(201, R.string.log_sync_error_compatible_file_broken),

            new ErrorEntry(502, R.string.log_sync_error_process_type_no_setting),
            new ErrorEntry(351, R.string.log_sync_error_temporary_file_creating),
            new ErrorEntry(352, R.string.log_sync_error_temporary_file_deleting),
            new ErrorEntry(314, R.string.log_sync_error_temporary_file_not_found),
            new ErrorEntry(353, R.string.log_sync_error_entity_file_reflecting),
            new ErrorEntry(312, R.string.log_sync_error_entity_file_not_found),
            new ErrorEntry(331, R.string.log_sync_error_property_file_reading),
            new ErrorEntry(354, R.string.log_sync_error_property_file_writing),
            new ErrorEntry(332, R.string.log_sync_error_favorite_file_reading),
            new ErrorEntry(355, R.string.log_sync_error_favorite_file_writing),
            new ErrorEntry(333, R.string.log_sync_error_history_file_reading),
            new ErrorEntry(356, R.string.log_sync_error_history_file_writing),
            new ErrorEntry(334, R.string.log_sync_error_dictionary_file_reading),
            new ErrorEntry(503, R.string.log_sync_error_dictionary_file_writing),
            new ErrorEntry(313, R.string.log_sync_error_backup_file_not_found),
            new ErrorEntry(357, R.string.log_sync_error_backup_file_creating),
            new ErrorEntry(300, R.string.log_sync_error_restore),
            new ErrorEntry(301, R.string.log_sync_error_pre_clear),
            new ErrorEntry(504, R.string.log_sync_error_not_supported_process),
            new ErrorEntry(505, R.string.log_sync_error_file_combining),
            new ErrorEntry(506, R.string.log_sync_error_entity_file_unknow_format),
            new ErrorEntry(507, R.string.log_sync_error_entity_file_format),

            new ErrorEntry(400, R.string.log_sync_error_convert),
            new ErrorEntry(401, R.string.log_sync_error_merge),
            new ErrorEntry(402, R.string.log_sync_error_dicpath_conflict),

            new ErrorEntry(358, R.string.log_sync_error_entity_file_used),
            new ErrorEntry(600, R.string.log_sync_error_entity_file_readonly),
            new ErrorEntry(359, R.string.log_sync_error_hashlist_writing),
            new ErrorEntry(335, R.string.log_sync_error_hashlist_reading),
            new ErrorEntry(508, R.string.log_sync_error_updatefile),

            new ErrorEntry(100, R.string.log_sync_error_unknown_branch_version),
            new ErrorEntry(601, R.string.log_sync_error_reflect_dicfile_used),

            new ErrorEntry(650, R.string.log_sync_error_dictionary_overflow),
            new ErrorEntry(336, R.string.log_sync_error_convert_dic_extracting),
            new ErrorEntry(337, R.string.log_sync_error_convert_dic_reflecting),
            new ErrorEntry(360, R.string.log_sync_error_max_path)
    };

    static File getCacheDir() {
        // Resolved on every call from the app's cache directory, so each caller gets a new File
        // object.
        return new File(BaseAtok.getInstance().getCacheDir(), "ATOKSync");
    }

    static String getErrorMessage(int code) {
        for (ErrorEntry entry : ERROR_ENTRIES) {
            if (ErrorEntry.getCode(entry) == code) {
                Resources res = BaseAtok.getInstance().getResources();
                return res.getString(ErrorEntry.getMessageId(entry));
            }
        }
        // Unlisted codes give an empty string rather than null.
        return "";
    }

    static String getMessage(int code, boolean huh) {
        MessageEntry entry = null;
        for (MessageEntry mm : MESSAGE_ENTRIES) {
            // Example: 250 lands in the range starting at 200 and gives the server text, 150 lands
            // in the range starting at 100 whose id 0 gives an empty string, and 600 matches no
            // range at all.
            if (code >= MessageEntry.getCode(mm) && code < MessageEntry.getCode(mm) + MessageEntry.getCount(mm)) {
                entry = mm;
                break;
            }
        }

        if (entry == null) {
            return "";
        }

        Resources res = BaseAtok.getInstance().getResources();
        String msg = "";
        if (MessageEntry.getMessageId(entry) != 0) {
            msg = res.getString(MessageEntry.getMessageId(entry));
        }
        if (msg.length() != 0) {
            // The info text is appended unless huh is true and the entry's flag is set; only the
            // range starting at 200 has the flag, so with huh true codes 200 to 299 get the main
            // text alone.
            if (!huh || !MessageEntry.shouldShowInfo(entry)) {
                msg = msg + (MessageEntry.getInfoId(entry) != 0 ? res.getString(MessageEntry.getInfoId(entry)) : "");
            }
        }
        return msg;
    }

    /**
     * Unlike getMessage, this ignores counts and the flag and always appends info text. Example:
     * 600 skips 650 and 601, stops at 500 and returns the unknown-error text; 250 stops at 200 and
     * gets main plus info text; a negative code returns an empty string.
     */
    static String getFallbackMessage(int code) {
        for (int i = MESSAGE_ENTRIES.length - 1; i >= 0; i--) {
            MessageEntry mm = MESSAGE_ENTRIES[i];
            if (code >= MessageEntry.getCode(mm)) {
                Resources res = BaseAtok.getInstance().getResources();
                String msg = "";
                if (MessageEntry.getMessageId(mm) != 0) {
                    msg = res.getString(MessageEntry.getMessageId(mm));
                }
                msg = msg + (MessageEntry.getInfoId(mm) != 0 ? res.getString(MessageEntry.getInfoId(mm)) : "");
                return msg;
            }
        }

        return "";
    }

    private static final class ErrorEntry {
        private final int code;
        private final int messageId;

        ErrorEntry(int errCode, int messageID) {
            code = errCode;
            messageId = messageID;
        }

        static int getCode(ErrorEntry m) {
            return m.code;
        }

        static int getMessageId(ErrorEntry m) {
            return m.messageId;
        }

        /**
         * Equality and hash use only the code, so two entries with the same code but different
         * text count as equal; the lookups in this class compare codes directly rather than
         * calling equals.
         */
        @Override
        public boolean equals(Object object) {
            final ErrorEntry em = (ErrorEntry) object;
            return em != null && code == em.code;
        }

        @Override
        public int hashCode() {
            return code;
        }
    }

    /**
     * One row of the message table: a code range with main text, optional extra text, and a flag
     * that getMessage uses to drop that extra text.
     */
    private static final class MessageEntry {
        private final int code;
        private final int count;
        private final int messageId;
        private final int infoId;
        private final boolean showInfo;

        MessageEntry(int msgCode, int msgNum, int msgID, boolean show, int plusMsgID) {
            code = msgCode;
            count = msgNum;
            messageId = msgID;
            showInfo = show;
            infoId = plusMsgID;
        }

        static int getCode(MessageEntry m) {
            return m.code;
        }

        static int getCount(MessageEntry m) {
            return m.count;
        }

        static int getInfoId(MessageEntry m) {
            return m.infoId;
        }

        static boolean shouldShowInfo(MessageEntry m) {
            return m.showInfo;
        }

        static int getMessageId(MessageEntry m) {
            return m.messageId;
        }

        /**
         * As with ErrorEntry, only the start code decides equality; count, ids and flag are
         * ignored.
         */
        @Override
        public boolean equals(Object object) {
            final MessageEntry em = (MessageEntry) object;
            return em != null && code == em.code;
        }

        @Override
        public int hashCode() {
            return code;
        }
    }
}
