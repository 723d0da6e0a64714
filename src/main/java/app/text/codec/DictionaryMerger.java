/*
 * Merges a downloaded dictionary text file with words exported from the local user dictionary and
 * with the word file at the output path, writing a gzip-compressed merge file and a plain
 * reflecting file. runSync exports the local words to a scratch file, then mergeFiles runs
 * DictionaryTextParser over the downloaded file and feeds each parsed word to MergeHandler.
 * MergeHandler walks three streams in step, all sorted by converted reading: the downloaded
 * groups, the local groups from RegisterFileSource and the present groups from WordFileSource. For
 * each word it decides whether DictionaryWriter emits it. A reading that goes down in any stream
 * raises DictionaryDataException and stops the merge.
 */
package app.text.codec;

import android.content.Context;
import android.text.TextUtils;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.dictionary.PartOfSpeechMap;
import com.taltero.mobile.core.dictionary.UserDictionaryStore;
import com.taltero.mobile.core.sync.DictionaryTextParser;
import com.taltero.mobile.core.sync.DictionaryTextParser.DictionaryDataException;
import com.taltero.mobile.core.sync.DictionaryTextParser.DictionaryFormatException;
import com.taltero.mobile.core.sync.DictionaryTextParser.DictionaryLineListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * ダウンロードした辞書ファイルとローカルの単語データをマージし、
 * アップロードする辞書ファイルを作るためのクラス。<br/>
 * DictionaryMerger#MergerBuilderでこのクラスは作成します。
 * MergerBuilderには必要項目をsetterで設定してからbuildメソッドで生成してください。<br/>
 * <pre>
 * DictionaryMerger merger = new DictionaryMerger.MergerBuilder()
 *	.setDownloadedFile(new File(dir,"dicFile"))
 *	.setOutputFilePath(dir + "/output")
 *	.setMergingFilePath(dir + "/merge")
 *	.setReflectingFilePath(dir + "reflect").build();
 * </pre>
 */
public class DictionaryMerger {
    /**
     * Log tag for this class; the nested static classes reach it through getTag().
     */
    private static final String tag = DictionaryMerger.class.getSimpleName();

    private File downloadedFile;
    private String outputFilePath;
    private String mergingFilePath;
    private String reflectingFilePath;

    /**
     * Fixed text written in front of the gzip bytes in the merge file only; getBytes() encodes it
     * with the platform default charset.
     */
    private static final byte[] header = "!!ATOK Sync for Mobile\r\n!!FORMAT: 2\r\n!!DATA: U1.DIC\r\n\r\n".getBytes();

    /**
     * Reached only from MergerBuilder.build, so downloadedFile exists and the merging and
     * reflecting paths are non-empty by the time the fields are copied.
     */
    private DictionaryMerger(MergerBuilder builder){
    	this.downloadedFile     = MergerBuilder.getDownloadedFile(builder);
    	this.mergingFilePath    = MergerBuilder.getMergingFilePath(builder);
    	this.outputFilePath     = MergerBuilder.getOutputFilePath(builder);
    	this.reflectingFilePath = MergerBuilder.getReflectingFilePath(builder);
    }

    public static class MergerBuilder {
    	private File downloadedFile;
    	private String outputFilePath;
    	private String mergingFilePath;
    	private String reflectingFilePath;

    	/**
    	 * Static accessors used by the outer constructor to read the builder's fields.
    	 */
    	static File getDownloadedFile(MergerBuilder builder){
    		return builder.downloadedFile;
    	}

    	static String getOutputFilePath(MergerBuilder builder){
    		return builder.outputFilePath;
    	}

    	static String getMergingFilePath(MergerBuilder builder){
    		return builder.mergingFilePath;
    	}

    	static String getReflectingFilePath(MergerBuilder builder){
    		return builder.reflectingFilePath;
    	}

    	public MergerBuilder(){
    	}

    	public MergerBuilder setDownloadedFile(File downloadedFile){
    		this.downloadedFile = downloadedFile;
    		return this;
    	}

    	public MergerBuilder setOutputFilePath(String outputFilePath){
    		this.outputFilePath = outputFilePath;
    		return this;
    	}

