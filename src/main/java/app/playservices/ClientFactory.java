/*
 * Builds telemetry logging clients, a new instance on every call with no caching.
 */
package app.playservices;

import android.content.Context;

import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * クライアントファクトリ。
 */
public abstract class ClientFactory {

    /**
     * Same as create, using TelemetryLoggingOptions.zaa as the client type.
     */
    public static TelemetryLoggingClient createDefault(Context context) {
        return create(context, TelemetryLoggingOptions.zaa);
    }

    public static TelemetryLoggingClient create(Context context, TelemetryLoggingOptions clientType) {
        // The context and client type are passed straight to the constructor; neither is checked
        // here.
        return new com.google.android.gms.common.internal.service.zao(context, clientType);
    }

}
