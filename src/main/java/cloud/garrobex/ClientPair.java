/*
 * Builds two HttpRequest2 clients from two settings objects. Only the URL is taken from each side.
 * Host, port, secure flag and content type all come from the primary settings, so the secondary
 * client connects with the primary's values. A null settings object leaves its URL empty, and a
 * null primary also gives an empty host, port -1, non-secure and no content type.
 */
package cloud.garrobex;

import app.net.HttpRequest2;

public final class ClientPair {
    private HttpRequest2 primaryClient;
    private HttpRequest2 secondaryClient;

    public ClientPair(ShareSettings primary, ShareSettings secondary) {
        String primaryUrl = "";
        if (primary != null) {
            primaryUrl = primary.url;
        }
        String secondaryUrl = "";
        if (secondary != null) {
            secondaryUrl = secondary.url;
        }

        String host = "";
        int port = -1;
        boolean secure = false;
        String contentType = "";
        if (primary != null) {
            host = primary.host;
            port = primary.port;
            secure = primary.secure;
            contentType = primary.contentType;
        }

        HttpRequest2 primaryClient = new HttpRequest2(primaryUrl, secure, host, port, contentType, "", "", "", 30000);
        HttpRequest2 secondaryClient = new HttpRequest2(secondaryUrl, secure, host, port, contentType, "", "", "", 30000);

        this.primaryClient = primaryClient;
        this.secondaryClient = secondaryClient;
    }

    public HttpRequest2 getPrimaryClient() {
        return this.primaryClient;
    }

    public HttpRequest2 getSecondaryClient() {
        return this.secondaryClient;
    }
}
