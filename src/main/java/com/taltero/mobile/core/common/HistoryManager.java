/*
 * Keeps one process-wide set of six recently-used lists, one per keyboard type, that the keyboard
 * reads and appends to. The lists load lazily on the first getHistory call from history.dat,
 * falling back to history.txt. saveHistory writes them back to history.dat in the same fixed
 * order, each as a count line followed by its lines. Some types seed an empty list with defaults
 * from KeyLabelUtils. Each list holds its items oldest first, with a size cap and a changed flag
 * that saveHistory checks before writing. clearHistory deletes both files and drops the singleton.
 */
package com.taltero.mobile.core.common;

import android.content.Context;

import com.taltero.mobile.core.keyboard.KeyLabelUtils;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import app.prefs.PrefReader;
import emoji.cache.GlyphSupportChecker;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * キーボード記号/候補の履歴管理クラス。
 */
public final class HistoryManager {

    /**
     * Instances come only from getInstance.
     */
    private HistoryManager() {
    }

    /**
     * A null symbolHistory marks "not loaded yet" for both getHistory and saveHistory.
     */
    private HistoryList symbolHistory;
    private HistoryList emoticonHistory;
    private HistoryList pictographHistory;
    private PairHistoryList sentenceHistory;
    private HistoryList codeListHistory;
    private HistoryList unicodeHistory;

    /**
     * Created on demand by getInstance and reset to null by clearHistory.
     */
    private static HistoryManager instance;

    /**
     * 全ての履歴をクリア
     *
     * @param context コンテキスト
     */
    public static void clearHistory(Context context) {
        // Both files and the instance are dropped together so the next getHistory() reloads empty.
        // A reference still held to the old instance keeps its lists and can write them back
        // through saveHistory().
        context.deleteFile("history.dat");
        context.deleteFile("history.txt");
        instance = null;
    }

    /**
     * 絵文字の履歴をリセットして保存する。
     *
     * @param context コンテキスト
     */
    static void resetHistory(Context context) {
        // getHistory loads the files first if needed, so the save below still writes the other
        // five lists intact. clear sets the changed flag, so saveHistory is not skipped. The next
        // getHistory for D finds the list empty and reseeds it with carrier defaults when a
        // service instance exists.
        final HistoryManager historyManager = HistoryManager.getInstance();
        final HistoryList deco = historyManager.getHistory(KeyboardType.D, context);
        deco.clear();
        historyManager.saveHistory(context);
    }

    /**
     * インスタンスのゲッター
     *
     * @return インスタンス
     */
    public static HistoryManager getInstance() {
        if (null == instance) {
            instance = new HistoryManager();
        }
        return instance;
    }

