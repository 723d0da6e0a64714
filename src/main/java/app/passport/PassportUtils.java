/*
 * Helpers shared by the passport classes for digests and hex, gzip, version strings, regex
 * extraction, CPU detection from Build.SUPPORTED_ABIS, error messages and JSON results.
 * shouldSample throttles sends using the attempt and success times that AsyncRunner's AccountTask
 * writes to AppSetup, and the sync flag is kept in the eternal preferences file. The host and app
 * id getters return fixed values.
 */
package app.passport;

import android.content.Context;
import android.os.Build;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiResult;
import setup.AppSetup;

public abstract class PassportUtils {
    private static final byte[] base64Alphabet = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47, 61};
    private static final List armeabiAbis = Arrays.asList(new String[]{"armeabi", "armeabi-v7a", "arm64-v8a"});
    private static final List x86Abis = Arrays.asList(new String[]{"x86", "x86_64"});
    private static final List mipsAbis = Arrays.asList(new String[]{"mips", "mips64"});
    private static final List abis32Bit = Arrays.asList(new String[]{"armeabi", "armeabi-v7a", "x86", "mips"});
    private static final List abis64Bit = Arrays.asList(new String[]{"arm64-v8a", "x86_64", "mips64"});

    /**
     * A new Mac is built on each call, so callers share no state; the 20-byte digest becomes 40
     * characters through toHex.
     */
    public static byte[] hmacSha1(byte[] key, byte[] message) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(message);
    }

    /**
     * True only when every character takes one UTF-8 byte and the text is not empty; "é" is 1 char
     * but 2 bytes, so it gives false.
     */
    public static boolean isAsciiNonEmpty(String text) {
        try {
            int length = text.length();
            if (length == text.getBytes("UTF-8").length && length != 0) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
        }
        return false;
    }

    /**
     * getBytes uses the platform default charset, and write errors are only logged, not thrown.
     */
    public static byte[] gzip(String text) {
        ByteArrayOutputStream byteStream = null;
        OutputStream gzipStream = null;
        try {
            byte[] bytes = text.getBytes();
            byteStream = new ByteArrayOutputStream(bytes.length);
            gzipStream = new GZIPOutputStream(byteStream);
            gzipStream.write(bytes);
        } catch (IOException e) {
            LogHelper.logWarningTagged("convertStringToGzippedByteArray", e.getMessage());
        } finally {
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                    LogHelper.logWarningTagged("convertStringToGzippedByteArray", e.getMessage());
                }
            }
            // closing the gzip stream writes the trailer into the byte stream
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (IOException e) {
                    LogHelper.logWarningTagged("convertStringToGzippedByteArray", e.getMessage());
                }
            }
        }
        // Reading after close works because closing a ByteArrayOutputStream keeps its buffer.
        return byteStream.toByteArray();
    }

    static String padVersion(String version) {
        String[] parts = version.split(Pattern.quote("."));
        String padded = "";
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                padded = padded + ".";
            }
            if (i < parts.length) {
                padded = padded + parts[i];
            } else {
                padded = padded + "0";
            }
        }
        return padded;
    }

    /**
     * Stops at the first value that matches the whole pattern and returns its first group, so at
     * most one group is appended; with no match the result is false and an empty string. The
     * pattern needs at least one group.
     */
    public static ApiResult<Boolean, String> matchAndJoin(ArrayList<String> values, Pattern matchPattern) {
        boolean success = false;
        StringBuilder joined = new StringBuilder();
        Iterator<String> it = values.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Matcher matchedGroup = matchPattern.matcher(it.next());
            if (matchedGroup.matches()) {
                joined.append(matchedGroup.group(1));
                success = true;
                break;
            }
        }
        return new ApiResult<>(Boolean.valueOf(success), joined.toString());
    }

    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    /**
     * Only the first ABI found in either list counts, in the device's order; {"arm64-v8a",
     * "armeabi-v7a"} gives 64, and no known ABI gives -1.
     */
    static int getAbiBits() {
        for (String abi : getSupportedAbis()) {
            if (abis64Bit.contains(abi)) {
                return 64;
            }
            if (abis32Bit.contains(abi)) {
                return 32;
            }
        }
        return -1;
    }

    /**
     * Uses the same first-match order and returns null when no known ABI is present.
     */
    static String getCpuArch() {
        for (String abi : getSupportedAbis()) {
            if (armeabiAbis.contains(abi)) {
                return "ARM";
            }
            if (x86Abis.contains(abi)) {
                return "Intel";
            }
            if (mipsAbis.contains(abi)) {
                return "MIPS";
            }
        }
        return null;
    }

    /**
     * Several codes share one message; code 0 gives an empty string, and any unlisted code, such
     * as 18, gets the generic passport message.
     */
    public static String getErrorMessage(Context context, int errorCode) {
        switch (errorCode) {
            case 0:
                return "";
            case 1:
                return context.getString(R.string.dml_register_message_error_network_network);
            case 2:
                return context.getString(R.string.dml_register_message_error_network_proxy_auth);
            case 3:
            case 6:
                return context.getString(R.string.dml_register_message_error_network_unknown);
            case 4:
                return context.getString(R.string.dml_register_message_error_network_server);
            case 5:
                return context.getString(R.string.dml_register_message_error_network_maintenance);
            case 7:
                return context.getString(R.string.dml_register_message_error_network_timeout);
            case 8:
            case 9:
            case 10:
            case 11:
                return context.getString(R.string.dml_register_message_error_account_error);
            case 12:
            case 17:
                return context.getString(R.string.dml_register_message_error_network_my_passport_reinstall);
            case 13:
                return context.getString(R.string.dml_register_message_error_network_my_passport_timeout);
            case 14:
                return context.getString(R.string.dml_register_message_error_network_my_passport_serial);
            case 15:
                return context.getString(R.string.dml_register_message_error_network_unknown_timeout);
            case 16:
                return context.getString(R.string.dml_register_message_error_network_my_passport_other_account);
            default:
                return context.getString(R.string.dml_register_message_error_network_my_passport);
        }
    }

    public static String getServiceHost() {
        return "service.example";
    }

    public static String getMyPassportHost() {
        return "account.example";
    }

    public static String getEmptyParam() {
        return "";
    }

    public static String getAppId(Context context) {
        return "YOUR_APP_ID";
    }

    /**
     * Gives false when sending is disabled and true for unthrottled calls otherwise. Throttled
     * calls are refused within an hour of the last attempt; after that, the chance of passing
     * grows with the time since the last success: 0 percent under 16 hours, 2 up to 20, 10 up to
     * 22, 20 up to 24. From 24 hours on, or with a success time later than now, the call always
     * passes.
     */
    public static boolean shouldSample(boolean throttled) {
        Context context = BaseAtok.getInstance();
        boolean enabled = AppSetup.isSendEnabled(context);
        boolean result = false;
        if (enabled) {
            if (throttled) {
                long lastQueryTime = AppSetup.getLastAttemptTime(context);
                long now = System.currentTimeMillis();
                // skip within an hour after the last query
                if (lastQueryTime < now && now < lastQueryTime + 3600000L) {
                    return result;
                }
                long baseTime = AppSetup.getLastSuccessTime(context);
                int percent;
                if (baseTime <= now) {
                    long elapsed = now - baseTime;
                    if (elapsed < 86400000L) {
                        if (elapsed >= 79200000L) {
                            percent = 20;
                        } else if (elapsed >= 72000000L) {
                            percent = 10;
                        } else if (elapsed >= 57600000L) {
                            percent = 2;
                        } else {
                            percent = 0;
                        }
                    } else {
                        percent = 100;
                    }
                } else {
                    percent = 100;
                }
                // below 100 percent only a random share of calls goes through
                if (percent < 100 && new Random().nextInt(1000) % 100 >= percent) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Reads the key that setSyncInitialized writes and gives false when it was never set.
     */
    static boolean isSyncInitialized() {
        Context context = BaseAtok.getInstance();
        return context.getSharedPreferences(context.getString(R.string.prefname_eternal), 0).getBoolean(context.getString(R.string.pref_sync_initialized), false);
    }

    /**
     * With an empty body, invalid JSON or a missing or non-integer key, the result is found false
     * and value 0, so callers must check the status first.
     */
    public static ApiResult<Boolean, Integer> parseIntResult(String body, String keyname) {
        boolean found = false;
        int value = 0;
        if (body.length() != 0) {
            try {
                value = new JSONObject(body).getInt(keyname);
                found = true;
            } catch (JSONException e) {
            }
        }
        return new ApiResult<>(Boolean.valueOf(found), Integer.valueOf(value));
    }

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes format unsigned, so (byte) -1
     * gives "ff".
     */
    public static String toHex(byte[] digest) {
        StringBuffer buff = new StringBuffer();
        for (byte b : digest) {
            buff.append(String.format("%02x", new Object[]{Byte.valueOf(b)}));
        }
        return buff.toString();
    }

    /**
     * A null context fails right away, and commit writes the flag synchronously.
     */
    public static void setSyncInitialized(Context context, boolean enabled) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        context.getApplicationContext().getSharedPreferences(context.getString(R.string.prefname_eternal), 0).edit().putBoolean(context.getString(R.string.pref_sync_initialized), enabled).commit();
    }
}
