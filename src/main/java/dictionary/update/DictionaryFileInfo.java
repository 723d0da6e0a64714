/*
 * Describes an expected dictionary file by its local path and a code string, and checks a file on
 * disk against it. The code has an 8-digit group and three 38-digit groups, all written in base-32
 * digits 0-9a-v, and only the first 38-digit group is read. The first 6 digits of that group give
 * the expected byte size. The last 32 digits give a SHA-1 digest, which getDigestHex turns into 40
 * lowercase hex digits for comparison with FileDigests.sha1Hex. A code that does not fit the
 * format falls back to zeroCode, which makes getExpectedSize return -1 and getDigestHex return an
 * empty string.
 */
package dictionary.update;

import java.io.File;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictionaryFileInfo
{
    protected final String path;
    protected final String code;
    protected final int    minSize;
    protected final int    maxSize;

    public static boolean isValidFormat (String format)
    {
        String regex = ("^([0-9a-v]{8})"
                       + "-([0-9a-v]{38})"
                       + "-([0-9a-v]{38})"
                       + "-([0-9a-v]{38})$");
        return Pattern.compile (regex).matcher (format).matches ();
    }

    public DictionaryFileInfo (String path, String code, int minSize, int maxSize)
    {
        this.path = path;
        this.code = code;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    public String getPath ()
    {
        return path;
    }
    
    /**
     * True when the SHA-1 of the file at the given path, as lowercase hex, equals the digest taken
     * from the code.
     */
    public boolean matchesFile (String path)
    {
        String digestHex = getDigestHex ();
        String sha1Hex = FileDigests.sha1Hex (path);
        return digestHex.equals (sha1Hex);
    }

    public boolean hasValidCode ()
    {
        return isValidFormat (code);
    }
    
    public boolean matchesSize (String path)
    {
        // The file length must equal the size encoded in the code exactly, so a code without a
        // size (-1) never matches.
        long expectedSize = getExpectedSize ();
        long fileSize = new File (path).length ();
        if (fileSize < 0 || fileSize != expectedSize) {
            return false;
        }
        return true;
    }

    public boolean fileExists ()
    {
        return (new File(path)).exists();
    }
    
    public String getDigestHex ()
    {
        String zeroCode = zeroCode ();
        String hashPart = getHashPart ();
        if (hashPart.equals (zeroCode)) {
            return "";
        }
        // Digits 6 to 37 of the group are the digest: 32 base-32 digits carry 160 bits, the width
        // of a SHA-1 value.
        String digit32 = hashPart.substring (6, 38);
        
        String digestHex;
        try {
            digestHex = (new BigInteger (digit32, 32)).toString (16);
            /* This number is big-endian encoded. When first character is zero,
            that zero may be ignored. */
        } catch (NumberFormatException ex) {
            return "";
        }
        
        // BigInteger drops leading zeros, so a digest whose first byte is 0x0a comes out as 39 hex
        // digits and gets one '0' prepended below.
        int hexDigitLen  = digestHex.length ();
        int digestHexLen = 40;
        if (hexDigitLen == digestHexLen) { 
            return digestHex; 
        }
        if (hexDigitLen > digestHexLen) { 
            return ""; 
        }
        StringBuilder prefixZero = new StringBuilder ();
        int ntimes = digestHexLen - hexDigitLen;
        for (int i = 0; i < ntimes; i++) {
            prefixZero.append ("0");
        }
        return prefixZero.toString () + digestHex;
    }

    public String getHashPart ()
    {
        String regex = ("^([0-9a-v]{8})"
                      + "-([0-9a-v]{38})"
                      + "-([0-9a-v]{38})"
                      + "-([0-9a-v]{38})$");
        Pattern ptn = Pattern.compile (regex);
        
        Matcher m = ptn.matcher (code);
        if (m.matches ()) {
            return m.group (2);
        }
        return zeroCode ();
    }
    
    public long getExpectedSize ()
    {
        String zeroCode = zeroCode ();
        String hashPart = getHashPart ();
        if (hashPart.equals (zeroCode)) {
            return -1;
        }
        // The first 6 base-32 digits hold the size, at most 32^6 - 1 = 1073741823 bytes; for
        // example "00000v" parses to 31.
        String segment = hashPart.substring (0, 6);
        long size = 0;
        try {
            size = Long.parseLong (segment, 32);
        } catch (NumberFormatException unused) {
        }
        return size;
    }
    
    public String getCode ()
    {
        return code;
    }

    /**
     * Thirty-eight zeros, the length of one group, used as the marker for a missing or malformed
     * code.
     */
    public static String zeroCode ()
    {
        return "00000000000000000000000000000000000000";
    }
}
