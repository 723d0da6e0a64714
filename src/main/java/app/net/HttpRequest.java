/*
 * Carries the settings of one HTTP request in final package-visible fields, which can be filled
 * only through Builder. Each Builder setter stores one value and returns the builder so calls
 * chain, and build() copies what has been set into a new HttpRequest. Values never set keep Java's
 * defaults: null for references, false for the flags and 0 for the timeouts. FeedNotifier turns
 * the timeouts and redirect flag into OkHttp client settings.
 */
package app.net;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request as HttpFetchTask hands it to HttpRequestTask.
 */
final class HttpRequest {

    final String url;
    final String method;
    final ArrayList<Pair<String, String>> headers;
    final byte[] body;
    final String user;
    final String password;
    final boolean useCache;
    final int connectTimeout;
    final int readTimeout;
    final boolean followRedirects;

    /**
     * The headers list and body array are the builder's own objects, not copies, so requests built
     * from one builder share them.
     */
    private HttpRequest(Builder b) {
        url = b.url;
        method = b.method;
        headers = b.headers;
        body = b.body;
        user = b.user;
        password = b.password;
        useCache = b.useCache;
        connectTimeout = b.connectTimeout;
        readTimeout = b.readTimeout;
        followRedirects = b.followRedirects;
    }

    static final class Builder {
        private String url;
        private String method;
        private ArrayList<Pair<String, String>> headers;
        private byte[] body;
        private String user;
        private String password;
        private boolean useCache;
        private int connectTimeout;
        private int readTimeout;
        private boolean followRedirects;

        Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        /**
         * A null map leaves the request without a header list.
         */
        Builder setHeaders(HashMap<String, String> map) {
            if (map == null) {
                headers = null;
            } else {
                // Each call makes a new list, replacing earlier headers instead of adding to them;
                // an empty map gives an empty list, not null.
                headers = new ArrayList<>();
                // Pairs follow the HashMap's iteration order, so header order need not match the
                // order in which the caller filled the map.
                for (Map.Entry<String, String> e : map.entrySet()) {
                    headers.add(new Pair<>(e.getKey(), e.getValue()));
                }
            }
            return this;
        }

        Builder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        /**
         * The user and password of Basic authentication.
         */
        Builder setCredentials(String user, String password) {
            this.user = user;
            this.password = password;
            return this;
        }

        Builder setUseCaches(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        /**
         * In milliseconds; FeedNotifier passes it to OkHttp, where 0, the value when never set,
         * means no timeout.
         */
        Builder setConnectTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        Builder setReadTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        Builder setFollowRedirects(boolean follow) {
            this.followRedirects = follow;
            return this;
        }

        /**
         * May be called again after more setters; each request gets the values set at the time of
         * its call.
         */
        HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
