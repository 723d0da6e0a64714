/*
 * Declares the analytics calls the app makes through one interface: consent defaults, event and
 * conditional property logging, session ending, and reads of ids, time, screen name and user
 * properties. Map and List results are raw types, so callers cast their elements.
 */
package app.measurement;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface AnalyticsBridge {
    void setConsentDefaults(Bundle bundle);

    void logEvent(String str, String str2, Bundle bundle);

    void setConditionalPropertyValue(String str, String str2, Bundle bundle);

    void endSession(String str);

    void setMinimumSessionDuration(String str);

    long currentTimeMillis();

    String getAppId();

    String getAppInstanceId();

    int getMaxUserProperties(String str);

    Map getUserPropertiesMap(String str, String str2, boolean z);

    List getConditionalProperties(String str, String str2);

    String getGmpAppId();

    String getCurrentScreenName();
}
