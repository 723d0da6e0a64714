/*
 * Checks and formats the customer data entered for a subscription account, and supplies fixed
 * service settings. validateCustomerInfo and validateRegistration run each field through the
 * per-field checkers. Each checker returns an ApiResult holding either success or a numeric error
 * code. SubscriptionMessages.getSubscriptionErrorMessage turns those codes into text, and the
 * texts are collected per field. The duration formatters turn a period string such as "P1Y2M" into
 * localized text, and the nested enums convert between codes sent to the server and the labels or
 * string resources shown to the user. All methods are static and hold no state.
 */
package app.purchase;

import android.content.Context;
import android.net.Uri;

import app.net.ApiResult;

import com.taltero.mobile.core.lma.LmaUtils;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CarrierResolver {
    /**
     * Upper length limits, counted in UTF-16 chars by String.length(). A value exactly at the
     * limit passes, and one more char fails.
     */
    private static final int ANSWER_MAX_LENGTH = 20;
    private static final int NAME_MAX_LENGTH   = 20;
    private static final int KANA_MAX_LENGTH   = 35;

    /**
     * Returns the encoded authority of the configured subscription server, which includes the port
     * when the URI has one (for example "host:8443"). When the setting lookup yields null, the
     * fixed fallback host is used.
     */
    public static String getServerHost() {
        Uri server = LmaUtils.getServerSetting(R.string.pref_subscription_server);
        return server != null ? server.getEncodedAuthority() : "accounts.example";
    }

    /**
     * Returns true when no server is configured, so the fallback host counts as secure, and also
     * when the configured URI's scheme is exactly "https". The comparison is case-sensitive, so
     * "HTTPS" gives false.
     */
    public static boolean isServerSecure() {
        Uri server = LmaUtils.getServerSetting(R.string.pref_subscription_server);
        return server == null || "https".equals(server.getScheme());
    }

    public static String getEmptyValue() {
        return "";
    }

    public static String getProductId()
    {
return "google-1m-premium";
    }

    public static String getServiceName()
    {
return "ATOKAndroidSubscription";
    }

    /**
     * Validates the profile fields and collects one message per failing field, keyed by field
     * name. Every argument must be non-null, since each check starts with length(). An empty
     * question, birthday or sex gives code 25, which maps to the no-input message. Answer, name
     * and kana use their own checkers, so an over-long value gets its specific message.
     */
    public static ApiResult validateCustomerInfo(Context context, String question, String answer, String name, String kana, String birthday, String sex)
    {
        // A LinkedHashMap keeps the fields in check order, so a caller iterating the errors sees
        // them in form order.
        Map<String,String> errors = new LinkedHashMap<String,String>();

        if (question.length()==0) {
            errors.put("question", SubscriptionMessages.getSubscriptionErrorMessage(context, 25));
        }

        ApiResult answerCheck = validateAnswer(answer);
        if(!(Boolean)answerCheck.status) {
            errors.put("answer", SubscriptionMessages.getSubscriptionErrorMessage(context, (Integer)answerCheck.value));
        }

        ApiResult nameCheck = validateName(name);
        if (!(Boolean)nameCheck.status) {
            errors.put("name", SubscriptionMessages.getSubscriptionErrorMessage(context, (Integer)nameCheck.value));
        }

        ApiResult kanaCheck = validateKana(kana);
        if (!(Boolean)kanaCheck.status) {
            errors.put("kana", SubscriptionMessages.getSubscriptionErrorMessage(context, (Integer)kanaCheck.value));
        }

        if (birthday.length()==0) {
            errors.put("birthday", SubscriptionMessages.getSubscriptionErrorMessage(context, 25));
        }

        if (sex.length()==0) {
            errors.put("sex", SubscriptionMessages.getSubscriptionErrorMessage(context, 25));
        }

        // On failure the ApiResult value is the field-to-message map; on success it is null, so
        // callers must test status before reading value.
        if (errors.size()!=0) {
            return new ApiResult(false, errors);
        }
        else {
            return new ApiResult(true, null);
        }
    }

    /**
     * Runs the same checks as validateCustomerInfo plus mail address and password. inputPassword
     * is the new password and password is its confirmation copy. Both "password" and
     * "check_password" can be reported together; for example, when both are empty each gets the
     * no-input message.
     */
    public static ApiResult validateRegistration(Context context, String mailaddress, String inputPassword, String password, String question, String answer, String name, String kana, String birthday, String sex)
    {
        Map<String,String> errors = new LinkedHashMap<String,String>();

        if (mailaddress.length()==0) {
            errors.put("mailaddress", SubscriptionMessages.getSubscriptionErrorMessage(context, 25));
        }

        // validatePassword reports length before mismatch, so a short password never yields the
        // mismatch message.
        ApiResult passwordCheck = validatePassword(inputPassword, password);
        if(!(Boolean)passwordCheck.status) {
            errors.put("password", SubscriptionMessages.getSubscriptionErrorMessage(context, (Integer)passwordCheck.value));
        }
        if (password.length()==0) {
            errors.put("check_password", SubscriptionMessages.getSubscriptionErrorMessage(context, 25));
        }

        if (question.length()==0) {
            errors.put("question", SubscriptionMessages.getSubscriptionErrorMessage(context, 25));
        }

        ApiResult answerCheck = validateAnswer(answer);
        if(!(Boolean)answerCheck.status) {
            errors.put("answer", SubscriptionMessages.getSubscriptionErrorMessage(context, (Integer)answerCheck.value));
        }

        ApiResult nameCheck = validateName(name);
        if (!(Boolean)nameCheck.status) {
            errors.put("name", SubscriptionMessages.getSubscriptionErrorMessage(context, (Integer)nameCheck.value));
        }

        ApiResult kanaCheck = validateKana(kana);
        if (!(Boolean)kanaCheck.status) {
            errors.put("kana", SubscriptionMessages.getSubscriptionErrorMessage(context, (Integer)kanaCheck.value));
        }

        if (birthday.length()==0) {
            errors.put("birthday", SubscriptionMessages.getSubscriptionErrorMessage(context, 25));
        }

        if (sex.length()==0) {
            errors.put("sex", SubscriptionMessages.getSubscriptionErrorMessage(context, 25));
        }

        if (errors.size()!=0) {
            return new ApiResult(false, errors);
        }
        else {
            return new ApiResult(true, null);
        }
    }

    /**
     * Returns code 25 when empty, 28 when longer than ANSWER_MAX_LENGTH, and otherwise success
     * with a null value. For example, a 21-char answer gives 28, which maps to the
     * answer-over-max-length message.
     */
    public static ApiResult validateAnswer(String answer) {
        if (answer.length()==0) {
            return new ApiResult(false, 25);
        }
        else if (answer.length()>ANSWER_MAX_LENGTH) {
            return new ApiResult(false, 28);
        }
        else {
            return new ApiResult(true, null);
        }
    }

    /**
     * Follows the same pattern as validateAnswer, with the limit NAME_MAX_LENGTH and over-length
     * code 29.
     */
    public static ApiResult validateName(String name)
    {
        if (name.length()==0) {
            return new ApiResult(false, 25);
        }
        else if (name.length()>NAME_MAX_LENGTH) {
            return new ApiResult(false, 29);
        }
        else {
            return new ApiResult(true, null);
        }
    }

    /**
     * Checks only emptiness and length (limit 35, code 30); the characters themselves are not
     * inspected. Code 30 maps to the illegal-kana resource, so an over-long reading gets that
     * text.
     */
    public static ApiResult validateKana(String kana)
    {
        if (kana.length()==0) {
            return new ApiResult(false, 25);
        }
        else if (kana.length()>KANA_MAX_LENGTH){
            return new ApiResult(false, 30);
        }
        else {
            return new ApiResult(true, null);
        }
    }

    /**
     * Checks in a fixed order: empty gives 25, fewer than 8 chars gives 26, and no exact match
     * with the confirmation gives 27. For example, "abcd1234" against "abcd123" passes the first
     * two checks and fails with 27.
     */
    public static ApiResult validatePassword(String inputPassword, String password)
    {
        if (inputPassword.length()==0) {
            return new ApiResult(false, 25);
        }
        else if (inputPassword.length()<8) {
            return new ApiResult(false, 26);
        }
        else if (!inputPassword.equals(password)) {
            return new ApiResult(false, 27);
        }
        else {
            return new ApiResult(true, null);
        }
    }

    /**
     * Copies the string char by char, shifting only chars from 0x3041 to 0x3093 up by 0x60. This
     * moves Unicode hiragana onto the matching katakana, so U+3042 becomes U+30A2. Every other
     * char, including digits and text that is already katakana, is kept as is.
     */
    public static String toKatakana(String kana)
    {
        StringBuilder builder = new StringBuilder();

        for (int i=0; i<kana.length(); i++) {
            char c = kana.charAt(i);

            if (0x3041 <= c && c <= 0x3093) {
                c += 0x60;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Parses a period string of digits followed by Y, M, W or D, skipping any P, and joins each
     * non-zero part with its localized unit text in year, month, day order. For example, "P1Y2W"
     * gives y=1 and d=14 and returns "1"+years+"14"+days. Any other letter, such as the T of a
     * time part, returns the input unchanged. So does a designator with no digits before it,
     * through the NumberFormatException path.
     */
    public static String formatDuration(String duration, Context context)
    {
        char[] characters = duration.toCharArray();
        String year = "";
        String month = "";
        int y = 0;
        int m = 0;
        int d = 0;
        String number = "";

        try
        {
            for (char c : characters)
            {
                // Only P, Y, M, W and D are allowed.
                // P for Period, Y for Year, M for Month, W for Week, D for Day.
                if (c == 'P') // Period designator.
                    continue;
                else if ((c < '0') || (c > '9')) // Not a number.
                {
                    // Y and M overwrite any earlier value, while W and D add to the day total, so
                    // "P1W3D" yields 10 days.
                    if (c == 'Y')
                        y = Integer.parseInt(number);
                    else if (c == 'M')
                        m = Integer.parseInt(number);
                    else if (c == 'W')
                        d += Integer.parseInt(number) * 7;
                    else if (c == 'D')
                        d += Integer.parseInt(number);
                    else // Unknown character!!!
                        return duration;

                    // Clears the digit buffer so each designator sees only the digits written
                    // since the previous one. Digits after the last designator are never parsed
                    // and are dropped.
                    number = "";
                }
                else
                {
                    number += c;
                }
            }

            if (y != 0)
                year = y + context.getString(R.string.years);

            if (m != 0)
                month = m + context.getString(R.string.months);

            String day = "";
            if (d != 0)
                day = d + context.getString(R.string.days);

            // When every part is zero, as for "P0D" or just "P", the result is the empty string
            // rather than the input.
            return (year + month + day);
        }
        catch (NumberFormatException e)
        {
        }
        // Reached only when Integer.parseInt fails, either on an empty digit buffer or on a number
        // beyond int range.
        return duration;
    }

    /**
     * Parses the same way as formatDuration, then adds one to the smallest non-zero unit before
     * formatting. For example, "P1M" gives "2"+months, "P1Y6M" gives 1 year 7 months, and "P2W"
     * gives 15 days. There is no carry into the next unit, so "P11M" becomes 12 months, not one
     * year.
     */
    public static String formatDurationRounded(String duration, Context context)
    {
        char[] characters = duration.toCharArray();
        String year = "";
        String month = "";
        int y = 0;
        int m = 0;
        int d = 0;
        String number = "";

        try
        {
            for (char c : characters)
            {
                // Only P, Y, M, W and D are allowed.
                // P for Period, Y for Year, M for Month, W for Week, D for Day.
                if (c == 'P') // Period designator.
                    continue;
                else if ((c < '0') || (c > '9')) // Not a number.
                {
                    if (c == 'Y')
                        y = Integer.parseInt(number);
                    else if (c == 'M')
                        m = Integer.parseInt(number);
                    else if (c == 'W')
                        d += Integer.parseInt(number) * 7;
                    else if (c == 'D')
                        d += Integer.parseInt(number);
                    else // Unknown character!!!
                        return duration;

                    number = "";
                }
                else
                {
                    number += c;
                }
            }
            // round up the smallest non-zero unit
            if(d != 0) {
                // Days are checked first, so a month or year value grows only when no days or
                // weeks were parsed.
                d += 1;
            } else if(m != 0) {
                m += 1;
            } else if(y != 0) {
                y += 1;
            }

            if (y != 0)
                year = y + context.getString(R.string.years);

            if (m != 0)
                month = m + context.getString(R.string.months);

            String day = "";
            if (d != 0)
                day = d + context.getString(R.string.days);

            return (year + month + day);
        }
        catch (NumberFormatException e)
        {
        }
        return duration;
    }

    /**
     * Pairs the code sent to the server with the display label shown in the form.
     */
    public enum Gender {
        MAN("man", "男性"),
        WOMAN("woman", "女性");

        private final String code;
        private final String label;

        private Gender(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getCode() {
            return code;
        }
        public String getLabel() {
            return label;
        }

        /**
         * Searches linearly for an exact label match and returns the empty string when none
         * matches.
         */
        public static String labelToCode(String label) {
            for (Gender g : Gender.values()) {
                if (g.getLabel().equals(label)) {
                    return g.getCode();
                }
            }
            return "";
        }

        public static String codeToLabel(String code) {
            for (Gender g : Gender.values()) {
                if (g.getCode().equals(code)) {
                    return g.getLabel();
                }
            }
            return "";
        }

        /**
         * Returns a raw list of labels in declaration order, MAN then WOMAN, so index i matches
         * values()[i].
         */
        public static ArrayList getLabels() {
            ArrayList labels = new ArrayList();

            for (Gender g : Gender.values()) {
                labels.add(g.getLabel());
            }
            return labels;
        }
    }

    /**
     * Pairs each reminder question's server code, "1" to "7", with the string resource holding its
     * text.
     */
    public enum RemindQuestion {
        MOTTO("1", R.string.remind_question_motto),
        SCHOOL("2", R.string.remind_question_school),
        NICKNAME("3", R.string.remind_question_nickname),
        PARENT("4", R.string.remind_question_parent),
        PET("5", R.string.remind_question_pet),
        FOOD("6", R.string.remind_question_food),
        MOVIE("7", R.string.remind_question_movie);

        private final String code;
        private final int textResId;

        private RemindQuestion(String code, int textId) {
            this.code = code;
            this.textResId = textId;
        }

        public String getCode() {
            return code;
        }
        public int getTextResId() {
            return textResId;
        }

        /**
         * Compares the text with each resource resolved through the given context, so a code is
         * found only when the text came from the same locale. No match gives the empty string.
         */
        public static String findCodeByText(Context context, String text) {
            for (RemindQuestion rq : RemindQuestion.values()) {
                if (context.getString(rq.getTextResId()).equals(text)) {
                    return rq.getCode();
                }
            }
            return "";
        }

        /**
         * Returns null rather than a resource id when the code is unknown, so callers must check
         * it before unboxing or passing it to getString.
         */
        public static Integer findTextIdByCode(String code) {
            for (RemindQuestion rq : RemindQuestion.values()) {
                if (rq.getCode().equals(code)) {
                    return rq.getTextResId();
                }
            }
            return null;
        }

        /**
         * Returns resource ids in declaration order, so list index i corresponds to code i+1.
         */
        public static ArrayList getTextIds() {
            ArrayList resids = new ArrayList();

            for (RemindQuestion rq : RemindQuestion.values()) {
                resids.add(rq.getTextResId());
            }
            return resids;
        }
    }
}
