package network.api;

import app.net.HttpResponseData;

/**
 * Holds the response of one LMA API call so that LmaApi can hand it on and parse its body later.
 */
public class ResultHolder {
    private final HttpResponseData result;

    public ResultHolder(HttpResponseData result) {
        this.result = result;
    }

    public HttpResponseData getResult() {
        return result;
    }
}
