/*
 * Static helpers for the license features. They read server overrides from the default shared
 * preferences and decrypt a contract's validity period, using an AES key built from two HMAC-SHA1
 * digests of the serial. They also format or test that period and map result statuses to error
 * codes. decryptEpochTimes is shared by the display path (getPeriodText to decryptPeriod to
 * formatPeriod) and by the time check in isWithinPeriod.
 */
package com.taltero.mobile.core.lma;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.taltero.mobile.core.BaseAtok;
import com.welralin.atokmobile2.pv.service.R;

import com.taltero.mobile.core.common.LogHelper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import network.api.AesUtil;
import network.api.SecretProvider;

public abstract class LmaUtils
{
    /**
     * Returns the 20-byte HMAC-SHA1 digest; decryptEpochTimes keeps only the first 16 bytes of
     * each digest.
     */
    public static byte[] hmacSha1(byte key[], byte data[]) throws InvalidKeyException,
        NoSuchAlgorithmException
    {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }

    private static boolean isEpochPair(String s)
    {
        // Accepts exactly two 10-digit numbers separated by one tab, so a 9- or 11-digit value or
        // any extra character is rejected.
        Pattern pattern = Pattern.compile("^[0-9]{10}\t[0-9]{10}$");
        Matcher matcher = pattern.matcher(s);
        return matcher.matches();
    }

    public static boolean isAsciiString(String s)
    {
        try
        {
            int len = s.length();
            // Lengths match only when every character encodes to one UTF-8 byte: "abc" gives 3 and
            // 3, so true, while "é" gives 1 and 2, so false; an empty string returns false.
            if(len == s.getBytes("UTF-8").length)
            {
                return len != 0;
            }
        }
        catch(UnsupportedEncodingException unsupportedencodingexception) { }
        return false;
    }

    public static String formatPeriod(long startSeconds, long endSeconds)
    {
        DateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
        // Inputs are in seconds and are scaled to milliseconds for Date; dates are formatted in
        // the default time zone.
        String start = dateformat.format(new Date(startSeconds * 1000L));
        String end = dateformat.format(new Date(endSeconds * 1000L));
        if(start != null && end != null)
        {
            return String.format("%s ～ %s", new Object[] {
                start, end
            });
        } else
        {
            return "";
        }
    }

    public static String formatPeriodText(String start, String end)
    {
        if(start == null || end == null)
        {
            return null;
        }
        // Either null argument returns null, as does a non-empty argument that
        // DateUtils2.parseDate turns into 0; an empty argument is kept, so "" and "x" become " ～
        // x".
        if(!start.isEmpty() && DateUtils2.parseDate(start) == 0L || !end.isEmpty() && 0L == DateUtils2.parseDate(end))
        {
            return null;
        }
        if(!start.isEmpty())
        {
            // Hyphens become slashes, so "a-b-c" is shown as "a/b/c".
            start = start.replace("-", "/");
        } else
        {
            start = "";
        }
        if(!end.isEmpty())
        {
            end = end.replace("-", "/");
        } else
        {
            end = "";
        }
        return String.format("%s ～ %s", new Object[] {
            start, end
        });
    }

    // Maps a result status to its error code.
    public static long getItemId(int i)
    {
        // The position of default does not change matching: any status not listed, such as 14,
        // gets the same code HttpLmaRemote uses for network failures.
        switch(i)
        {
        case 17:
            return 0x8004511FL;

        case 16:
            return 0x8004511EL;

        default:
            return 0x80045001L;

        case 0:
            return 0x44101L;

        case 13:
            return 0x80045003L;

        case 15:
            return 0x8004511DL;

        case 18:
            return 0x80045120L;

        case 20:
            return 0x80045122L;

        case 21:
            return 0x80045123L;

        case 19:
            return 0x80045121L;
        }
    }

    public static String getPeriodText(com.taltero.mobile.core.lma.LmaApi.ContractList.Contract contract)
    {
        if(contract == null)
        {
            return null;
        }
        String serial = contract.getSerial();
        if(serial == null)
        {
            return null;
        }
        String startComplete = contract.getStartComplete();
        if(startComplete == null)
        {
            return null;
        } else
        {
            // Returns null when the contract, its serial or its encrypted period is missing;
            // otherwise the result comes from decryptPeriod.
            return decryptPeriod(serial, startComplete);
        }
    }

