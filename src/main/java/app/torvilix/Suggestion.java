package app.torvilix;

import sync.DicStateItem;

/**
 * One row of the TorviLix dictionary list on the settings screen; the check and the place are
 * edited there.
 */
public final class Suggestion {
    public boolean enabled;
    public final String id;
    public final String name;
    public final String url;
    public final String label;
    public int priority;

    private Suggestion(boolean enabled, String id, String name, String url, String label, int priority) {
        this.enabled = enabled;
        this.id = id;
        this.name = name;
        this.url = url;
        this.label = label;
        this.priority = priority;
    }

    public static Suggestion fromItem(DicStateItem item) {
        return new Suggestion(item.isEnabled(), item.getContentId(), item.getName(), item.getUrl(), item.getLabel(),
                item.getPriority());
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
