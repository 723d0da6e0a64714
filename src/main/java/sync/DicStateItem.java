package sync;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A TorviLix dictionary with its receive state. States: 0 set on the settings screen, 2 stored
 * and unchanged on the server, 3 changed on the server, 4 new on the server; 1 (not found), 5
 * (not available to the account) and 6 (gone from the index) are deleted from storage.
 */
public final class DicStateItem {
    /** The collection the dictionaries are listed under (the index read for the app). */
    public static final String COLLECTION = "torvilix";

    private final DicRecord record;
    private final int state;
    private final int revision;

    public DicStateItem(DicRecord record) {
        this(record, 0, 0);
    }

    DicStateItem(DicStateItem item, int state) {
        this(item.record, state, item.revision);
    }

    DicStateItem(DicRecord record, int state, int revision) {
        this.record = record;
        this.state = state;
        this.revision = revision;
    }

    public String getContentId() { return record.id; }
    public String getName() { return record.name; }
    public String getUrl() { return record.url; }
    public String getLabel() { return record.label; }
    public int getPriority() { return record.priority; }
    public boolean isEnabled() { return record.enabled; }
    public int getState() { return state; }
    public int getRevision() { return revision; }
    public String getCollectionId() { return COLLECTION; }

    /** SHA-1 of the name, URL and label, so a change of any of them on the server shows. */
    public String getDigest() {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-1")
                    .digest((record.name + "\n" + record.url + "\n" + record.label).getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder();
            for (final byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
