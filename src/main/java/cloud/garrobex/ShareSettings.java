package cloud.garrobex;

/**
 * Where one cloud client talks to: host and base path, the client name sent to the server, port,
 * https or not, compressed answers, and the content type (or key) handed to the HTTP client.
 */
public final class ShareSettings {
    public final String url;
    public final String host;
    public final String path;
    public final String basePath;
    public final String name;
    public final int port;
    public final boolean secure;
    public final boolean useSsl;
    public final boolean compressed;
    public final String contentType;

    public ShareSettings(String host, String path, String name, int port, boolean secure, boolean compressed, String contentType) {
        this.host = host == null ? "" : host;
        this.path = path == null ? "" : path;
        this.url = this.host + this.path;
        this.basePath = this.url;
        this.name = name;
        this.port = port;
        this.secure = secure;
        this.useSsl = secure;
        this.compressed = compressed;
        this.contentType = contentType == null ? "" : contentType;
    }

    public ShareSettings(String host, String path, String name, int port, boolean secure, boolean compressed) {
        this(host, path, name, port, secure, compressed, "");
    }
}
