/*
 * Wraps one analytics event, named by the PREF event name, an underscore and the given name, built
 * once per holder.
 */
package analytics2;

public class PrefKeyHolder implements Analytics.EventProvider {
    final Analytics.Event key;
    final Analytics.EventType category = Analytics.EventType.PREF;

    public PrefKeyHolder( String name ) {
        key = AnalyticsEvent.create( category.eventName + "_" + name );
    }
    @Override
    public Analytics.Event getEvent() {
        return key;
    }
}
