package quatetix;

import cloud.garrobex.DictionaryEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 同期バッチ
 *
 *
 */
public final class SyncBatch {

    private final int kind;
    private final int subKind;
    private final long timestamp;
    private final List items;

    /**
     * kindを設定して返す
     *
     * @param kind 種別
     */
    public SyncBatch(final int kind) {
        // This is a fresh mutable list, so the sort in the constructor works; an empty batch never
        // needs sync.
        this(kind, new ArrayList());
    }

    /**
     * コンストラクタ
     *
     * @param kind 種別
     * @param items 項目リスト
     */
    public SyncBatch(final int kind, final List items) {
        this(kind, 0, 0L, items);
    }

    /**
     * コンストラクタ
     *
     * @param kind 種別
     * @param subKind 同期状態
     * @param timestamp タイムスタンプ
     * @param items 項目リスト
     */
    public SyncBatch(final int kind, final int subKind, final long timestamp,
            final List items) {
        this.kind = kind;
        this.subKind = subKind;
        this.timestamp = timestamp;

        // sort items
        final Comparator comparator = new ItemComparator();
        // This sorts the caller's list in place by ascending priority. The list must be mutable
        // and hold only DictionaryEntry items, or the sort throws; null items throws.
        Collections.sort(items, comparator);

        // The list is wrapped, not copied, so later changes the caller makes to it show through
        // getItems.
        this.items = Collections.unmodifiableList(items);
    }

    public List getItems() {
        return items;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getKind() {
        return kind;
    }

    public boolean isActive() {
        // 種別8から13までは処理中
        switch (kind) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                return true;
        }
        return false;
    }

    /**
     * Only kind 0 can need sync, and even then not for subKind 5 or 6 or an empty item list.
     */
    public boolean needsSync() {
        if (kind != 0) {
            return false;
        }
        // check subKind
        switch (subKind) {
            case 5:
                return false;
            case 6:
                return false;
            default:
                return !items.isEmpty();
        }
    }

    class ItemComparator implements Comparator<DictionaryEntry> {

        /**
         * Compares the given DictionaryEntries
         *
         * @param d1  The first DictionaryEntry
         * @param d2  The second DictionaryEntry
         * @return difference between d1's priority and d2's priority
         */
        public int compareItems(final DictionaryEntry d1, final DictionaryEntry d2) {
            // The result is negative when d1 has the lower priority, so lower values sort first,
            // e.g. 2 - 5 = -3.
            return d1.getPriority() - d2.getPriority();
        }

        @Override
        public int compare(final DictionaryEntry d1, final DictionaryEntry d2) {
            return compareItems(d1, d2);
        }
    }
}
