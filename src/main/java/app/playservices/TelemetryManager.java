package app.playservices;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

public final class TelemetryManager {

    private static final RootTelemetryConfiguration emptyConfig;
    private static TelemetryManager instance;
    private RootTelemetryConfiguration configuration;

    static {
        emptyConfig = new RootTelemetryConfiguration(0, false, false, 0, 0);
    }

    private TelemetryManager() {

    }

    /**
     * This is a lazy singleton created under the class lock, so only one instance is ever created.
     */
    public static synchronized TelemetryManager getInstance() {
        if (instance == null) {
            instance = new TelemetryManager();
        }
        return instance;
    }

    /**
     * Returns null until setConfiguration is called for the first time.
     */
    public RootTelemetryConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Null resets the configuration to the shared all-zero emptyConfig. A non-null configuration
     * replaces the current one only if none is set or the current getVersion() is strictly lower. With an
     * equal value, the existing one is kept.
     */
    public final synchronized void setConfiguration(RootTelemetryConfiguration rootTelemetryConfiguration) {
        if (rootTelemetryConfiguration == null) {
            configuration = emptyConfig;
            return;
        }
        RootTelemetryConfiguration rootTelemetryConfiguration2 = this.configuration;
        if (rootTelemetryConfiguration2 == null || rootTelemetryConfiguration2.getVersion() < rootTelemetryConfiguration.getVersion()) {
            configuration = rootTelemetryConfiguration;
        }
    }

}