    public static String decryptPeriod(String serial, String encrypted)
    {
        // Null means decryption or format validation failed; an empty string means the numbers
        // could not be parsed.
        String epochTimes[] = decryptEpochTimes(serial, encrypted);
        if(epochTimes == null)
        {
            return null;
        }
        try
        {
            return formatPeriod(Long.parseLong(epochTimes[0]), Long.parseLong(epochTimes[1]));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return "";
    }

    // The first 32 hex characters are the IV; the AES key is built from two HMACs of the serial.
    static String[] decryptEpochTimes(String serial, String encrypted)
    {
        String epochTimes[] = null;
        try
        {
            // Input shorter than 32 characters throws here; the exception is caught below and the
            // method returns null.
            String ivHex = encrypted.substring(0, 32);
            String cipherText = encrypted.substring(32, encrypted.length());
            byte key[] = new byte[32];
            // Each HMAC runs over the serial's default-charset bytes, and the key is 16 bytes from
            // each digest, 32 bytes in all.
            byte firstHash[] = hmacSha1(SecretProvider.loadFirstSecret(), serial.getBytes());
            byte secondHash[] = hmacSha1(SecretProvider.loadSecondSecret(), serial.getBytes());
            System.arraycopy(firstHash, 0, key, 0, 16);
            System.arraycopy(secondHash, 0, key, 16, 16);
            byte decrypted[] = SecretProvider.decryptBase64WithFlags(key, cipherText, AesUtil.hexToBytes(ivHex), 8);
            if(decrypted != null)
            {
                String text = new String(decrypted);
                if(!isEpochPair(text))
                {
                    return null;
                }
                epochTimes = text.split("\t");
                LogHelper.logDebugMessage("epochTimes : " + Arrays.toString(epochTimes));
            }
            // Null when decryption yields nothing; otherwise two digit strings, start first and
            // end second.
            return epochTimes;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * '&' must be replaced first, or the '&' inside "&lt;" and "&gt;" would be escaped again.
     * Quotes are left unchanged.
     */
    public static String escapeHtml(String s)
    {
        if(s == null)
        {
            return null;
        } else
        {
            // For example, "a<b&c" becomes "a&lt;b&amp;c".
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    public static String getPassportHost()
    {
        Uri server = getServerSetting(R.string.pref_lma_server);
        // The encoded authority keeps any user info and port from the setting; without a setting
        // the built-in default host is used.
        return server != null ? server.getEncodedAuthority() : "account.example";
    }

    public static boolean isPassportSecure()
    {
        Uri server = getServerSetting(R.string.pref_lma_server);
        // No setting counts as secure; a set server is secure only if its scheme is exactly
        // "https".
        return server == null || "https".equals(server.getScheme());
    }

    // The licence documents' base URL.
    static String getLicenseServer()
    {
        Uri server = getServerSetting(R.string.pref_license_server);
        // Only the scheme and authority of a set server are kept, with no trailing slash, so
        // getUrl can append paths that start with '/'.
        return server != null ? server.getScheme() + "://" + server.getEncodedAuthority() : "https://license.example";
    }

    /**
     * A server setting is empty unless set (e.g. a local stand-in); then its scheme and host
     * replace the service's.
     */
    public static Uri getServerSetting(int key)
    {
        Context context = BaseAtok.getInstance();
        // Returns null when no application instance exists yet, so every caller falls back to its
        // default.
        if(context == null)
        {
            return null;
        }
        Uri server = Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), ""));
        // A value without an authority, such as the empty default or a bare word, counts as not
        // set.
        return server.getAuthority() != null ? server : null;
    }

    public static String getBlankValue()
    {
        return "";
    }

    public static String getUserAgent(Context context)
    {
        // The context argument is not used; the same string is always returned.
        return "JSLMA Android/1.0";
    }

    public static boolean isSuccess(int i)
    {
        return i == 0;
    }

    static boolean isWithinPeriod(String serial, String encrypted, long now)
    {
        try
        {
            String epochTimes[];
            // An empty encrypted period fails at once without decrypting; a null serial makes
            // decryption fail inside decryptEpochTimes, which returns null.
            if(!TextUtils.isEmpty(encrypted))
            {
                epochTimes = decryptEpochTimes(serial, encrypted);
            } else
            {
                epochTimes = null;
            }
            if(epochTimes == null)
            {
                return false;
            }
            // Start and end are in seconds and now is in milliseconds, and both bounds are
            // inclusive: a start of 100 and an end of 200 accept a now from 100000 to 200000.
            long start = Long.parseLong(epochTimes[0]) * 1000L;
            long end = Long.parseLong(epochTimes[1]);
            return start <= now && now <= end * 1000L;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
    }

    public static String toHex(byte bytes[])
    {
        StringBuffer stringbuffer = new StringBuffer();
        int length = bytes.length;
        for(int i = 0; i < length; i++)
        {
            byte value = bytes[i];
            // Each byte becomes two lowercase hex digits, and negative bytes print as unsigned:
            // {0x0a, -1} gives "0aff".
            stringbuffer.append(String.format("%02x", new Object[] {
                Byte.valueOf(value)
            }));
        }

        return stringbuffer.toString();
    }
}
