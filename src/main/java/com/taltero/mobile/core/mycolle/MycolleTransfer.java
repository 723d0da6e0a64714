/*
 * Imports and exports the four collections as text in the store file's layout: a count line
 * followed by that many entries, for general symbols, emoticons, pictographs and Unicode in that
 * order. Export serializes the current lists and writes them through a content resolver. Import
 * reads the whole document, checks each entry, adds accepted ones to the in-memory lists and
 * records a localized message for each rejected one. Nothing here calls MyColleInitializer.save.
 * The counters and messages describe the latest run; importFile and exportFile reset them first,
 * but importText alone does not.
 */
package com.taltero.mobile.core.mycolle;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.welralin.atokmobile2.pv.service.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;

public class MycolleTransfer {

    /**
     * Entries dropped during the last import as duplicates or because the list had already filled
     * up.
     */
    private int skippedCount;
    private int pictographCount;
    private int unicodeCount;
    private int emoticonCount;
    private int symbolCount;
    /**
     * Messages for rejected entries, each a localized reason, a newline, then the entry text.
     */
    private ArrayList entries;
    private MediaScannerConnection scanner;

    public MycolleTransfer() {
        reset();
    }

    /**
     * Returns how many entries were added. Lines are skipped until one parses as a count, and then
     * exactly that many lines are read. Empty lines, and null past the end of input, are logged
     * and still use up a place in the count. Pictographs must contain a private-use character and
     * other sections must not; emoticons may have at most 100 characters and general symbols at
     * most 10.
     */
    private int readSection(LineNumberReader r, MyColleInitializer.MycolleList list, KeyboardType categoryType,
                            Context context) throws IOException {
        int availableCount = 0;
        int count = 0;
        String line;
        while ((line = r.readLine()) != null) {
            // If input ends without a count line, count keeps its last value: 0 when there were no
            // lines, or -1 after a non-numeric line, so the loop below reads nothing.
            count = parseCount(line);
            if (count != -1) {
                break;
            }
        }
        // Once tryAdd fails at the 500-entry cap, one message is recorded and every later new
        // entry is counted as skipped. For example, with 499 stored and three new entries, the
        // first is added, the second fails with a message and the third is skipped.
        boolean limitReached = false;
        for (int i = 0; i < count; i++) {
            String entry = r.readLine();
            if (TextUtils.isEmpty(entry)) {
                LogHelper.logWarningTagged("MycollePorter", "format error");
                continue;
            }
            if (categoryType == KeyboardType.SYMBOL_PICTOGRAPH) {
                if (!SystemUtils.containsPrivateUseChar(entry)) {
                    entries.add(context.getString(R.string.mycolle_err_invalid_pictograph) + "\n" + entry);
                    continue;
                }
            } else if (SystemUtils.containsPrivateUseChar(entry)) {
                entries.add(context.getString(R.string.mycolle_err_invalid_mycolle) + "\n" + entry);
                continue;
            }
            if (categoryType == KeyboardType.SYMBOL_EMOTICON &&
                    entry.length() > 100) {
                entries.add(context.getString(R.string.mycolle_err_emotion_length_max, 100) +
                        "\n" + entry);
                continue;
            }
            if (categoryType == KeyboardType.SYMBOL_GENERAL &&
                    entry.length() > 10) {
                entries.add(context.getString(R.string.mycolle_err_symbol_length_max, 10) +
                        "\n" + entry);
                continue;
            }
            if (list.contains(entry) || limitReached) {
                skippedCount++;
            } else if (!list.tryAdd(entry)) {
                entries.add(context.getString(R.string.mycolle_err_mycolle_max) +
                        "\n" + entry);
                limitReached = true;
            } else {
                availableCount++;
            }
        }
        return availableCount;
    }

    /**
     * Returns -1 for text that is not an integer, so a literal -1 line is also treated as not
     * being a count and skipped by the callers.
     */
    private int parseCount(String s) {
        int count = -1;
        try {
            count = Integer.parseInt(s);
        } catch (NumberFormatException exception) {
            LogHelper.logWarningMessage(exception.getMessage());
        }
        return count;
    }

