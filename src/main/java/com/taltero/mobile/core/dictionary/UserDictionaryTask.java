/*
 * Reads a tab-separated dictionary text file from a content URI on a background thread, and
 * registers or deletes each word depending on isImport. The background pass detects the charset,
 * counts lines for progress and checks the "!!" header. It then parses each record into a Word,
 * hands it to the store and updates the success, skip and fail counters. Messages queued by the
 * worker are drained into the on-screen report by flushErrors on the UI thread. There, progress
 * updates, onPostExecute and onCancelled also refresh the counters and the progress bar.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

/**
 * Background task that registers the words of a dictionary file into the user
 * dictionary, or deletes them from it.
 */
final class UserDictionaryTask extends DictionaryTaskBase {

    /**
     * Only the newest 50 messages stay in the on-screen report.
     */
    private static final int MAX_ERROR_LINES = 50;

    /**
     * Starts as the file's line count, then drops by one for the header and for each blank,
     * comment or malformed line, leaving roughly the number of records. The counters are volatile
     * because the worker writes them and the UI thread reads them.
     */
    private volatile int totalLines = -1;
    private volatile int successCount;
    private volatile int failCount;
    private volatile int skipCount;
    /**
     * Set once registration hits a stopping result (no space or an I/O error). From then on,
     * parsed records count as failures without touching the dictionary.
     */
    private volatile boolean aborted;

    private final boolean isImport;
    /**
     * When true, an unresolved part of speech ending in "$" is counted as skipped instead of being
     * retried without its last character.
     */
    private final boolean dollarIsSkip;
    /**
     * Written by the background thread and polled on the UI thread, hence a concurrent queue.
     */
    private final ConcurrentLinkedQueue pendingErrors = new ConcurrentLinkedQueue();
    private final List recentErrors =
            Collections.synchronizedList(new ArrayList());

    private ProgressBar progressBar;
    private TextView wordText;
    private TextView readingText;
    private TextView partOfSpeechText;
    private TextView successText;
    private TextView failText;
    private TextView skipText;
    private TextView messageText;
    private Button actionButton;
    private TextView errorReportText;

