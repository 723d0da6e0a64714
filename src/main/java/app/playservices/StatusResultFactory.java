package app.playservices;

import com.google.android.gms.common.api.Status;

/**
 * ステータス結果変換。
 */
public abstract class StatusResultFactory {

    /**
     * Both result types wrap the same Status. Which one is returned depends only on status.l2().
     */
    public static b3.b_2 fromStatus(Status status) {
        return status.l2() ? new b3.g_2(status) : new b3.b_2(status);
    }

}
