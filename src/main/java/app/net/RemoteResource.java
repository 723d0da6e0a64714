package app.net;

/**
 * A resource on a server known by a name and a hash (for the sync server: the account name and
 * its session id).
 */
public class RemoteResource {
    private final String name;
    private final String hash;

    public RemoteResource(String name, String hash) {
        this.name = name;
        this.hash = hash;
    }

    public final String getName() {
        return name;
    }

    public final String getHash() {
        return hash;
    }
}
