/*
 * Holds a search's hit count, returned count and DictionaryEntry list; a NOT_FOUND search yields
 * 0, 0 and an empty list.
 */
package app.cloud.dic;

import java.util.ArrayList;

/**
 * 検索結果
 */
public final class SearchResult {

    /** エントリー */
    public final ArrayList entries;

    /** ヒットサイズ */
    public final int hitSize;

    /** 結果サイズ */
    public final int resultSize;

    public SearchResult(int hitSize, int resultSize, ArrayList entries) {
        this.hitSize = hitSize;
        this.resultSize = resultSize;
        this.entries = entries;
    }
}
