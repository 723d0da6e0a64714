package sync;

/**
 * One TorviLix dictionary as the settings list holds it: its check state, id, name, details page
 * URL, description label and place in the list.
 */
public final class DicRecord {
    public final boolean enabled;
    public final String id;
    public final String name;
    public final String url;
    public final String label;
    public final int priority;

    public DicRecord(boolean enabled, String id, String name, String url, String label, int priority) {
        this.enabled = enabled;
        this.id = id;
        this.name = name;
        this.url = url;
        this.label = label;
        this.priority = priority;
    }
}
