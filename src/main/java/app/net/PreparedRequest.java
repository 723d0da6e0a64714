/*
 * Extends ApiRequest with what HttpRequest2.executeRequest reads: host name and security for the
 * URL; user agent, path, query, method number and redirect flag for configure; the HttpFetchTask
 * to run; and a ref. All fields are final, so executeRequest builds a new instance to return the
 * response data.
 */
package app.net;

import java.util.ArrayList;

public final class PreparedRequest extends ApiRequest {

    final String hostName;
    final boolean secure;
    final String userAgent;
    final String path;
    final String query;
    final int method;
    final boolean followRedirects;
    final HttpFetchTask connection;
    final String ref;

    PreparedRequest(int methodCode, String resourcePath, ArrayList requestHeaders, Object requestBody, int statusCode, ArrayList responseHeaders, Object responseBody, String hostName, boolean secure, String userAgent, String path, String query, int method, boolean followRedirects, HttpFetchTask connection, String ref) {
        super(methodCode, resourcePath, requestHeaders, requestBody, statusCode, responseHeaders, responseBody);
        this.hostName = hostName;
        this.secure = secure;
        this.userAgent = userAgent;
        this.path = path;
        this.query = query;
        this.method = method;
        this.followRedirects = followRedirects;
        this.connection = connection;
        this.ref = ref;
    }
}
