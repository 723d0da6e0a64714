package dicstate;

/**
 * One dictionary as listed in the candidate information popup: whether it is on, its key, title,
 * name and note.
 */
public final class DicRecord {
    final boolean enabled;
    final String key;
    final String title;
    final String name;
    final String note;

    public DicRecord(boolean enabled, String key, String title, String name, String note) {
        this.enabled = enabled;
        this.key = key;
        this.title = title;
        this.name = name;
        this.note = note;
    }
}
