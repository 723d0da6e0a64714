/*
 * Immutable holder for a response's header list, body text and status code; the no-argument form
 * gives an empty list, an empty body and status 0.
 */
package app.net;

import java.util.ArrayList;

public final class HttpResponseData {
    private final ArrayList headers;
    private final String body;
    private final int statusCode;

    public HttpResponseData() {
        this.headers = new ArrayList<>();
        this.body = "";
        this.statusCode = 0;
    }

    /**
     * Stores the given list itself, and getHeaders returns that same list, so later changes to it
     * show through.
     */
    public HttpResponseData(ArrayList headers, String body, int statusCode) {
        this.headers = headers;
        this.body = body;
        this.statusCode = statusCode;
    }

    public String getBody() {
        return this.body;
    }

    public ArrayList getHeaders() {
        return this.headers;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
