package app.net;

import java.util.ArrayList;

/**
 * One HTTP exchange: the request (method code, path, "Name: value" header lines, body) and,
 * once run by HttpRequest2, the response status, header lines and body (the body lines as a
 * String[], or what the run mode stores).
 */
public class ApiRequest {

    public final int methodCode;
    public final String resourcePath;
    public final ArrayList requestHeaders;
    public final Object requestBody;
    public final int statusCode;
    public final ArrayList responseHeaders;
    public final Object responseBody;

    public ApiRequest(int methodCode, String resourcePath, ArrayList requestHeaders, Object requestBody,
            int statusCode, ArrayList responseHeaders, Object responseBody) {
        this.methodCode = methodCode;
        this.resourcePath = resourcePath;
        this.requestHeaders = requestHeaders;
        this.requestBody = requestBody;
        this.statusCode = statusCode;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ArrayList getHeaders() {
        return responseHeaders;
    }

    public Object getBody() {
        return responseBody;
    }
}
