package app.playservices;

import com.google.android.gms.common.api.Status;

/**
 * ステータス結果変換。
 */
public abstract class StatusResultFactory {

    /**
     * Both result types wrap the same Status. Which one is returned depends only on status.hasResolution().
     */
    public static com.google.android.gms.common.api.ApiException fromStatus(Status status) {
        return status.hasResolution() ? new com.google.android.gms.common.api.ResolvableApiException(status) : new com.google.android.gms.common.api.ApiException(status);
    }

}
