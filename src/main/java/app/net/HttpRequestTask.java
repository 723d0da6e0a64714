/*
 * Performs one blocking HTTP call with OkHttp for the request held by BaseTask. execute builds the
 * client and adds the caller's headers, an identity Accept-Encoding default and Basic auth. It
 * attaches a UTF-8 text body only for methods OkHttp says need one and can force a network fetch.
 * It then keeps the status code and an HttpResponse of headers, open body stream and parsed
 * Content-Length; reset drops the client and response.
 */
package app.net;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import com.taltero.mobile.core.common.LogHelper;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

class HttpRequestTask extends BaseTask {
    private OkHttpClient session;
    private int statusCode;
    private HttpResponse response;

    HttpRequestTask(HttpRequest request) {
        super(request);
    }

    /**
     * A missing header makes header return null, which Integer.valueOf also rejects with
     * NumberFormatException. Absent, non-numeric (such as "abc") or out-of-range lengths therefore
     * all give -1 after a logged warning.
     */
    private int parseContentLength(Response headers) {
        try {
            return Integer.valueOf(headers.header("Content-Length"));
        } catch (NumberFormatException e) {
            LogHelper.logWarningMessage(e.getMessage());
            return -1;
        }
    }

    /**
     * Adds auth only when user and password are both non-empty: "u:p" is UTF-8 encoded and Base64
     * encoded without line breaks, giving "Basic dTpw".
     */
    private void addAuthHeader(Request.Builder headerBuilder, HttpRequest request) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(request.user) || TextUtils.isEmpty(request.password)) {
            return;
        }
        String auth = request.user + ":" + request.password;
        String authHeader = "Authorization";
        String authString = "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
        headerBuilder.addHeader(authHeader, authString);
    }

    /**
     * Caller headers go in through addHeader, so repeated names are all sent, and the
     * Accept-Encoding match is case-sensitive. A null list adds nothing, not even the identity
     * default.
     */
    private void addHeaders(Request.Builder headerBuilder, HttpRequest request) {
        ArrayList headerList = request.headers;
        boolean acceptEncodingSet = false;
        if (headerList != null) {
            for (Pair header : (ArrayList<Pair>) headerList) {
                headerBuilder.addHeader((String) header.first, (String) header.second);
                if ("Accept-Encoding".equals(header.first)) {
                    acceptEncodingSet = true;
                }
            }
            // Ask for an uncompressed response unless the caller chose an encoding
            if (!acceptEncodingSet) {
                headerBuilder.removeHeader("Accept-Encoding");
                headerBuilder.addHeader("Accept-Encoding", "identity");
            }
        }
    }

    @Override
    void execute() throws IOException {
        session = FeedNotifier.createClient(request);
        Request.Builder handleBuilder = new Request.Builder();
        addHeaders(handleBuilder, request);
        addAuthHeader(handleBuilder, request);
        RequestBody requestBody = null;
        // Methods for which OkHttp requires no body, such as GET, get none even if request.body is
        // set.
        if (HttpMethod.requiresRequestBody(request.method)) {
            MediaType headerManager = MediaType.get("text/plain;charset=utf-8");
            requestBody = RequestBody.create(headerManager, request.body);
        }
        if (!request.useCache) {
            handleBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        Request httpRequest = handleBuilder.method(request.method, requestBody).url(request.url).build();
        // Blocks until the response headers arrive; IO errors propagate to the caller.
        Response headers = session.newCall(httpRequest).execute();
        statusCode = headers.code();
        // The body stream is left open inside HttpResponse for its reader; nothing is consumed
        // here.
        response = new HttpResponse(headers.headers(), headers.body().byteStream(), parseContentLength(headers));
    }

    @Override
    void reset() {
        session = null;
        response = null;
    }

    @Override
    HttpResponse getResponse() {
        return response;
    }

    @Override
    int getStatusCode() {
        return statusCode;
    }
}
