package quatetix;

/**
 * 再試行を要求したシンク・レスポンスのデータ
 *
 *
 */
public class SyncRetry {

    private final int delay;
    private final long startTime;
    private final boolean forced;
    private final long code;

    /**
     * コンストラクタ
     * @param delay　遅延数
     */
    public SyncRetry(final int delay) {
        // The one-argument form uses start time 0, not forced, and reference code 500.
        this(delay, 0L, false, 500L);
    }

    /**
     * コンストラクタ
     *
     * @param delay　遅延数
     * @param startTime 開始時間
     * @param forced 強制するか
     * @param code 参照コード
     */
    public SyncRetry(final int delay, final long startTime, final boolean forced,
            final long code) {
        this.delay = delay;
        this.startTime = startTime;
        this.forced = forced;
        this.code = code;
    }

    /**
     * 引数で与えたコードを返す.
     *
     * @return 参照コード
     */
    public long getDelay() {
        return code;
    }

    /**
     * 引数で与えた開始時間を返す.
     *
     * @return 開始時間
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 引数で受け取ったdelayを返す.
     * @return 引数で受け取ったdelay
     */
    public int getCode() {
        return delay;
    }

    /**
     * 再試行可能かを真偽値で返す
     *
     * @return delayが10もしくは11の場合は、trueを,それ以外はfalseを返す。
     */
    public boolean isRetryable() {
        // Only delay values 10 and 11 count as retryable, the same pair SyncResponse and SyncJob
        // test.
        return (delay == 10) || (delay == 11);
    }

    /**
     * 待機していることを返す
     *
     * @return delayが0の場合はtrueを,それ以外はfalseを返す。
     */
    public boolean isIdle() {
        // A zero delay means idle; any other value, negative included, is not idle.
        return delay == 0;
    }

}
