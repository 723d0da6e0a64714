package app.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Makes the OkHttp client for one request, with the request's timeouts and redirect rule.
 */
final class FeedNotifier {

    private FeedNotifier() {
    }

    static OkHttpClient createClient(HttpRequest request) {
        return new OkHttpClient.Builder()
                .connectTimeout(request.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(request.readTimeout, TimeUnit.MILLISECONDS)
                .followRedirects(request.followRedirects)
                .build();
    }
}
