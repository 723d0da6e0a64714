/*
 * Static helpers shared by the cloud classes for checking text, decoding, reading header lines,
 * parsing times and JSON fields, picking hosts and looking up error messages. Parsing helpers
 * report failure through an ApiResult with a Boolean status, or through a zero return, rather than
 * by throwing. The host getters all depend on isBeta, which returns false, so each one returns its
 * non-beta host. getErrorMessage turns the codes produced by CloudRequest into string resources.
 */
package cloud.garrobex;

import android.content.Context;

import app.net.ApiResult;

import com.welralin.atokmobile2.pv.service.R;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CloudUtils {
    private static final String EMPTY = "";
    /**
     * Sixty-five entries. decodeBase64 uses each byte as an index and its position, 0 to 64, as
     * the decoded value.
     */
    private static final byte[] BASE64_ALPHABET = new byte[]{
        // A-Z
        (byte) 0x41, (byte) 0x42, (byte) 0x43, (byte) 0x44, (byte) 0x45,
        (byte) 0x46, (byte) 0x47, (byte) 0x48, (byte) 0x49, (byte) 0x4a,
        (byte) 0x4b, (byte) 0x4c, (byte) 0x4d, (byte) 0x4e, (byte) 0x4f,
        (byte) 0x50, (byte) 0x51, (byte) 0x52, (byte) 0x53, (byte) 0x54,
        (byte) 0x55, (byte) 0x56, (byte) 0x57, (byte) 0x58, (byte) 0x59, 
        (byte) 0x5a, 
        // a-z
        (byte) 0x61, (byte) 0x62, (byte) 0x63, (byte) 0x64, (byte) 0x65,
        (byte) 0x66, (byte) 0x67, (byte) 0x68, (byte) 0x69, (byte) 0x6a,
        (byte) 0x6b, (byte) 0x6c, (byte) 0x6d, (byte) 0x6e, (byte) 0x6f,
        (byte) 0x70, (byte) 0x71, (byte) 0x72, (byte) 0x73, (byte) 0x74,
        (byte) 0x75, (byte) 0x76, (byte) 0x77, (byte) 0x78, (byte) 0x79,
        (byte) 0x7a,
        // 0-9
        (byte) 0x30, (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34,
        (byte) 0x35, (byte) 0x36, (byte) 0x37, (byte) 0x38, (byte) 0x39,
        // + /
        (byte) 0x2b, (byte) 0x2f,
        // =
        (byte) 0x3d
    };

    /**
     * Decodes ASCII Base64 bytes up to the first '=' into a string built with the platform default
     * charset. Empty input returns an empty string.
     */
    public static String decodeBase64(byte[] array) {
        byte high = 0;
        int length = array.length;
        if (length == 0) {
            return EMPTY;
        }
        // Reverse lookup with 128 entries, so any ASCII byte can index it. Bytes not in the
        // alphabet map to 0.
        byte[] bits = new byte[128];
        for (int i = 0; i < BASE64_ALPHABET.length; i++) {
            bits[BASE64_ALPHABET[i]] = high;
            high++;
        }

        int i;
        byte[] chunk = new byte[4];
        // Sized to the input length, which always exceeds the decoded length, so the array never
        // needs to grow.
        byte[] decoded = new byte[length];

        int offset = 0;
        int position = 0;
        // Decoding ends only at a '=' byte, so the input must contain one.
        while (array[position] != 61) {
            // 61 is "="

            i = 0;
            // read up to four characters of six bits each
            while (i < 4 && array[position] != 61) {
                chunk[i] = bits[array[position]];
                i += 1;
                position += 1;
            }

            // A group of n characters gives n-1 bytes: four give three, and a trailing group of
            // two gives one.
            for (int j = 0; j < i - 1; j++) {
                // Shift binds looser than +, so the left shift is 2, 4 or 6 bits for j = 0, 1, 2,
                // and the right shift is 4, 2 or 0. For j = 0 this joins all six bits of the first
                // value with the top two of the second, and the byte cast drops any higher bits.
                decoded[offset] = (byte) (chunk[j] << 2 + j * 2 | (chunk[j + 1] >> (2 - j) * 2));
                offset += 1;
            }
        }

        return new String(decoded, 0, offset);
    }

    /**
     * True only for a non-empty string whose UTF-8 encoding has one byte per char. Any char
     * outside ASCII takes two or more bytes, so the lengths differ: "é" has length 1 but two
     * bytes.
     */
    public static boolean isAscii(String text) {
        try {
            return text.length() == text.getBytes("UTF-8").length && text.length() != 0;
        } catch (UnsupportedEncodingException unused) {
            return false;
        }
    }

    /**
     * Returns group 1 of the first line that matches the whole pattern, with status true, and
     * ignores any later matching lines. With no match the status is false and the value is an
     * empty string.
     */
    public static ApiResult matchLines(ArrayList lines, Pattern pattern) {
        boolean found = false;
        StringBuilder sb = new StringBuilder();
        Iterator it = lines.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Matcher matcher = pattern.matcher((String) it.next());
            if (matcher.matches()) {
                sb.append(matcher.group(1));
                found = true;
                break;
            }
        }
        return new ApiResult(Boolean.valueOf(found), sb.toString());
    }

    public static String getServiceHost(Context context) {
        if (isBeta(context)) {
            return "beta-infra.cloud.example";
        }
        return "service.cloud.example";
    }

    public static String getWebdicHost(Context context) {
        if (isBeta(context)) {
            return "beta-webdic.cloud.example";
        }
        return "webdic.cloud.example";
    }

    public static String getMiviTiaHost(Context context) {
        if (isBeta(context)) {
            return "beta-mivitia.cloud.example/";
        }
        return "mivitia.cloud.example/";
    }

    public static String getBetaKey(Context context) {
        if (isBeta(context)) {
            return EMPTY;
        }
        return "";
    }

    /**
     * Returns epoch milliseconds, or 0 when the text does not fit the fixed day, month, time and
     * GMT form the pattern requires (flag 2 makes it case-insensitive) or SimpleDateFormat cannot
     * parse it. Locale.US keeps English day and month names parsable whatever the device locale.
     */
    public static long parseHttpDate(String date) {
        if (Pattern.compile("^(Mon|Tue|Wed|Thu|Fri|Sat|Sun),\\s(\\d{2})\\s(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s(\\d{4})\\s(\\d{2}):(\\d{2}):(\\d{2})\\sGMT$", 2).matcher(date).matches()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
            try {
                return simpleDateFormat.parse(date).getTime();
            } catch (ParseException unused) {
            }
        }
        return 0;
    }

    /**
     * Drops the last six digits, turning microseconds into whole seconds. Values of six digits or
     * fewer give 0: "999999" gives 0 and "1000000" gives 1. Non-digit text makes Long.parseLong
     * throw.
     */
    public static long parseMicroSec(String value) {
        int length = value.length();
        if (length <= 6) {
            return 0;
        }
        return Long.parseLong(value.substring(0, length - 6), 10);
    }

    /**
     * Zero gives an empty string. Codes 1 to 7 get network messages, 8 to 12 an account error and
     * 13 an expired token. Any other code gets a generic unknown error.
     */
    public static String getErrorMessage(Context context, int errorCode) {
        if (errorCode == 0) {
            return "";
        }
        if (errorCode == 1) {
            return context.getString(R.string.cloud_activate_message_error_network_network);
        }
        if (errorCode == 2) {
            return context.getString(R.string.cloud_activate_message_error_network_proxy_auth);
        }
        if (errorCode == 3 || errorCode == 4 || errorCode == 6) {
            return context.getString(R.string.cloud_activate_message_error_network_unknown);
        }
        if (errorCode == 5) {
            return context.getString(R.string.cloud_activate_message_error_network_maintenance);
        }
        if (errorCode == 7) {
            return context.getString(R.string.cloud_activate_message_error_network_timeout);
        }
        if (errorCode == 8 || errorCode == 9 || errorCode == 10 || errorCode == 11 || errorCode == 12) {
            return context.getString(R.string.cloud_activate_message_error_account_error);
        }
        if (errorCode == 13) {
            return context.getString(R.string.cloud_activate_message_error_token_expired);
        }
        return context.getString(R.string.cloud_activate_message_error_unknown);
    }

    public static String getTorvilixHost(Context context) {
        if (isBeta(context)) {
            return "beta-torvilix.cloud.example";
        }
        return "torvilix.cloud.example";
    }

    /**
     * Returns false whatever the context, so every host getter and getBetaKey take their non-beta
     * branch.
     */
    private static boolean isBeta(Context context) {
        return false;
    }

    /**
     * Status is true only when the text parses as a JSON object that contains the key. Empty text,
     * invalid JSON or a missing key give false with an empty value, and the JSONException is
     * swallowed rather than thrown.
     */
    public static ApiResult extractJsonString(String jsonString, String key) {
        boolean includes = false;
        String dictionary = "";

        if (jsonString.length() != 0) {
            try {
                dictionary = new JSONObject(jsonString).getString(key);
                includes = true;
            } catch (JSONException exception) {
                // Ignore exception
            }
        }
        return new ApiResult(Boolean.valueOf(includes), dictionary);
    }
}
