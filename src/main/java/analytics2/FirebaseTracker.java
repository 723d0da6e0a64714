/*
 * Delivers events to Firebase Analytics. initialize fetches the FirebaseAnalytics instance that
 * send, enable and disable then use, so calling any of them before initialize throws
 * NullPointerException.
 */
package analytics2;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseTracker implements Analytics.TrackerType.Tracker {

    private FirebaseAnalytics firebase;

    @Override
    public void initialize(Application application) {
        this.firebase = FirebaseAnalytics.getInstance(application);
    }

    @Override
    public void send(Analytics.Event event) {
        // Only AnalyticsEvent exposes its params, so other Event kinds are dropped; params go over
        // as strings and the optional value as a long under value.
        if(!(event instanceof AnalyticsEvent)) {
            return;
        }
        AnalyticsEvent e = (AnalyticsEvent)event;
        Bundle params = new Bundle();
        for(String key : e.params.keySet()) {
            params.putString(key, e.params.get(key));
        }
        Long value = e.value;
        if(value != null) {
            params.putLong("value", value);
        }
        this.firebase.logEvent(e.name, params);
    }

    @Override
    public void disable() {
        this.firebase.setAnalyticsCollectionEnabled(false);
    }

    @Override
    public void enable() {
        this.firebase.setAnalyticsCollectionEnabled(true);
    }
}
