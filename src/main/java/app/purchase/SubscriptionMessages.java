/*
 * Turns error codes from local checks and server validation results into user-facing text.
 * getSubscriptionErrorMessage maps the numeric codes produced by CarrierResolver's checkers and by
 * SubscriptionRequests to string resources. InputError maps the string keys of server validation
 * errors. getValidationMessage and getFieldErrorMessage combine those keys with field labels from
 * getFieldLabel, and formatItemList renders the no-input case as a bulleted list. All methods
 * resolve text through the passed Context and keep no state.
 */
package app.purchase;

import android.content.Context;

import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public abstract class SubscriptionMessages {
    /**
     * Each constant's code string equals its name and is matched against keys in server validation
     * results. Its message id is the generic text appended after a field label.
     */
    public enum InputError
    {
        TOO_SHORT("TOO_SHORT", R.string.subscription_error_dialog_too_short),
        TOO_LONG("TOO_LONG", R.string.subscription_error_dialog_too_long),
        INVALID_CHAR("INVALID_CHAR", R.string.subscription_error_dialog_invalid_char),
        INVALID_FORMAT("INVALID_FORMAT", R.string.subscription_error_dialog_invalid_format),
        NO_INPUT("NO_INPUT", R.string.subscription_error_no_input),
        UNKNOWN_INPUT("UNKNOWN_INPUT", R.string.subscription_error_unknown);

        private String code;
        private int messageId;

        private InputError(String code, int messageId) {
            this.code = code;
            this.messageId = messageId;
        }

        public String getCode() {
            return code;
        }
        public int getMessageId() {
            return messageId;
        }

        /**
         * Returns the codes in declaration order as a raw list.
         */
        public static ArrayList getCodes() {
            ArrayList ret = new ArrayList();
            for (InputError err : InputError.values()) {
                ret.add(err.getCode());
            }
            return ret;
        }

        /**
         * Matches the code exactly and case-sensitively. An unknown code gives the empty string,
         * so callers then produce a field label with nothing after it. The code must be non-null.
         */
        public static String getMessageFor(Context context, String code) {
            for (InputError err : InputError.values()) {
                if (code.equals(err.getCode())) {
                    return context.getString(err.getMessageId());
                }
            }
            return "";
        }
    }

    /**
     * Any id without a case, for example 20 or 7, falls to the unknown-error message. A new code
     * needs its own case here to get its own text.
     */
    public static String getSubscriptionErrorMessage(Context context, int errorID) {
        switch (errorID) {
            case 1:
                return context.getString(R.string.subscription_error_network);
            case 4:
                return context.getString(R.string.subscription_error_timeout);
            case 14:
                return context.getString(R.string.subscription_error_account_exist);
            case 16:
                return context.getString(R.string.subscription_error_login);
            case 33:
                return context.getString(R.string.subscription_error_invitate_mail);
            case 36:
                return context.getString(R.string.subscription_error_confirmation_number);
            case 18:
                return context.getString(R.string.subscription_error_maintenance);
            case 21:
                return context.getString(R.string.subscription_error_too_short);
            case 22:
                return context.getString(R.string.subscription_error_too_long);
            case 23:
                return context.getString(R.string.subscription_error_invalid_char);
            case 24:
                return context.getString(R.string.subscription_error_invalid_format);
            case 25:
                return context.getString(R.string.subscription_error_no_input);
            case 26:
                return context.getString(R.string.subscription_error_illegal_password);
            case 27:
                return context.getString(R.string.subscription_error_password_not_match);
            case 28:
                return context.getString(R.string.subscription_error_answer_over_max_length);
            case 29:
                return context.getString(R.string.subscription_error_name_over_max_length);
            case 30:
                return context.getString(R.string.subscription_error_illegal_kana);
            case 31:
                return context.getString(R.string.subscription_error_timeout_register);
            case 32:
                return context.getString(R.string.subscription_error_timeout_login);
            default:
                return context.getString(R.string.subscription_error_unknown);
        }
    }

    /**
     * Builds a header line followed by one "・"-prefixed line per item, each ending in a newline.
     * The first item is read before the loop, so the list must hold at least one item.
     */
    public static String formatItemList(Context context, ArrayList items)
    {
        String text = context.getString(R.string.subscription_error_noinput_item) + "\n";

        text += "・" + (String)items.get(0) + "\n";
        for (int i=1; i<items.size(); i++) {
            text += "・" + (String)items.get(i) + "\n";
        }
        return text;
    }

    /**
     * Maps a field key to its localized label. Any key not listed, such as "check_password" or
     * "answer", returns null.
     */
    public static String getFieldLabel(Context context, String field)
    {
        if (field.equals("mailaddress")) {
            return context.getString(R.string.customer_info_mailaddress);
        }
        if (field.equals("password")) {
            return context.getString(R.string.customer_info_password);
        }
        if (field.equals("remindQuestion")) {
            return context.getString(R.string.customer_info_remind_question);
        }
        if (field.equals("remindAnswer")) {
            return context.getString(R.string.customer_info_remind_answer);
        }
        if (field.equals("name")) {
            return context.getString(R.string.customer_info_name);
        }
        if (field.equals("kana")) {
            return context.getString(R.string.customer_info_kana);
        }
        if (field.equals("birthday")) {
            return context.getString(R.string.customer_info_birthday);
        }
        if (field.equals("sex")) {
            return context.getString(R.string.customer_info_sex);
        }
        return null;
    }

    /**
     * Reports only the first key group from groupFieldsByKey. For NO_INPUT it lists the labels of
     * all missing fields, and for UNKNOWN_INPUT it gives the generic unknown text. Any other key
     * joins the labels with "、 " and appends that key's message; for example, name and kana with
     * TOO_LONG give label(name)+"、 "+label(kana)+the too-long text. A null result maps to code 20,
     * which has no case and so gives the unknown-error message. A result with no groups gives the
     * empty string.
     */
    public static String getValidationMessage(Context context, BillingApi.ValidationResult error)
    {
        if (error != null) {
            Iterator<Map.Entry<String,ArrayList<String>>> it = error.groupFieldsByKey().entrySet().iterator();

            if (it.hasNext()) {
                Map.Entry<String, ArrayList<String>> pairs = it.next();

                if (pairs.getKey().equals(InputError.NO_INPUT.getCode())) {
                    ArrayList<String> labels = new ArrayList<String>();
                    for (String key : pairs.getValue()) {
                        labels.add(getFieldLabel(context, key));
                    }
                    return formatItemList(context, labels);
                }
                else if (!pairs.getKey().equals(InputError.UNKNOWN_INPUT.getCode())) {
                    ArrayList<String> fields = (ArrayList<String>)pairs.getValue();
                    String fieldLabel = getFieldLabel(context, fields.get(0));
                    for(int i=1;i<fields.size();i++) {
                        fieldLabel += "、 " + getFieldLabel(context, fields.get(i));
                    }
                    fieldLabel += InputError.getMessageFor(context, pairs.getKey());
                    return fieldLabel;
                }
                else {
                    return context.getString(InputError.UNKNOWN_INPUT.getMessageId());
                }
            }
            else {
                return "";
            }
        }
        else {
            return getSubscriptionErrorMessage(context, 20);
        }
    }

    /**
     * Returns the no-input text for NO_INPUT on any field. Otherwise it returns a field-specific
     * message when the field and key match a case below, else the field label followed by the
     * key's generic message, as for "birthday" with TOO_LONG. A null field throws in the switch.
     */
    public static String getFieldErrorMessage(Context context, String field, String key)
    {
        if (key.equals(InputError.NO_INPUT.getCode())) {
            return context.getString(R.string.subscription_error_no_input);
        }
        else {
            switch (field) {
                case "mailaddress":
                    if (key.equals(InputError.INVALID_FORMAT.getCode())) {
                        return context.getString(R.string.subscription_error_illegal_mailaddress);
                    }
                    // break leaves the switch, so unmatched keys reach the generic
                    // label-plus-message return.
                    break;
                case "password":
                    // Every key other than NO_INPUT on the password field gets the same
                    // illegal-password text.
                    return context.getString(R.string.subscription_error_illegal_password);
                case "remindAnswer":
                    if (key.equals(InputError.INVALID_CHAR.getCode())) {
                        return context.getString(R.string.subscription_error_illegal_answer);
                    }
                    break;
                case "name":
                    if (key.equals(InputError.INVALID_CHAR.getCode())) {
                        return context.getString(R.string.subscription_error_illegal_name);
                    } else if (key.equals(InputError.TOO_LONG.getCode())) {
                        return context.getString(R.string.subscription_error_name_over_max_length);
                    }
                    break;
                case "kana":
                    // TOO_LONG on kana shares the illegal-kana text, matching the local
                    // over-length code 30.
                    if (key.equals(InputError.INVALID_CHAR.getCode()) || key.equals(InputError.TOO_LONG.getCode())) {
                        return context.getString(R.string.subscription_error_illegal_kana);
                    }
                    break;
                case "birthday":
                    if (key.equals(InputError.INVALID_FORMAT.getCode())) {
                        return context.getString(R.string.subscription_error_illegal_birthday);
                    }
                    break;
            }
            return getFieldLabel(context, field) + InputError.getMessageFor(context, key);
        }
    }
}
