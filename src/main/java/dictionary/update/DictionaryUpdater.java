/*
 * Reads a dictionary update from a stream and writes it to a destination file, choosing how from a
 * format declaration in the first 55 bytes. applyUpdate reads that header and parses "FORMAT: n"
 * from bytes 26 to 34. Version 1 goes to a line-by-line text copy; version 2 saves the raw stream
 * to a temporary file and then gunzips the part after the header. Both paths write the header
 * first and end every line with CRLF. Results are kept in static fields shared by all calls: the
 * last format version, the temporary file path and a running byte count.
 */
package dictionary.update;

import android.text.TextUtils;

import com.taltero.mobile.core.common.LogHelper;

import fileutils.BufferedTextReader;
import fileutils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public abstract class DictionaryUpdater
{
    private static int formatVersion = 1;
    /**
     * Path of the temporary file kept by the last successful format-2 write, or empty after a
     * failed one.
     */
    private static String lastFile   = "";
    /**
     * Running total across calls; each successful copy adds its count, and a failed save of the
     * compressed stream resets it to 0.
     */
    private static int bytesWritten  = 0;

    public static int getFormatVersion ()
    {
        return formatVersion;
    }

    public static String getLastFile ()
    {
        return lastFile;
    }

    public static int getBytesWritten ()
    {
        return bytesWritten;
    }
    
    private static int copyPlainFormat (byte[] header, InputStream input,
                                              File dest)
    {
        // Stays 9 unless the whole copy completes and both streams close.
        int status = 9;
        long wroteLen = 0;
        BufferedTextReader reader = FileUtils.createReader (new InputStreamReader (input));
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter (new FileWriter (dest));
            // Each header byte is passed to write(int) as a single character.
            for (byte x : header) {
                writer.write (x);
            }
            // The count starts at the 55 header bytes, and each line adds its byte length in the
            // platform charset plus 2 for CRLF; "abc" adds 5.
            wroteLen = 55;
            while (true) {
                // readLine drops the original line ending, so every line is written back with CRLF
                // whatever ending it had.
                String line = reader.readLine ();
                if (line == null) { break; }
                writer.write (line + "\r\n");
                wroteLen += (line.getBytes ().length + 2);
            }
            writer.close ();
            reader.close ();
            status = 1; // success
        } catch (IOException ex) {
        } finally {
            try {
                if (writer != null) { writer.close (); }
                if (reader != null) { reader.close (); }
            } catch (IOException unused) {
            }
        }
        bytesWritten += wroteLen;
        return status;
    }

    private static int writeCompressedFormat (byte[] header,
        InputStream input, File dest, String path)
    {
        int status = 9;
        long wroteLen = 0;
        // The raw stream, header included, is first saved beside fname with a .tmp suffix so it
        // can be reopened and decompressed from offset 55.
        String tempFilePath = path + ".tmp";
        File tempFile = new File(tempFilePath);
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream (new FileOutputStream (tempFile));
            os.write (header);
            while (true) {
                int c = input.read ();
                if (c == -1) { break; }
                os.write (c);
            }
            os.flush ();
            os.close ();
            status = 1; // success
        } catch (IOException ex) {
        } finally {
            try {
                if (os != null) { os.close (); }
            } catch (IOException unused) { }
        }
        // If saving fails, the temporary file is removed and the shared count and last file are
        // reset.
        if (status != 1) {
            tempFile.delete ();
            bytesWritten = 0;
            lastFile = "";
            return status;
        }

        BufferedWriter out = null;
        InputStreamReader inz = null;
        FileInputStream fin   = null;
        BufferedReader reader = null;
        try {
            long skipLen = 55;
            int len = 0;
            char[] buffer = new char[40];
            out = new BufferedWriter (new FileWriter (dest));
            for (byte x : header) {
                out.write (x);
            }
            wroteLen = skipLen;
            fin = new FileInputStream (tempFile);
            // Skipping the 55 header bytes puts the stream at the start of the gzip data.
            fin.skip (skipLen);
            inz = new InputStreamReader (new GZIPInputStream (new BufferedInputStream (fin)));
            reader = new BufferedReader (inz);
            // Characters collect in buffer until a newline, and each line must end in CR LF. For
            // "ab\r\n", len reaches 3, is cut to 2 after buffer[2] is found to be CR, and "ab" is
            // written with a fresh CRLF.
            while (true) {
                int ch = reader.read ();
                if (ch == -1) { break; } /* EOF */
                if (ch == '\n') {
                    // A newline with nothing before it on the line has no CR and is rejected.
                    if (len <= 0) { throw new EolException ("eol is not CRLF"); }
                    if (len > buffer.length) { throw new EolException ("eol is not CRLF"); }
                    len--;
                    if (buffer[len] != '\r') { throw new EolException ("eol is not CRLF"); }
                    String line = String.valueOf (buffer, 0, len);
                    len = 0;
                    buffer = new char[40];
                    out.write (line + "\r\n");
                    wroteLen += line.getBytes().length + 2;
                } else {
                    // The buffer grows by 40 chars whenever it is full, so lines of any length
                    // fit.
                    if (len >= buffer.length) {
                        char[] store = buffer;
                        buffer = new char[store.length + 40];
                        System.arraycopy (store, 0, buffer, 0, store.length);
                    }
                    buffer[len++] = (char)ch;
                }
            }
            
            fin.close ();
            out.close ();
            inz.close ();
            reader.close ();
            status = 1; // success
        } catch (IOException ex) {
            status = 9;
        } catch (EolException unused) {
            wroteLen = 0;
            status = 11;
        } finally {
            try {
                if (fin != null)   { fin.close ();    }
                if (out != null)   { out.close ();    }
                if (inz != null)   { inz.close ();    }
                if (reader != null){ reader.close (); }
            } catch (IOException unused2) {
                status = 9;
            }
        }
        
        // After any failure the temporary file is deleted and lastFile is cleared; after success
        // the temporary file is kept and its path recorded.
        if (status != 1) {
            tempFile.delete ();
            tempFilePath = "";
            wroteLen = 0;
        }
        lastFile = tempFilePath;
        bytesWritten += wroteLen;
        return status;
    }
    
    /**
     * Returns -1 for an empty line, a line without the "FORMAT: " prefix or a non-numeric
     * remainder. applyUpdate passes 9 chars, so the prefix takes 8 and the version is the one char
     * left: "FORMAT: 2" gives 2.
     */
    private static int parseFormatVersion (String line)
    {
        if (TextUtils.isEmpty (line)) {
            return -1;
        }
        if (! line.startsWith ("FORMAT: ")) {
            return -1;
        }

        try {
            String lineNum = line.substring (8); /* FORMAT: の後ろの数字 */
            int count = Integer.valueOf (lineNum);
            LogHelper.logDebugTagged ("discriminateFormatVersion", "format is " + count);
            return count;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
    
    public static int applyUpdate (InputStream input, File out, String fname)
    {
        int status = 9;
        // Reads until 55 bytes are in or the stream ends; a short stream leaves zero bytes at the
        // end of the header.
        byte[] buffer = new byte[55];
        try {
            int off = 0;
            while (off < buffer.length) {
                int n = input.read (buffer, off, buffer.length - off);
                if (n == -1) { break; }
                off += n;
            }
        } catch (IOException ex) {
            return status;
        }
        /* Check the file format version. */
        int formatVersion = parseFormatVersion (new String (buffer).substring (26, 35));
        // A header without a version declaration returns 8 before anything is written.
        if (formatVersion == -1) { /* フォーマットの宣言がない場合 */
            return 8;
        }
        // The version goes into the shared field before dispatch; an unknown number returns 10 and
        // leaves the field unchanged.
        switch (formatVersion) {
        case 1: {
            DictionaryUpdater.formatVersion = 1;
            return copyPlainFormat (buffer, input, out);
        }
        case 2: {
            DictionaryUpdater.formatVersion = 2;
            return writeCompressedFormat (buffer, input, out, fname);
        }
        }
        return 10;
    }
    
    /**
     * Thrown for a decompressed line not ending in CRLF; writeCompressedFormat catches it and
     * returns status 11.
     */
    private static class EolException extends Exception
    {
        EolException (String message)
        {
            super (message);
        }
    }
}
