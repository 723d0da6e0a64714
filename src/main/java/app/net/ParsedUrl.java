package app.net;

/**
 * The parts of a URL that HttpRequest2.parseUrl hands to its callers.
 */
public class ParsedUrl {

    private final boolean secure;
    private final String host;
    private final String path;

    public ParsedUrl(boolean secure, String host, int port, String path, String ref, String query) {
        this.secure = secure;
        // A port given in the URL stays with the host, so the request goes to that port.
        this.host = port == -1 ? host : host + ":" + port;
        this.path = path;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }
}