    /**
     * 履歴ファイルを読み込む。
     *
     * @param context コンテキスト
     */
    private void loadHistory(Context context) {
        // New lists are created before any reading. A failed read therefore leaves empty lists
        // instead of nulls. Because symbolHistory is now non-null, loading is not retried later.
        symbolHistory = new HistoryList();
        emoticonHistory = new HistoryList();
        pictographHistory = new HistoryList();
        sentenceHistory = new PairHistoryList();
        codeListHistory = new HistoryList();
        unicodeHistory = new HistoryList();

        PrefReader prefReader = new PrefReader(context);
        // All six caps share one preference. Math.max keeps each cap at least 1, so a stored 0
        // still gives a cap of 1. The caps are set before reading because loadText drops lines
        // beyond maxSize.
        symbolHistory.maxSize = Math.max(1, prefReader.getIntSafe(R.string.pref_history_symbol_max, 30));
        emoticonHistory.maxSize = Math.max(1, prefReader.getIntSafe(R.string.pref_history_symbol_max, 30));
        pictographHistory.maxSize = Math.max(1, prefReader.getIntSafe(R.string.pref_history_symbol_max, 30));
        sentenceHistory.maxSize = Math.max(1, prefReader.getIntSafe(R.string.pref_history_symbol_max, 30));
        codeListHistory.maxSize = Math.max(1, prefReader.getIntSafe(R.string.pref_history_symbol_max, 30));
        unicodeHistory.maxSize = Math.max(1, prefReader.getIntSafe(R.string.pref_history_symbol_max, 30));

        FileInputStream inputStream = null;
        LineNumberReader reader = null;
        FileInputStream fallbackStream = null;
        LineNumberReader fallbackReader = null;
        try {
            // This read order must match the write order in saveHistory: symbol, emoticon,
            // pictograph, sentence, code list, unicode.
            inputStream = context.openFileInput("history.dat");
            reader = new LineNumberReader(new InputStreamReader(inputStream));
            readList(reader, symbolHistory);
            readList(reader, emoticonHistory);
            readList(reader, pictographHistory);
            readPairList(reader, sentenceHistory);
            readList(reader, codeListHistory);
            readList(reader, unicodeHistory);
        } catch (Exception ex) {
            // Any failure here switches to history.txt, including a missing file or a count line
            // that parseInt cannot read. loadText clears a list before filling it, so the fallback
            // replaces what this file gave to the lists it reaches. Lists it does not reach keep
            // this file's data.
            LogHelper.logWarningWithCause(this, "read", ex);
            try {
                fallbackStream = context.openFileInput("history.txt");
                fallbackReader = new LineNumberReader(new InputStreamReader(fallbackStream));
                readList(fallbackReader, symbolHistory);
                readList(fallbackReader, emoticonHistory);
                readList(fallbackReader, pictographHistory);
                readPairList(fallbackReader, sentenceHistory);
                readList(fallbackReader, codeListHistory);
                readList(fallbackReader, unicodeHistory);
            } catch (Exception ex2) {
                LogHelper.logWarningWithCause(this, "read", ex2);
            }
        } finally {
            // Closing the reader also closes the stream it wraps. The stream is closed on its own
            // only when the reader was never built.
            if (reader != null || inputStream != null) {
                try {
                    if (reader != null) {
                        reader.close();
                    } else {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
            }
            if (fallbackReader != null || fallbackStream != null) {
                try {
                    if (fallbackReader != null) {
                        fallbackReader.close();
                    } else {
                        fallbackStream.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * リーダーから履歴データを読み込み、HistoryList#loadTextに渡す。
     *
     * @param reader  リーダー
     * @param history 取込先
     * @throws IOException I/Oエラー
     */
    private void readList(LineNumberReader reader, HistoryList history) throws IOException {
        // A block is a count line followed by that many item lines. For example, "2\na\nb" hands
        // loadText the text "a\nb\n".
        final int len = Integer.parseInt(reader.readLine());
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            builder.append(reader.readLine());
            builder.append('\n');
        }
        history.loadText(builder.toString());
    }

    /**
     * リーダーからペアの履歴データを読み込み、PairHistoryList#loadTextに渡す。
     *
     * <p>各項目は値の行数、読み、値の各行の順に並ぶ。
     *
     * @param reader  リーダー
     * @param pairHistory 取込先
     * @throws IOException I/Oエラー
     */
    private void readPairList(LineNumberReader reader, PairHistoryList pairHistory)
            throws IOException {
        final int len = Integer.parseInt(reader.readLine());
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Each entry starts with the number of value lines. The count is copied back out so
            // that PairHistoryList.loadText can parse the same layout.
            final int countOfValLines = Integer.parseInt(reader.readLine());
            builder.append(countOfValLines);
            builder.append('\n');
            // The reading line plus the value lines. For example, a count of 2 reads 3 lines.
            for (int j = 0; j < countOfValLines + 1; j++) {
                builder.append(reader.readLine());
                builder.append('\n');
            }
        }
        pairHistory.loadText(builder.toString());
    }

    /**
     * リストのテキスト化結果をWriterに書き込む。
     *
     * @param writer  ライター
     * @param name    履歴集団の種類名
     * @param history 書き込み元のリスト
     * @throws IOException I/Oエラー
     */
    private static void writeList(Writer writer, String name, HistoryList history)
            throws IOException {

        // The size line lets readList and readPairList know how many blocks follow. For a pair
        // list, size counts entries rather than lines, which matches how readPairList loops.
        writer.write(history.size() + "");
        writer.write('\n');
        writer.write(history.toText());
        // The flag is cleared once the text is handed to the writer. A failed close in saveHistory
        // raises a flag again.
        history.changed = false;
    }

    /**
     * 指定されたタイプの履歴を取得。
     *
     * @param t       キーボードのタイプ
     * @param context　コンテキスト
     * @return 指定タイプの履歴
     */
    public HistoryList getHistory(KeyboardType t,
                                  Context context) {
        // Loads both lists and caps on first use only.
        if (null == symbolHistory) {
            loadHistory(context);
        }
        switch (t) {
            case SYMBOL_GENERAL: {
                final HistoryList defaultSymbols = symbolHistory;
                if (defaultSymbols.size() == 0) {
                    // Defaults are added last to first. Since get(0) reads the end of the list,
                    // get(0) then returns DEFAULT_SYMBOLS[0]. With [a,b,c] the items become
                    // [c,b,a]. With a cap of 2 they become [b,a], keeping the leading defaults.
                    // add also sets changed, so the seeded defaults are written on the next save.
                    for (int i = KeyLabelUtils.DEFAULT_SYMBOLS.length - 1; i >= 0; i--) {
                        defaultSymbols.add(KeyLabelUtils.DEFAULT_SYMBOLS[i]);
                    }
                }
                return defaultSymbols;
            }
            case SYMBOL_EMOTICON: {
                final HistoryList defaultEmoticons = emoticonHistory;
                if (defaultEmoticons.size() == 0) {
                    for (int i = KeyLabelUtils.DEFAULT_EMOTICONS.length - 1; i >= 0; i--) {
                        defaultEmoticons.add(KeyLabelUtils.DEFAULT_EMOTICONS[i]);
                    }
                }
                return defaultEmoticons;
            }
            case D: {
                final HistoryList defaultPictgraphs = pictographHistory;
                final BaseAtokInputMethodService service =
                        BaseAtokInputMethodService.getInstance();
                // Without a service the list is returned still empty, and seeding is tried again
                // on a later call.
                if (defaultPictgraphs.size() == 0 && service != null) {
                    final String[] data;
                    switch (service.getInputSettings().getCarrier()) {
                        // Any other carrier value falls through to the DCM defaults.
                        default:
                        case DCM:
                            data = KeyLabelUtils.DEFAULT_DCM_PICTOGRAPHS;
                            break;
                        case KDDI:
                            data = KeyLabelUtils.DEFAULT_KDDI_PICTOGRAPHS;
                            break;
                        case SBM:
                            data = KeyLabelUtils.DEFAULT_SBM_PICTOGRAPHS;
                            break;
                    }
                    for (int i = data.length - 1; i >= 0; i--) {
                        defaultPictgraphs.add(data[i]);
                    }
                }
                return defaultPictgraphs;
            }
            case SENTENCE_INPUT: {
                return sentenceHistory;
            }
            case CODE_LIST: {
                return codeListHistory;
            }
            case K: {
                final HistoryList defaultUnicodes = unicodeHistory;
                if (defaultUnicodes.size() == 0) {
                    // With no service the empty list is returned unseeded, so a later call tries
                    // again.
                    if (EmojiSupport.isAvailable()) {
                        final BaseAtokInputMethodService service =
                                BaseAtokInputMethodService.getInstance();
                        if (service == null) {
                            return defaultUnicodes;
                        }
                        GlyphSupportChecker checker = new GlyphSupportChecker(
                                service.getGlyphCheckerSource());
                        for (int i = KeyLabelUtils.UNICODE_CANDIDATES.length - 1; i >= 0; i--) {
                            String resolved = EmojiSupport.resolveEmoji(
                                    checker, KeyLabelUtils.UNICODE_CANDIDATES[i]);
                            // Candidates that do not resolve are skipped, so the seeded list may
                            // be shorter than UNICODE_CANDIDATES.
                            if (resolved != null) {
                                defaultUnicodes.add(resolved);
                            }
                        }
                    } else {
                        for (int i = KeyLabelUtils.DEFAULT_UNICODE_SYMBOLS.length - 1; i >= 0; i--) {
                            defaultUnicodes.add(KeyLabelUtils.DEFAULT_UNICODE_SYMBOLS[i]);
                        }
                    }
                }
                return defaultUnicodes;
            }
            default: {
                // A new list on every call that is never stored, so anything added to it is
                // neither kept nor saved.
                return new HistoryList();
            }
        }
    }

    /**
     * 履歴データをファイルに保存する。
     *
     * <p>未読込または変更がない場合は何もせずreturnする。
     *
     * @param context コンテキスト
     */
    public void saveHistory(Context context) {

        // Nothing has been loaded, so there is nothing to write.
        if (null == symbolHistory) {
            return;
        }
        // If any single list changed, all six are rewritten, because the file holds them in one
        // sequence.
        if (!(symbolHistory.changed || emoticonHistory.changed || pictographHistory.changed ||
                sentenceHistory.changed || codeListHistory.changed || unicodeHistory.changed)) {
            return;
        }

        Writer writer = null;
        try {
            // MODE_PRIVATE replaces history.dat. history.txt is only ever read, never written
            // here.
            writer = new BufferedWriter(new OutputStreamWriter(
                    context.openFileOutput("history.dat", Context.MODE_PRIVATE)));
            writeList(writer, "symbol", symbolHistory);
            writeList(writer, "emoticon", emoticonHistory);
            writeList(writer, "pictgraph", pictographHistory);
            writeList(writer, "sentence", sentenceHistory);
            writeList(writer, "codelist", codeListHistory);
            writeList(writer, "unicode", unicodeHistory);
        } catch (IOException ex) {
            LogHelper.logWarningWithCause(this, "save", ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LogHelper.logWarningWithCause(this, "save", ex);
                    // close flushes the buffer, so a failure here may mean the data never reached
                    // the file. Raising one flag makes the next saveHistory pass the early return
                    // and write everything again.
                    symbolHistory.changed = true;
                }
            }
        }
    }

    /**
     * 履歴リスト
     */
    public static class HistoryList implements HistoryAccess {
        /**
         * Stays 30 until loadHistory applies the preference.
         */
        protected int maxSize = 30;
        /**
         * Oldest item at index 0 and newest at the end.
         */
        protected final ArrayList items = new ArrayList();

        /**
         * Set by add, clear and addPair. Cleared by loadText and writeList.
         */
        protected boolean changed;

        /**
         * リストのテキスト化データをロード。
         *
         * @param data 読み込みデータ
         */
        protected void loadText(String data) {
            // Freshly loaded data counts as unchanged, so saveHistory skips it.
            changed = false;
            items.clear();
            // split drops trailing empty strings, and blank lines are skipped. Only the first
            // maxSize lines are kept, which are the oldest because toText writes them in list
            // order.
            final String[] lines = data.split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (items.size() < maxSize && lines[i].length() > 0) {
                    items.add(lines[i]);
                }
            }
        }

        /**
         * 項目追加。
         *
         * @param l 追加する文字列
         */
        public void add(CharSequence l) {
            // The list is marked changed even when the item was already the newest.
            changed = true;
            final int j = items.size();
            for (int i = 0; i < j; i++) {
                // A duplicate is moved to the end instead of stored twice. The size does not
                // change, so nothing is evicted.
                if (items.get(i).equals(l)) {
                    items.remove(i);
                    items.add(l);
                    return;
                }
            }
            // Drops the oldest item. For example, with a cap of 3, [a,b,c] plus d becomes [b,c,d].
            if (j >= maxSize) {
                items.remove(0);
            }
            items.add(l);
        }

        /**
         * テキスト化。
         *
         * @return テキスト化したデータ
         */
        protected String toText() {
            final StringBuilder builder = new StringBuilder();
            for (CharSequence i : (ArrayList<CharSequence>) items) {
                builder.append(i);
                builder.append("\n");
            }
            final String s = builder.toString();

            return s;
        }

        @Override
        public CharSequence get(int index) {
            // Index 0 is the newest item. With 3 items, get(0) reads items[2].
            return (CharSequence) items.get(items.size() - index - 1);
        }

        @Override
        public int size() {
            return items.size();
        }

        public void clear() {
            changed = true;
            items.clear();
        }
    }

    /**
     * ペア履歴リスト
     *
     */
    public static final class PairHistoryList extends HistoryList {
        /**
         * Parallel to items: the same index in both lists is one entry, a reading and its value.
         */
        private final ArrayList itemValues = new ArrayList();

        @Override
        public void clear() {
            super.clear();
            itemValues.clear();
        }

        @Override
        protected void loadText(String data) {
            changed = false;
            items.clear();
            itemValues.clear();

            // The limit -1 keeps trailing empty strings, so every line a count refers to is
            // present.
            String[] lines = data.split("\n", -1);
            int i = 0;
            // Each entry needs at least a count line, a reading line and one value line.
            while (i + 2 < lines.length) {
                final int lineNumOfVal;
                try {
                    lineNumOfVal = Integer.parseInt(lines[i]);
                } catch (NumberFormatException e) {
                    break;
                }
                i++;
                // Stops when i plus the count exceeds the line total.
                if (i + lineNumOfVal > lines.length) {
                    break;
                }
                String reading = lines[i];
                final StringBuilder builder = new StringBuilder();
                final int j = i + 1;
                // The loop copies the first count-1 value lines, each with a newline. The line
                // after it appends the last one with no newline. For example, "2\nr\nv1\nv2\n"
                // gives reading "r" and value "v1\nv2".
                for (i = j; i < j + lineNumOfVal - 1; i++) {
                    builder.append(lines[i]);
                    builder.append("\n");
                }
                builder.append(lines[i]);
                // An entry with an empty reading or empty value, or one past the cap, is skipped.
                // Its lines are still consumed, so the next count line stays aligned.
                if (items.size() < maxSize
                        && reading.length() > 0
                        && itemValues.size() < maxSize
                        && builder.length() > 0) {
                    items.add(reading);
                    itemValues.add(builder.toString());
                }
                // Steps past the last value line to the next count line.
                i++;
            }
        }

        @Override
        protected String toText() {
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                final CharSequence reading = (CharSequence) items.get(i);
                final CharSequence outValue = (CharSequence) itemValues.get(i);
                // split with -1 counts every line, including an empty last one. For example,
                // "a\nb" gives 2, matching what loadText expects.
                int countOfLine = outValue.toString().split("\n", -1).length;
                builder.append(countOfLine);
                builder.append("\n");
                builder.append(reading);
                builder.append("\n");
                builder.append(outValue);
                builder.append("\n");
            }
            final String s = builder.toString();

            return s;
        }

        /**
         * Uses the same mirrored index as get, so getValue(0) is the newest entry's value.
         */
        public CharSequence getValue(int index) {
            return (CharSequence) itemValues.get(items.size() - index - 1);
        }

        public void addPair(CharSequence reading, CharSequence outValue) {
            changed = true;
            final int j = items.size();
            for (int i = 0; i < j; i++) {
                // An entry counts as a duplicate only when both reading and value match. The same
                // reading with a different value is a separate entry.
                if (items.get(i).equals(reading) && itemValues.get(i).equals(outValue)) {
                    items.remove(i);
                    items.add(reading);
                    itemValues.remove(i);
                    itemValues.add(outValue);
                    return;
                }
            }
            // Evicts the oldest entry from both lists together so their indices stay aligned.
            if (j >= maxSize) {
                items.remove(0);
                itemValues.remove(0);
            }
            items.add(reading);
            itemValues.add(outValue);
        }
    }

    /**
     * Read-only view of a list. HistoryList returns index 0 as the newest item.
     */
    public interface HistoryAccess {
        CharSequence get(int index);
        int size();
    }
}
