/*
 * Holds one HttpResponseData fixed at construction and returns it unchanged.
 */
package app.passport;

import app.net.HttpResponseData;

public class ResponseHolder {
    private final HttpResponseData response;

    public ResponseHolder(HttpResponseData response2) {
        this.response = response2;
    }

    public HttpResponseData getResult() {
        return response;
    }
}
