package app.net;

import android.util.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

/**
 * A received response: its header fields, its body stream and the announced length.
 */
final class HttpResponse {

    private final Headers headers;
    private final InputStream body;
    private final long contentLength;

    HttpResponse(Headers headers, InputStream body, long contentLength) {
        this.headers = headers;
        this.body = body;
        this.contentLength = contentLength;
    }

    /**
     * Name and value of each header line, in the order received.
     */
    List<Pair<String, String>> getHeaderFields() {
        List<Pair<String, String>> fields = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            fields.add(new Pair<>(headers.name(i), headers.value(i)));
        }
        return fields;
    }

    InputStream getBody() {
        return body;
    }

    long getContentLength() {
        return contentLength;
    }
}
