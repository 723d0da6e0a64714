/*
 * Loads words from a sync source file into the shared dictionary and reports a numeric result
 * code. The caller sets a state and SyncParams before calling execute. State 3 runs
 * reflectDictionary, which prepares the dictionary, streams the file's words through
 * DictionaryReflectCallback, and then commits. The callback counts the resolved words and sets
 * flags for load errors and for words given id -1, and these decide which code is returned.
 */
package atok.sync;

import app.net.NetworkCommand;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.SharedDictionary;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.sync.DictionaryTextLoader;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncParams;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;

import java.io.File;

/**
 * 同期ファイルの単語を辞書に反映するTask
 */
public class SyncDictionaryTask extends NetworkCommand {

    /**
     * Selects the branch in execute; the starting value 0 matches neither case, so execute answers
     * 502 until a state is set.
     */
    private int state = 0;
    /**
     * Must be set before execute runs in state 3, because reflectDictionary reads its sourceFile
     * directly.
     */
    private SyncParams syncParams;
    /**
     * Percent reported by getPercent; execute sets it to 100 only in state 5, and
     * reflectDictionary resets it to 0.
     */
    private int progress = 0;

    /**
     * 同期ファイルの単語を辞書に登録する
     *
     * @return 失敗した場合はエラーコード
     */
    private int reflectDictionary() {

        LogHelper.logDebugMessage("mobile dictionary reflect start");
        progress = 0;
        final File syncSource = syncParams.sourceFile;
        // A null or absent source file returns 314, the same code as a cancelled load.
        if (syncSource == null || !syncSource.exists()) {
            return 314;
        }

        final SharedDictionary dictionary = AtokEngine.getDictionary(BaseAtok.getInstance());
        // The dictionary is prepared before any word is fed to it and is committed only after the
        // whole file has loaded.
        dictionary.prepare();

        final DictionaryReflectCallback callback = new DictionaryReflectCallback(dictionary);

        // 同期ファイルから単語を読み込む
        DictionaryTextLoader.loadFile(syncSource, callback);

        // Checked before commit, so if the loader reports an error the commit is skipped.
        if (callback.cancelled) {
            return 314;
        }

        if (!dictionary.commit(dictionary.current())) {
            return 503;
        }

        // Reached only after a successful commit, so the stored count never comes from a failed or
        // cancelled load.
        SyncPreferences.setWordCount(callback.wordCount);

        // 成功時にも登録できなかった単語があれば 650 を返す
        int promotionErrorCode = 0;
        if (callback.hasUnregistered) {
            promotionErrorCode = 650;
        }

        return promotionErrorCode;
    }

    /**
     * 現在の状態に応じた処理を実行する
     *
     * @return 結果コード
     */
    @Override
    public int execute() {
        switch (state) {
            case 3:
                return reflectDictionary();
            case 5:
                progress = 100;
                return 0;
            default:
                return 502;
        }
    }

    /**
     * 状態を設定する
     *
     * @param s 辞書同期の状態定数
     */
    public void setState(int s) {
        state = s;
    }

    /**
     * 進捗を返す
     *
     * @return 進捗
     */
    @Override
    public int getPercent() {
        return progress;
    }

    /**
     * 同期パラメータを設定する
     *
     * @param syncParams 同期元ファイルを持つパラメータ
     */
    public void setSyncParams(SyncParams syncParams) {
        this.syncParams = syncParams;
    }

    /**
     * Receives the SharedDictionary as its WordIdResolver, counts the resolved words and records
     * load errors and words that resolved to -1.
     */
    private static final class DictionaryReflectCallback implements DictionaryTextLoader.DictionaryEntryListener {
        // 単語を登録する先
        private final AtokEngine.WordIdResolver engine;

        // 登録できた単語の数
        int wordCount = 0;

        // 読み込みでエラーが発生した場合 true
        boolean cancelled = false;

        // IDが -1 となった単語があった場合 true
        boolean hasUnregistered = false;

        DictionaryReflectCallback(AtokEngine.WordIdResolver engine) {
            this.engine = engine;
        }

        @Override
        public void onError(int position) {
            // Any error sets the flag; the position argument is not used.
            cancelled = true;
        }

        @Override
        public boolean onWord(Word work) {
            // Ids of 0 and above are counted and return true; -1 sets hasUnregistered and returns
            // false; any other negative id returns true and is neither counted nor flagged. For
            // example, ids 5, -1 and -2 give wordCount 1 and hasUnregistered true.
            final int wID = engine.resolveId(work);
            if (wID >= 0) {
                wordCount++;
                return true;
            } else if (wID == -1) {
                hasUnregistered = true;
                return false;
            }
            return true;
        }
    }
}