    	public MergerBuilder setMergingFilePath(String mergingFilePath){
    		this.mergingFilePath = mergingFilePath;
    		return this;
    	}

    	public MergerBuilder setReflectingFilePath(String reflectingFilePath){
    		this.reflectingFilePath = reflectingFilePath;
    		return this;
    	}

    	/**
    	 * TextUtils.isEmpty rejects both null and "" for the two paths. outputFilePath is not
    	 * checked here, so callers must still set it because runSync builds a File from it.
    	 */
    	public DictionaryMerger build(){
    		if(this.downloadedFile == null){
    			throw new IllegalStateException("downloadedFile is empty.");
    		}
    		if(!this.downloadedFile.exists()){
    			throw new IllegalStateException("downloadedFile does not existing.");
    		}
    		if(TextUtils.isEmpty(this.reflectingFilePath)){
    			throw new IllegalStateException("reflectingFilePath is empty.");
    		}
    		if(TextUtils.isEmpty(this.mergingFilePath)){
    			throw new IllegalStateException("mergingFilePath is empty.");
    		}
    		return new DictionaryMerger(this);
    	}
    }

    /**
     * Opens the present reader on output, wires it with the local source and the writer into a
     * MergeHandler, and streams dic through the parser. handler.finish() must run before
     * writer.finish(), because the handler still emits the trailing local groups.
     */
    private void mergeFiles(File dic, File output, WordSource source,DictionaryWriter writer) throws DictionaryFormatException, DictionaryDataException, IOException {
        // An empty file is created when missing so that WordFileSource always has a file to open,
        // even before any present data has been written.
        if(!output.exists()){
        	if(!output.createNewFile()){
        		throw new IOException("cannot create dummy file");
        	}
        }

        WordFileSource fileSource = null;

        // The flags record how far the merge got, so the finally block closes only what the normal
        // path has not already closed.
        boolean handled = false;
        boolean finished = false;
        try {
            fileSource = new WordFileSource(output);
            MergeHandler handler = new MergeHandler(writer,source,fileSource);
            DictionaryTextParser.parseFile(dic, handler);

            handler.finish();
            handled = true;
            writer.finish();
            finished = true;
        } finally {
            // On success, handler.finish() has already closed both sources. This closes them only
            // when parsing or the final merge threw.
            if (!handled) {
                if (fileSource != null) {
                    fileSource.close();
                }
                source.close();
            }
            // If writer.finish() did not complete, only the reflecting file stream needs closing;
            // the gzip data lives in an in-memory buffer.
            if (!finished) {
                try {
                    writer.plainStream.close();
                } catch (IOException e) {
                    LogHelper.logWarningTagged(tag, e.getMessage());
                }
            }
        }
    }

    /**
     * ローカル辞書のデータを一時ファイルに取得し、ダウンロードした辞書ファイルとマージして
     * マージファイル(gzip圧縮)と反映ファイルに書き出す。<br/>
     *
     * @return 成功したかどうかを返します。
     * @throws DictionaryFormatException 辞書データの形式が不正
     * @throws DictionaryDataException 辞書データの読みの順序が不正
     * @throws IOException 辞書ファイルの入出力に失敗
     */
    public boolean runSync() throws DictionaryFormatException, DictionaryDataException, IOException {
        File mergeFile = new File(mergingFilePath); // dic + localData
        File presentFile = new File(reflectingFilePath);

        // initialize present words
        File registerFile = new File(outputFilePath);

        boolean result = false;
        // Scratch file for the exported local words. It is deleted first, so the exists() check
        // after the import reflects only this run.
        Context context = BaseAtok.getInstance().getApplicationContext();
        File rollbackFile = new File(context.getFilesDir(),"presentRegisteringWordsFile");
        if(rollbackFile.exists()){
            rollbackFile.delete();
        }
        UserDictionaryStore store = null;
        try {
            // An IOException from opening or importing is logged and leaves result false, so
            // runSync returns false; the store is closed on every path.
            store = UserDictionaryStore.open(context);
            result = store.importFile(rollbackFile);
        } catch (IOException e) {
            LogHelper.logWarningTagged(tag,e.getMessage());
        } finally{
            if (store!= null) {
                store.close();
            }
        }

        // The merge runs only when the import reported success and actually produced the scratch
        // file; otherwise nothing is written and false is returned.
        if (result && rollbackFile.exists()) {
            /*
             * merge local data and downloaded file. and write to merge file
             */
            DictionaryWriter writer = new DictionaryWriter(mergeFile,presentFile);
            RegisterFileSource source = new RegisterFileSource(rollbackFile);
            // Exceptions from the merge propagate and leave the scratch file in place; the next
            // run deletes it before importing.
            mergeFiles(downloadedFile, registerFile, source, writer);

            if(rollbackFile.exists()){
                rollbackFile.delete();
            }
            return  true;
        } else {
            return false;
        }
    }

