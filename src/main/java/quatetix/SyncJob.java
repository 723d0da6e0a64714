package quatetix;

import java.util.List;

/**
 * 同期処理のバッチ情報
 *
 *
 */
public final class SyncJob {

    private final int kind;	//種別
    private final long startTime; //同期開始時刻
    private final boolean flag;
    private final List items; //項目リスト

    /**
     * コンストラクタ
     *
     * @param kind 同期処理の種別
     */
    public SyncJob(final int kind) {
        // Items are null here, so isQueued is false for this form.
        this(kind, 0L, false, null);
    }

    /**
     * コンストラクタ
     *
     * @param kind 同期処理の種別
     * @param startTime 同期の開始時刻
     * @param flag フラグ
     * @param items アイテムリスト
     */
    public SyncJob(final int kind, final long startTime, final boolean flag, final List items) {
        this.kind = kind;
        this.startTime = startTime;
        this.flag = flag;
        // The list is stored as given, not copied; changes the caller makes are visible through
        // getItems.
        this.items = items;
    }

    /**
     * 項目リストを返す
     *
     * @return アイテムリスト
     */
    public List getItems() {
        return items;
    }

    /**
     * 同期開始時刻を返す
     *
     * @return 同期開始時刻
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 種別を返す.
     *
     * @return 種別
     */
    public int getKind() {
        return kind;
    }

    /**
     * 緊急か
     *
     * @return 種別が10または11の場合はtrueを,それ以外はfalseを返す。
     */
    public boolean isUrgent() {
        return (kind == 10) || (kind == 11);
    }

    /**
     * 種別が0で項目リストがあるか
     *
     * @return 種別が0かつ項目リストがnullでない場合はtrueを,それ以外はfalseを返す。
     */
    public boolean isQueued() {
        // An empty non-null list still counts as queued; only null is excluded.
        return (kind == 0) && (items != null);
    }
}
