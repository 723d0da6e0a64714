package quatetix;

import app.cloud.dic.ResultCode;

/**
 * 辞書情報をクラウドから更新している状態を表す
 *
 *
 */
public final class SyncResponse {

    public final int code;
    public final long startTime;
    public final ResultCode payload;

    /**
     * コンストラクタ
     *
     * @param code   コード
     */
    public SyncResponse(final int code) {
        // There is no payload, so isValid is false even when the code is 0.
        this(code, 0L, null);
    }

    /**
     * コンストラクタ
     *
     * @param code コード
     * @param startTime 同期開始時間
     * @param payload 同期内容
     */
    public SyncResponse(final int code, final long startTime,
            final ResultCode payload) {
        this.code = code;
        this.startTime = startTime;
        this.payload = payload;
    }

    /**
     * 再試行可能
     *
     * @return codeが10または11の場合はtrueを,それ以外はfalseを返す。
     */
    public boolean isRetryable() {
        return (code == 10) || (code == 11);
    }

    /**
     * 有効
     *
     * @return codeが0かつpayloadがnullでない場合はtrueを,それ以外の場合はfalseを返す。
     */
    public boolean isValid() {
        // Both parts are needed: a zero code with a null payload, as from the one-argument
        // constructor, is invalid.
        return code == 0 && payload != null;
    }
}