    /**
     * Collects output rows into two buffers: one is fed through a gzip stream into memory and
     * written to the merging file with the header in finish(), and one goes straight to the
     * reflecting file. Both buffers are written out in chunks once they pass 10000 chars.
     */
    static class DictionaryWriter {
        private StringBuilder compressedText;
        private StringBuilder plainText;
        private GZIPOutputStream gzipStream;
        private ByteArrayOutputStream compressedBuffer;
        private FileOutputStream plainStream;
        private IOException plainError;
        private File compressedFile;
        private File plainFile;

        /**
         * The reflecting file is opened, and so truncated, at construction, whereas the merging
         * file is created only inside finish().
         */
        DictionaryWriter(File merging,File reflecting) throws IOException {
            compressedText = new StringBuilder();
            this.plainText = new StringBuilder();
            this.compressedFile = merging;
            this.plainFile = reflecting;
            open();
        }

        private void open() throws IOException {
            compressedBuffer = new ByteArrayOutputStream();
            gzipStream = new GZIPOutputStream(compressedBuffer);
            // Only the plain side holds a file handle until finish(); the compressed side stays in
            // memory.
            plainStream = new FileOutputStream(plainFile);
        }

        /**
         * Order matters: leftover text goes into gzip, then gzipStream.close() writes the gzip
         * trailer, and only then is toByteArray() complete. Closing the ByteArrayOutputStream has
         * no effect, so closing it first is harmless. Write failures on leftover compressed text
         * are only logged; plain write failures are thrown after the reflecting file is closed.
         */
        void finish() throws IOException {
            // flush compressed data
            if(compressedText.length() > 0){
                try {
                    gzipStream.write(compressedText.toString().getBytes());
                } catch (IOException e) {
                    LogHelper.logWarningTagged(getTag(),e.getMessage());
                }
            }

            FileOutputStream out = null;
            try {
                compressedBuffer.close();
                gzipStream.close();
                out = new FileOutputStream(compressedFile);
                out.write(DictionaryMerger.getHeader());
                out.write(compressedBuffer.toByteArray());
                out.flush();
            }finally {
                if( out != null){
                    try{out.close();} catch (IOException e) {
                        LogHelper.logWarningTagged(getTag(),e.getMessage());
                    }
                }
            }

            // flush plain data
            if(plainText.length() > 0){
                // A failed plain write is kept in plainError, so the stream is still flushed and
                // closed before the error is rethrown below.
                try {
                    plainStream.write(plainText.toString().getBytes());
                } catch (IOException e) {
                    LogHelper.logWarningTagged(getTag(),e.getMessage());
                    plainError = e;
                }
            }

            try{
                plainStream.flush();
            }finally{
                if(plainStream != null){
                    try {
                        plainStream.close();
                    } catch (IOException e) {
                        LogHelper.logWarningTagged(getTag(),e.getMessage());
                    }
                }
            }
            // This also rethrows a plain write failure recorded earlier by writeRow, so any lost
            // chunk makes finish() fail after both files are closed.
            if(plainError != null){
                throw plainError;
            }
        }

        /**
         * Turns the part-of-speech value into its name and writes reading, surface and that name
         * as one row.
         */
        void writeWord(Word word){
            String hinName = PartOfSpeechMap.getPartOfSpeechName(BaseAtok.getInstance(), word.getPartOfSpeech());
            writeRow(word.getReading(), word.getSurface(), hinName);
        }

