/*
 * Creates the event for an EventType once, named by its eventName, and returns that same event on
 * every getEvent call.
 */
package analytics2;

public class EventHolder implements Analytics.EventProvider {

    final Analytics.EventType type;
    final Analytics.Event event;

    public EventHolder(Analytics.EventType type) {
        this.type = type;
        this.event = AnalyticsEvent.create(type.eventName);
    }

    @Override
    public Analytics.Event getEvent() {
        return event;
    }
}