    /**
     * Reads characters in the platform default charset until end of stream; the reader, and with
     * it the stream, is closed even on failure.
     */
    private String readFile(FileDescriptor fd) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fd)));
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = br.read()) != -1) {
                sb.append((char) c);
            }
            String s = sb.toString();
            return s;
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    private void writeFile(FileDescriptor fd, String text) throws IOException {
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(fd));
            // getBytes uses the platform default charset, matching how readFile decodes on the
            // same device.
            os.write(text.getBytes());
            os.flush();
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Consumes a section the same way readSection does but keeps nothing; returning 0 reports that
     * no entries were added.
     */
    private int skipSection(LineNumberReader r) throws IOException {
        int count = 0;
        String line;
        while ((line = r.readLine()) != null) {
            count = parseCount(line);
            if (count != -1) {
                break;
            }
        }

        for (int i = 0; i < count; i++) {
            r.readLine();
        }
        return 0;
    }

    /**
     * Produces the same count-then-lines block that readSection expects.
     */
    private String serialize(MyColleInitializer.MycolleList list) {
        String header = list.size() + "\n";
        return header + list.toText();
    }

    /**
     * Exports all lists to the given uri.
     */
    boolean exportFile(Context context, Uri uri, final String filename, boolean broadcast) {
        ParcelFileDescriptor pfd = null;

        // Clears the previous run's counters and messages.
        reset();

        if (broadcast) {
            scanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    scanner.disconnect();
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    String mimeType = filename.equals("atpcf") ?
                            "application/x-atpcf" :
                            "text/plain";
                    scanner.scanFile(uri.getPath(), mimeType);
                }
            });
        }

        // serialize
        String text = buildExportText(context);

        try {
            ContentResolver cr = context.getContentResolver();
            // Mode w opens the target for writing; a null descriptor from the provider is reported
            // as failure.
            pfd = cr.openFileDescriptor(uri, "w");
            if (pfd == null) {
                return false;
            }
            writeFile(pfd.getFileDescriptor(), text);

            // The scanner is only connected after the text has been written.
            if (broadcast) {
                scanner.connect();
            }
            return true;
        } catch (IOException exception) {
            return false;
        } finally {
            // A return inside finally replaces the try's result, so a failed close makes the call
            // return false even after a successful write.
            try {
                if (pfd != null) {
                    pfd.close();
                }
            } catch (IOException ioException) {
                return false;
            }
        }
    }

    /**
     * Imports lists from the given uri.
     */
    boolean importFile(Context context, Uri uri) {
        reset();
        ParcelFileDescriptor pfd = null;
        try {
            ContentResolver cr = context.getContentResolver();
            pfd = cr.openFileDescriptor(uri, "r");
            if (pfd == null) {
                return false;
            }
            String text = readFile(pfd.getFileDescriptor());
            // importText records bad entries in entries instead of throwing, so true means the
            // file was read, not that every entry was accepted; callers check getEntryCount.
            importText(text, context);
        } catch (IOException exception) {
            LogHelper.logWarningMessage(exception.getMessage());
            return false;
        } finally {
            try {
                if (pfd != null) {
                    pfd.close();
                }
            } catch (IOException exception) {
                LogHelper.logWarningMessage(exception.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the sections in the order importText reads them; getList loads the store first if
     * needed.
     */
    public String buildExportText(Context context) {
        MyColleInitializer store = MyColleInitializer.getInstance();
        String text = "";
        text += serialize(store.getList(KeyboardType.SYMBOL_GENERAL,
                context));
        text += serialize(store.getList(KeyboardType.SYMBOL_EMOTICON,
                context));
        text += serialize(store.getList(KeyboardType.SYMBOL_PICTOGRAPH, context));
        text += serialize(store.getList(KeyboardType.SYMBOL_UNICODE, context));
        return text;
    }

    public int getEmoticonCount() {
        return emoticonCount;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public String getEntry(int index) {
        return (String) entries.get(index);
    }

    public int getPictographCount() {
        return pictographCount;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public int getSymbolCount() {
        return symbolCount;
    }

    public int getUnicodeCount() {
        return unicodeCount;
    }

    /**
     * Reads the sections in a fixed order and stores each added count; it does not reset earlier
     * counters or messages.
     */
    public void importText(String s, Context context) {
        LineNumberReader r = new LineNumberReader(new StringReader(s));
        MyColleInitializer store = MyColleInitializer.getInstance();
        try {
            symbolCount =
                    readSection(r, store.getList(KeyboardType.SYMBOL_GENERAL, context),
                            KeyboardType.SYMBOL_GENERAL, context);
            emoticonCount =
                    readSection(r, store.getList(KeyboardType.SYMBOL_EMOTICON, context),
                            KeyboardType.SYMBOL_EMOTICON, context);
            // When this check is true the pictograph section is still consumed, so the Unicode
            // section after it stays aligned, and its count is reported as 0.
            if (SystemUtils.isEmojiPickerEnabled()) {
                pictographCount = skipSection(r);
            } else {
                pictographCount =
                        readSection(r, store.getList(KeyboardType.SYMBOL_PICTOGRAPH, context),
                                KeyboardType.SYMBOL_PICTOGRAPH, context);
            }
            // When this check returns true, the Unicode section is likewise consumed without
            // importing anything.
            if (SystemUtils.isDebugLoggingDisabled()) {
                unicodeCount = skipSection(r);
            } else {
                unicodeCount =
                        readSection(r, store.getList(KeyboardType.SYMBOL_UNICODE, context),
                                KeyboardType.SYMBOL_UNICODE, context);
            }
        } catch (IOException exception) {
            // Only a read failure lands here; sections imported before it keep the entries they
            // added.
            entries.add(context.getString(R.string.mycolle_err_unknown_import));
        }
    }

    /**
     * Replaces entries with a new list, so messages from an earlier run are not shown again.
     */
    public void reset() {
        skippedCount = 0;
        pictographCount = 0;
        unicodeCount = 0;
        emoticonCount = 0;
        symbolCount = 0;
        entries = new ArrayList();
    }
}