        /**
         * Each row goes into both buffers, and each buffer is written out independently once it
         * exceeds 10000 chars. The check runs after appending, so one chunk may be a row longer
         * than the limit.
         */
        private void writeRow(String reading,String katsuyou,String hinName){
            // write to compressed stream
            appendRow(compressedText,reading,katsuyou,hinName);
            // Example: at 9990 chars, appending a 20-char row gives 10010 > 10000, so all 10010
            // chars go to gzip and the buffer restarts empty. Exactly 10000 is kept.
            if(compressedText.length() > 10000){
                try {
                    gzipStream.write(compressedText.toString().getBytes());
                } catch (IOException e) {
                    LogHelper.logWarningTagged(getTag() , e.getMessage());
                }
                compressedText = new StringBuilder();
            }

            // write to plain stream
            appendRow(plainText,reading,katsuyou,hinName);
            // The buffer is replaced even when the write failed, so those rows are gone, and
            // finish() later throws plainError.
            if(plainText.length() > 10000){
                try {
                    plainStream.write(plainText.toString().getBytes());
                } catch (IOException e) {
                    LogHelper.logWarningTagged(getTag(),e.getMessage());
                    plainError = e;
                }
                plainText = new StringBuilder();
            }
        }

        /**
         * Row layout: reading TAB surface TAB part-of-speech name, ended by CRLF.
         */
        private void appendRow(StringBuilder builder, String reading, String katsuyou, String hinName) {
            builder.append(reading);
            builder.append("\t");
            builder.append(katsuyou);
            builder.append("\t");
            builder.append(hinName);
            builder.append("\r\n");
       }

       /**
        * Adds raw text to the compressed buffer only, so pass-through lines reach the merge file
        * but never the reflecting file; there is no size check here, and the text is written by
        * the next flushing writeRow or by finish().
        */
       private void appendText(String line) {
            compressedText.append(line);
        }

        static void appendLine(DictionaryWriter writer,String line){
            writer.appendText(line);
        }
    }

    /**
     * A cursor over groups of words that share one reading, in non-decreasing converted reading.
     * currentReading and currentWords describe the current group, next() moves to the following
     * one, and contains matches only within the current group.
     */
    interface WordSource {
        String currentReading();
        Word current();
        Collection currentWords();
        boolean isExhausted();
        void next() throws DictionaryFormatException, DictionaryDataException, IOException;
        boolean contains(String reading,Word word);
        void close();
    }

    /**
     * Parser listener that gathers downloaded words into groups of equal raw reading and merges
     * each finished group against the local source and the present reader. All three cursors only
     * move forward, so the merge relies on every input being sorted by converted reading.
     */
    private static class MergeHandler implements DictionaryLineListener {
        /**
         * Converted reading of the group being gathered; it is null at the start and after a line
         * is passed through, and that restarts the order check.
         */
        private String lastReading;
        private Word lastWord;
        private WordSource source;
        private DictionaryWriter writer;
        private WordFileSource reader;
        private String pendingReading;
        /**
         * Downloaded words of the current group, in file order; they are merged when the raw
         * reading changes, when a null word arrives, or in finish().
         */
        private List words = new ArrayList();

        MergeHandler(DictionaryWriter writer,WordSource source,WordFileSource reader){
            this.writer = writer;
            this.source = source;
            this.reader = reader;
        }

        @Override
        public void onError(int type) throws DictionaryFormatException, IOException {
            // Type 1 becomes an IOException and type 3 a DictionaryFormatException; any other type
            // is ignored and parsing goes on.
            if (type == 1) {
                throw new IOException("file not found or readable");
            }
            if (type == 3) {
                throw new DictionaryFormatException("tango format is illegal");
            }
        }

