package app.net;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import com.taltero.mobile.core.common.LogHelper;

import p6.s_2;
import p6.v_2;
import p6.w_2;
import p6.x_2;

/**
 * Runs one HttpRequest and keeps its status code and response for the getters.
 */
class HttpRequestTask extends BaseTask {
    private s_2 session;
    private int statusCode;
    private HttpResponse response;

    HttpRequestTask(HttpRequest request) {
        super(request);
    }

    /**
     * A Content-Length that Integer cannot parse gives -1 after a warning.
     */
    private int parseContentLength(x_2 headers) {
        try {
            return Integer.valueOf(headers.h("Content-Length"));
        } catch (NumberFormatException e) {
            LogHelper.logWarningMessage(e.getMessage());
            return -1;
        }
    }

    private void addAuthHeader(v_2.a_2 headerBuilder, HttpRequest request) throws UnsupportedEncodingException {
        // Both user and password must be non-empty, otherwise no Authorization header is sent.
        if (TextUtils.isEmpty(request.user) || TextUtils.isEmpty(request.password)) {
            return;
        }
        String auth = request.user + ":" + request.password;
        String authHeader = "Authorization";
        // NO_WRAP keeps the encoding on one line, since a line break would split the header. User
        // "a" with password "b" gives "Basic YTpi".
        String authString = "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
        headerBuilder.c(authHeader, authString);
    }

    private void addHeaders(v_2.a_2 headerBuilder, HttpRequest request) {
        ArrayList headerList = request.headers;
        boolean acceptEncodingSet = false;
        // A null header list adds no Accept-Encoding default at all.
        if (headerList != null) {
            for (Pair header : (ArrayList<Pair>) headerList) {
                headerBuilder.c((String) header.first, (String) header.second);
                if ("Accept-Encoding".equals(header.first)) {
                    acceptEncodingSet = true;
                }
            }
            // Ask for an uncompressed response unless the caller chose an encoding
            if (!acceptEncodingSet) {
                headerBuilder.f("Accept-Encoding");
                headerBuilder.c("Accept-Encoding", "identity");
            }
        }
    }

    @Override
    void execute() throws IOException {
        // Headers are added before the auth header.
        session = FeedNotifier.createClient(request);
        v_2.a_2 handleBuilder = new v_2.a_2();
        addHeaders(handleBuilder, request);
        addAuthHeader(handleBuilder, request);
        w_2 requestBody = null;
        if (t6.f_2.b(request.method)) {
            p6.r_2 headerManager = p6.r_2.a("Content-type: text/plain;charset=utf-8");
            requestBody = w_2.c(headerManager, request.body);
        }
        if (!request.useCache) {
            handleBuilder.b(p6.c_2.m);
        }
        v_2 httpRequest = handleBuilder.e(request.method, requestBody).g(request.url).a();
        x_2 headers = session.r(httpRequest).a();
        statusCode = headers.c();
        // Status is stored before building the response, so getStatusCode() stays set even if
        // building the response throws.
        response = new HttpResponse(headers.B(), headers.a().a(), parseContentLength(headers));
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
