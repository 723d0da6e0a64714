/*
 * Returns a fixed user-agent string naming the HTTP client and its version.
 */
package app.http;

public abstract class OkHttpVersion {
    public static String userAgent() {
        return "okhttp/3.5.0";
    }
}