        /**
         * Returns true on every path. Unparsable lines and readings that cannot be converted are
         * copied unchanged into the merge file and are never compared.
         */
        @Override
        public boolean onWord(Word word,String line) throws DictionaryFormatException, DictionaryDataException, IOException {
            // Flushing first keeps the words gathered so far in order ahead of the copied line;
            // clearing lastReading means the next word starts a fresh order check.
            if (word == null) {
                // word is null
                LogHelper.logWarningTagged(DictionaryMerger.getTag(), "could not converted to Word: " + line);
                flushWords();
                lastReading = null;

                DictionaryWriter.appendLine(writer, line + "\r\n");

                return true;
            }

            // Groups split on the raw reading string, while order is checked on the converted
            // reading.
            if (lastWord != null && !lastWord.getReading().equals(word.getReading())) {
                // new word group
                flushWords();

                pendingReading = KanaCharConverter.convert(word.getReading());
                if (pendingReading == null) {
                    // reading cannot be converted
                    DictionaryWriter.appendLine(writer,line + "\r\n");
                    lastReading = null;

                    return true;
                }

                // lastReading is non-null here, because it is set whenever a word is added to
                // words. Example: a group that converts to "か" following one that converted to "さ"
                // throws.
                if(pendingReading.compareTo(lastReading) < 0){
                    throw new DictionaryDataException("tango order is illegal.");
                }
                lastReading = pendingReading;
            } else {
                // Covers the first word of a group after a start or a reset, and further words
                // with the same raw reading, where lastReading is already set and nothing is
                // recomputed.
                if (lastReading == null) {
                    lastReading = KanaCharConverter.convert(word.getReading());
                    if (lastReading == null) {
                        DictionaryWriter.appendLine(writer,line + "\r\n");

                        return true;
                    }
                }
            }

            lastWord = word;
            words.add(word);
            return true;
        }

        /**
         * Merges and empties the group; clearing lastWord makes the next word take the else branch
         * in onWord.
         */
        private void flushWords() throws DictionaryFormatException, DictionaryDataException, IOException {
            processWords(words);
            words.clear();
            lastWord = null;
        }

        /**
         * downloaded word group + source + present reader => merge data
         *
         * @param words words of one reading from the downloaded file
         */
        private void processWords(List words) throws DictionaryFormatException, DictionaryDataException, IOException {
            if(words.size() == 0){
                return;
            }

            // The group's key is the converted reading of its first word; all words in words share
            // that raw reading.
            String reading = KanaCharConverter.convert(((Word) words.get(0)).getReading());
            if(reading == null){
                // unconvertible reading ( ignore )
                return;
            }

            Word sourceWord = source.current();
            if(sourceWord == null){
                // source is exhausted
                writeMissing(reading,words);
                return;
            }

            String sourceReading = KanaCharConverter.convert(sourceWord.getReading());
            // A local reading that cannot be converted gives -1, so the downloaded group is
            // written as if no local group matched it.
            int dir = sourceReading == null ? -1:reading.compareTo(sourceReading);

            // Same reading in both: the downloaded words go through mergeWords, then each local
            // word not already in the downloaded group is added unless the present group at that
            // reading already holds it.
            if(dir == 0){
                // matched
                mergeWords(reading,words);

                if( source.currentWords().size() > 0){
                    String groupReading = source.currentReading();
                    if(groupReading != null){
                        String presentReading = reader.currentReading();
                        boolean matched = presentReading == null ? false: (groupReading.compareTo(presentReading) == 0);

                        for (Object o1 : source.currentWords()) {
                            Word word1 = (Word) o1;
                            // This relies on List.contains, so whether a local word is a duplicate
                            // depends on Word equality.
                            if (!words.contains(word1)) {
                                if (!matched) {
                                    writer.writeWord(word1);
                                } else if (!reader.contains(sourceReading, word1)) {
                                    writer.writeWord(word1);
                                }
                            }
                        }
                    }
                }
                // The local group has been fully used for this reading.
                source.next();
            }else  if(dir < 0){
                writeMissing(reading,words);
                return;
            }else{ // dir > 0
                // advance source
                while(sourceReading != null && reading.compareTo(sourceReading) > 0){
                    writeMissing(sourceReading,source.currentWords());

                    source.next();
                    sourceWord = source.current();
                    if(sourceWord == null){
                        break;
                    }
                    sourceReading = KanaCharConverter.convert(sourceWord.getReading());
                }

                // The reader is not advanced here, so mergeWords first moves it up to this
                // reading.
                mergeWords(reading,words);

                if( source.currentWords().size() > 0){
                    sourceReading = source.currentReading();
                    // Local words are folded in and the source advanced only when the catch-up
                    // loop landed exactly on this reading; if it stopped past it, that local group
                    // waits for a later downloaded group or for finish().
                    if(sourceReading != null && sourceReading.compareTo(reading) == 0 ){
                        String presentReading = reader.currentReading();
                        boolean matched = presentReading == null ? false: (sourceReading.compareTo(presentReading) == 0);

                        Word word;
                        for (Object o : source.currentWords()) {
                            word = (Word) o;
                            if (!words.contains(word)) {
                                if (!matched) {
                                    writer.writeWord(word);
                                } else if (!reader.contains(sourceReading, word)) {
                                    writer.writeWord(word);
                                }
                            }
                        }

                        source.next();
                    }
                }
            }
        }

