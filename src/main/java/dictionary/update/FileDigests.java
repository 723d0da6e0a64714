/*
 * Computes the SHA-1 digest of a file and renders it as lowercase hex. sha1Hex has digestFile read
 * the file in 256-byte chunks and passes the bytes to toHex. An empty path, a missing algorithm or
 * a read error gives an empty string instead of an exception.
 */
package dictionary.update;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class FileDigests
{
    
    private static byte[] digestFile (String path)
    {
        if (path.length () == 0) { return null; }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance ("SHA");
            // try-with-resources closes the stream even when a read fails partway.
            try (FileInputStream is = new FileInputStream (path)) {
            byte[] buffer = new byte[256];
            while (true) {
                int argLen = is.read (buffer, 0, buffer.length);
                if (argLen < 0) { break; }
                digest.update (buffer, 0, argLen);
            }
            }
        } catch (NoSuchAlgorithmException | IOException ex) {
            return null;
        }
        return digest.digest ();
    }
    
    public static String sha1Hex (String path)
    {
        if (path.length () == 0) { return ""; }
        
        byte[] bytes = digestFile (path);
        return toHex (bytes);
    }
    
    private static String toHex (byte[] bytes)
    {
        if (bytes == null) { return ""; }

        StringBuilder b = new StringBuilder ();
        for (byte x : bytes) {
            int i = x;
            // Adding 256 maps a negative byte into 0-255 so %02x prints exactly two digits; -1
            // becomes 255 and prints "ff".
            if (i < 0) { i += 256; }
            b.append (String.format ("%02x", i));
        }
        return b.toString ();
    }
}
