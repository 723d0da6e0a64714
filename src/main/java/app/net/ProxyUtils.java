/*
 * Proxy helpers: getProxy always returns null, and openConnection just calls URL.openConnection
 * with no explicit proxy.
 */
package app.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public abstract class ProxyUtils {

    public static Proxy getProxy() {
        return null;
    }

    public static URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