        /**
         * Writes each word of col that the present group at reading lacks, after moving the
         * present reader forward until its reading is no longer below reading.
         */
        private void writeMissing(String reading,Collection col) throws DictionaryFormatException, DictionaryDataException, IOException {
            String rwReading = reader.currentReading();
            while(rwReading != null && reading.compareTo(rwReading) > 0){
                reader.next();
                rwReading = reader.currentReading();
            }

            if(!reader.isExhausted()){
                if(reading.compareTo(reader.currentReading()) > 0){
                    return;
                }
            }

            Word word;
            for(Object o : col){
                word = (Word)o;
                // Words the present file already holds at this reading are skipped.
                if(reader.contains(reading, word)){
                    continue;
                }
                writer.writeWord(word);
            }
        }

        /**
         * Merges the last gathered group, then empties the local source against the present
         * reader. It closes both cursors itself, which is why mergeFiles closes them only on
         * failure.
         */
        void finish() throws DictionaryFormatException, DictionaryDataException, IOException {
            if(words.size()>0){
                processWords(words);
            }

            while(!source.isExhausted()){
                String sourceRead = source.currentReading();
                if(sourceRead == null){
                    break;
                }

                String presentRead = reader.currentReading();
                // With no present group left, every remaining local word is written.
                if(reader.isExhausted() || TextUtils.isEmpty(presentRead)){
                    for(Object o : source.currentWords()) {
                        writer.writeWord((Word) o);
                    }
                    source.next();
                    continue;
                }

                // Local before present: nothing in the present file can match, so the whole group
                // is written. When equal, only words missing from the present group are written.
                // Local after present: the reader moves on.
                int dir = sourceRead.compareTo(presentRead);
                if(dir < 0){
                    for(Object o : source.currentWords()) {
                        writer.writeWord((Word) o);
                    }
                    source.next();
                }else if(dir == 0){
                    Word word;
                    for(Object o : source.currentWords()) {
                        word = (Word) o;
                        if(reader.contains(sourceRead, word)){
                            continue;
                        }
                        writer.writeWord(word);
                    }
                    source.next();
                }else{ // dir > 0
                    reader.next();
                }
            }// end while
            source.close();
            reader.close();
        }

        /**
         * Writes the downloaded words of one reading. Without a present group at that reading, all
         * are written. Otherwise a word is written if the present group lacks it or the local
         * source still holds it.
         */
        private void mergeWords(String reading,Collection col) throws DictionaryFormatException, DictionaryDataException, IOException {
            String presentReading = reader.currentReading();
            // Moves the present reader up to reading. The reader's reading field holds the same
            // value as currentReading().
            while(presentReading != null && reading.compareTo(presentReading) > 0){
                reader.next();
                presentReading = reader.reading;
            }
            boolean matched = presentReading == null ? false:(reading.compareTo(presentReading) == 0);

            Word word;
            for(Object o :col){
                word = (Word)o;
                if(!matched){
                    writer.writeWord(word);
                }else{
                    boolean info = reader.contains(reading,word);
                    boolean uInfo = source.contains(reading,word);

                    // Example: with present group {A, B} and local group {A}, downloaded A is kept
                    // (local), downloaded B is dropped (present but not local) and a downloaded C
                    // is kept (not present).
                    if(!info || uInfo){
                        writer.writeWord(word);
                    }
                }
            }
        }
    }

    /**
     * Returns the shared array itself; callers must not modify it.
     */
    static byte[] getHeader(){
    	return header;
    }

    static String getTag(){
        return tag;
    }
}