    UserDictionaryTask(Activity activity, boolean dollarIsSkip, boolean isImport) {
        super(activity);

        this.dollarIsSkip = dollarIsSkip;
        this.isImport = isImport;

        progressBar = (ProgressBar) findViewById(R.id.Progress);
        progressBar.setProgress(0);

        wordText = (TextView) findViewById(R.id.Text);
        readingText = (TextView) findViewById(R.id.Reading);
        partOfSpeechText = (TextView) findViewById(R.id.PartOfSpeech);
        successText = (TextView) findViewById(R.id.Success);
        failText = (TextView) findViewById(R.id.Fail);
        skipText = (TextView) findViewById(R.id.Skip);
        messageText = (TextView) findViewById(R.id.Message);

        wordText.setText("");
        readingText.setText("");
        partOfSpeechText.setText("");
        successText.setText("0");
        failText.setText("0");
        skipText.setText("0");
        messageText.setText(R.string.msg_in_progress);

        actionButton = getDialogButton();
        actionButton.setText(R.string.abort);

        errorReportText = (TextView) findViewById(R.id.ErrorReport);
        recentErrors.clear();

        // Deletion puts failed deletes into the skip count, which is why the fail row is hidden
        // for it.
        if (isImport) {
            setTextResource(R.id.SuccessTitle, R.string.user_dic_registered_count);
            findViewById(R.id.FailRow).setVisibility(View.VISIBLE);
        } else {
            setTextResource(R.id.SuccessTitle, R.string.user_dic_delete_count);
            findViewById(R.id.FailRow).setVisibility(View.GONE);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return importInBackground((Uri[]) params);
    }

    /**
     * Returns FALSE when the file cannot be opened, the header is wrong or an exception is caught;
     * each of these cases queues a message. Returns TRUE when the file is read to the end or the
     * task is cancelled.
     */
    protected Boolean importInBackground(Uri... params) {
        Uri fileUri = params[0];

        Pattern fieldSeparator = Pattern.compile("\t");
        LineNumberReader rawReader = null;
        ParcelFileDescriptor sizingFd = null;
        ParcelFileDescriptor readFd = null;
        long nextUIUpdateTime;

        try {
            // Count lines for progress reporting.
            ContentResolver resolver = getContext().getContentResolver();
            sizingFd = resolver.openFileDescriptor(fileUri, "r");

            if (sizingFd == null) {
                pendingErrors.add(getString(R.string.err_file_not_found));
                return Boolean.FALSE;
            }

            String charsetName = detectCharset(sizingFd.getFileDescriptor());
            rawReader = new LineNumberReader(
                    new InputStreamReader(
                            new FileInputStream(sizingFd.getFileDescriptor()), charsetName));

            // This first pass only measures the file and reads it to the end. Its descriptor is
            // closed, and the records are read from a fresh descriptor that starts at the
            // beginning.
            totalLines = countLines(rawReader);
            rawReader.close();
            sizingFd.close();
            sizingFd = null;

            // Open a fresh FileDescriptor for actual reading.
            readFd = resolver.openFileDescriptor(fileUri, "r");
            rawReader = new LineNumberReader(
                    new InputStreamReader(
                            new FileInputStream(readFd.getFileDescriptor()), charsetName));

            // Validate header and initialize hinshi resolver.
            String headerLine = rawReader.readLine();
            // Java's UTF-8 decoder keeps a leading byte-order mark as a character, so for UTF-8
            // the "!!" check starts at index 1. The UTF-16 decoder consumes its mark.
            boolean isUtf8 = charsetName.equals("UTF-8");

            if (headerLine == null || !headerLine.startsWith("!!", isUtf8 ? 1 : 0)) {
                pendingErrors.add(getString(R.string.err_user_dic_bad_format));
                return Boolean.FALSE;
            }

            // The header is not a record, so it leaves the progress total.
            totalLines--;
            // Records that reach the store publish progress at once; this 500 ms timer only
            // throttles refreshes for lines that did not.
            nextUIUpdateTime = System.currentTimeMillis() + 500;
            HinshiResolver hinshiResolver = new HinshiResolver(headerLine);

            // Process each word record.
            String dataLine;
            while ((dataLine = rawReader.readLine()) != null) {
                // Returning here skips the rest of the file; AsyncTask then calls onCancelled
                // instead of onPostExecute.
                if (isCancelled()) {
                    return Boolean.TRUE;
                }

                // Blank lines and lines starting with "!" are not records and leave the progress
                // total.
                if (dataLine.length() == 0 || dataLine.startsWith("!")) {
                    totalLines--;
                    continue;
                }

                Word entry = parseLine(dataLine, fieldSeparator, hinshiResolver);
                if (entry != null) {
                    // A failed register or delete publishes a null entry, so the counters refresh
                    // but the last displayed word stays.
                    if (!aborted) {
                        if (isImport) {
                            if (!registerOne(entry)) {
                                aborted = true;
                                entry = null;
                            }
                        } else if (!deleteOne(entry)) {
                            entry = null;
                        }
                        publishProgress(new Word[]{entry});
                        continue;
                    }
                    // After an abort, each remaining parsed record is counted as a failure.
                    failCount++;
                }

                if (nextUIUpdateTime < System.currentTimeMillis()) {
                    publishProgress(new Word[0]);
                    nextUIUpdateTime = System.currentTimeMillis() + 500;
                }
            }

            return Boolean.TRUE;
        } catch (SecurityException e) {
            return handleError(e, R.string.err_msg_file_input_security);
        } catch (FileNotFoundException e) {
            return handleError(e, R.string.err_file_not_found);
        } catch (IOException e) {
            return handleError(e, R.string.err_user_dic_read_file);
        } catch (Exception e) {
            return handleError(e, R.string.msg_aborted);
        } finally {
            if (sizingFd != null) {
                try {
                    sizingFd.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
            if (readFd != null) {
                try {
                    readFd.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
            if (rawReader != null) {
                try {
                    rawReader.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
    }

    /**
     * Reads up to three bytes. Either UTF-16 byte-order mark in the first two bytes gives
     * "UTF-16", and the UTF-8 mark in all three gives "UTF-8". Anything else, including a file
     * shorter than two bytes, falls back to "SJIS".
     */
    private static String detectCharset(FileDescriptor fd) throws IOException {
        FileInputStream in = null;

        try {
            in = new FileInputStream(fd);
            byte[] buf = new byte[3];
            int len = in.read(buf);
            if (len >= 2) {
                if (buf[0] == (byte) 0xFE && buf[1] == (byte) 0xFF
                        || buf[0] == (byte) 0xFF && buf[1] == (byte) 0xFE) {
                    return "UTF-16";
                }
                if (len >= 3) {
                    int header = ((buf[0] & 0xFF) << 16)
                            | ((buf[1] & 0xFF) << 8)
                            | (buf[2] & 0xFF);
                    if (header == 0xEFBBBF) {
                        return "UTF-8";
                    }
                }
            }
            return "SJIS";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
    }

    private static int countLines(LineNumberReader reader) throws IOException {
        int count = 0;
        while (reader.readLine() != null) {
            count++;
        }
        return count;
    }

    /**
     * Fields are reading, text and part of speech. A line with fewer than three is dropped from
     * the total without counting as success, skip or failure.
     */
    private Word parseLine(String line, Pattern fieldSeparator, HinshiResolver hinshiResolver) {
        String[] fields = fieldSeparator.split(line);
        if (fields.length < 3) {
            totalLines--;
            return null;
        }

        String reading = fields[0];
        String text = fields[1];
        String hinshiText = fields[2];

        int hinshiNumber = hinshiResolver.resolveHinshi(getContext(), hinshiText);

        // An unresolved name longer than one character is retried once without its last character.
        // For example, "X$" resolves as "X", unless dollarIsSkip is set, in which case the line is
        // skipped.
        if (hinshiNumber == -1 && hinshiText.length() > 1) {
            if (dollarIsSkip && hinshiText.endsWith("$")) {
                skipCount++;
                return null;
            }
            hinshiNumber = hinshiResolver.resolveHinshi(getContext(),
                    hinshiText.substring(0, hinshiText.length() - 1));
        }

        // Still unresolved: counted as a failure, with a message giving the reading, the text and
        // the raw name.
        if (hinshiNumber == -1) {
            failCount++;
            pendingErrors.add(resources.getString(R.string.err_user_dic_bad_hinshi)
                    + ":\n" + reading + "\n" + text + "\n" + hinshiText);
            return null;
        }

        return new Word(reading, text, hinshiNumber);
    }

    /**
     * Returns false only for results that stop the import: status -1 (no space) or an IOException.
     * Every other outcome updates a counter and returns true.
     */
    private boolean registerOne(Word entry) {
        try {
            int status;
            // Text with an unpaired surrogate gets -5 (invalid text) without calling the store.
            if (DictionaryFiles.hasLoneSurrogate(entry.getText())) {
                status = -5;
            } else {
                status = store.lookupWord(entry);
            }

            if (status < 0) {
                // Status -6 counts as skipped rather than failed and adds no message.
                if (status == -6) {
                    skipCount++;
                } else {
                    failCount++;
                    int errorResId;
                    switch (status) {
                        case -5:
                            errorResId = R.string.word_reg_error_invalid_text;
                            break;
                        case -4:
                            errorResId = R.string.word_reg_error_too_long_text;
                            break;
                        case -3:
                            errorResId = R.string.word_reg_error_invalid_reading;
                            break;
                        case -2:
                            errorResId = R.string.word_reg_error_too_long_reading;
                            break;
                        case -1:
                            pendingErrors.add(resources.getString(R.string.word_reg_error_no_space));
                            return false;
                        default:
                            errorResId = R.string.word_reg_error_generic;
                            break;
                    }
                    // Part-of-speech codes start at 1, so code 1 maps to the array's first name.
                    String[] hinshiNames =
                            resources.getStringArray(R.array.part_of_speech_pc_atok);
                    pendingErrors.add(resources.getString(errorResId) + ":\n"
                            + entry.getReading() + "\n"
                            + entry.getText() + "\n"
                            + hinshiNames[entry.getPartOfSpeech() - 1]);
                }
            } else {
                successCount++;
            }

            return true;
        } catch (Exception e) {
            // Only I/O failures are handled; anything else propagates.
            if (!(e instanceof IOException)) {
                throw e;
            }
            pendingErrors.add(resources.getString(R.string.err_user_dic_bad_state));
            return false;
        }
    }

    private boolean handleError(Exception e, int messageResId) {
        LogHelper.logDebugTagged(this, e.getLocalizedMessage());
        pendingErrors.add(getString(messageResId));
        return false;
    }

    /**
     * A false result from deleteWord, or a logged IOException, counts the record as skipped and
     * returns false.
     */
    private boolean deleteOne(Word entry) {
        try {
            if (store.deleteWord(entry)) {
                successCount++;
                return true;
            }
        } catch (Exception e) {
            // Only I/O failures are handled; anything else propagates.
            if (!(e instanceof IOException)) {
                throw e;
            }
            LogHelper.logWarningWithCause(this, "deleteOne", e);
        }
        skipCount++;
        return false;
    }

    /**
     * Runs on the UI thread. It moves queued messages into the kept list and drops the oldest
     * beyond MAX_ERROR_LINES. Each line is inserted at the front, so messages A, B, C show as C,
     * B, A separated by blank lines.
     */
    private void flushErrors() {
        if (pendingErrors.isEmpty()) {
            return;
        }

        StringBuilder text = new StringBuilder();
        synchronized (recentErrors) {
            Object error;
            while ((error = pendingErrors.poll()) != null) {
                recentErrors.add((String) error);
            }

            while (recentErrors.size() > MAX_ERROR_LINES) {
                recentErrors.remove(0);
            }

            for (String line : (List<String>) recentErrors) {
                if (!TextUtils.isEmpty(text)) {
                    text.insert(0, "\n\n");
                }
                text.insert(0, line);
            }
        }

        errorReportText.setText(text);
    }

    /**
     * Fills the bar and relabels the button as close. The button's listener then finishes the
     * activity, because cancel fails on a finished task.
     */
    protected void onFinished(Boolean success) {
        updateProgress();
        flushErrors();

        progressBar.setProgress(100);
        messageText.setText(isImport ? R.string.msg_end_import : R.string.msg_end_delete);
        actionButton.setText(R.string.close);
    }

    /**
     * Progress is processed records over the remaining total; for example, 50 of 200 gives 25.
     * With no known total, the bar jumps to 100 once anything has been processed.
     */
    protected void updateProgress(Word... params) {
        Word entry = params.length > 0 ? params[0] : null;

        flushErrors();

        int processed = successCount + skipCount + failCount;
        if (totalLines <= 0) {
            progressBar.setProgress(processed > 0 ? 100 : 0);
        } else {
            progressBar.setProgress(processed * 100 / totalLines);
        }

        successText.setText(String.valueOf(successCount));
        skipText.setText(String.valueOf(skipCount));
        failText.setText(String.valueOf(failCount));

        if (entry != null) {
            wordText.setText(entry.getText());
            readingText.setText(entry.getReading());
            partOfSpeechText.setText(partOfSpeechNames[entry.getPartOfSpeech() - 1]);
        }
    }

    @Override
    protected void onCancelled() {
        // Shows the final counts on abort, but leaves the progress bar where it stopped.
        updateProgress();
        flushErrors();
        messageText.setText(R.string.msg_aborted);
        actionButton.setText(R.string.close);
    }

    @Override
    protected void onPostExecute(Object result) {
        onFinished((Boolean) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Word[]) values);
    }

    /**
     * Resolves part-of-speech names to hinshi codes, choosing the mapping
     * by the header line of the dictionary file.
     */
    static class HinshiResolver {

        private boolean legacyHeader;

        /**
         * A header starting with one of these prefixes selects word-class codes; any other header
         * uses the part-of-speech index mapping.
         */
        HinshiResolver(String headerLine) {
            legacyHeader = headerLine.startsWith("DICUTWINMOBILE")
                    || headerLine.startsWith("DICUTPPC")
                    || headerLine.startsWith("DICUTP2")
                    || headerLine.startsWith("DICUTP");
        }

        int resolveHinshi(Context context, String hinshiText) {
            if (legacyHeader) {
                return PartOfSpeechMap.getWordClassCode(context, hinshiText);
            }
            return PartOfSpeechMap.getPartOfSpeechIndex(context, hinshiText);
        }
    }
}
