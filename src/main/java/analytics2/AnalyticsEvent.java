/*
 * Holds one event's name, string params and optional numeric value as Analytics fills them in;
 * FirebaseTracker reads them back, and it is the tracker this event always names.
 */
package analytics2;

import java.util.HashMap;
import java.util.Map;

class AnalyticsEvent implements Analytics.Event {
    final Map<String, String> params = new HashMap<>();
    final String name;
    Long value;

    private AnalyticsEvent(String name) {
        this.name = name;
    }

    /**
     * create AnalyticsEvent<br/>
     *
     * @param name イベント名
     * @return インスタンス
     */
    public static AnalyticsEvent create(final String name) {
        // A null name gives no event; EventHolder then returns null and Analytics skips it.
        if(name == null) {
            return null;
        }
        return new AnalyticsEvent(name);
    }

    @Override
    public void putParam(String name, String value) {
        params.put(name, value);
    }

    @Override
    public void setValue(Long value) {
        this.value = value;
    }

    @Override
    public Analytics.TrackerType getTracker() {
        return Analytics.TrackerType.FIREBASE_ANALYTICS;
    }
}
