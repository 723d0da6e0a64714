package stubs.wordserver;

import com.sun.net.httpserver.HttpExchange;
import stubs.LocalServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the word server (not the real service): on 127.0.0.1 it answers
 * GET /upload/?word=&read=&style= as app.text.codec.WordUploader sends it, and keeps each
 * uploaded word with the User-Agent it came with.
 */
public final class WordServer extends LocalServer {
    private final List<Map<String, String>> words = new ArrayList<>();

    @Override
    public void start() throws IOException {
        start("/upload/");
    }

    /** The upload URL, the value for the app's word server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + port() + "/upload/";
    }

    /** The words received so far, each a map of its query values plus "agent". */
    public synchronized List<Map<String, String>> getWords() {
        return new ArrayList<>(words);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        int status = 400;
        String query = ex.getRequestURI().getRawQuery();
        if ("GET".equals(ex.getRequestMethod()) && query != null) {
            Map<String, String> word = new HashMap<>();
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    word.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            if (word.containsKey("word") && word.containsKey("read") && word.containsKey("style")) {
                word.put("agent", ex.getRequestHeaders().getFirst("User-Agent"));
                synchronized (this) {
                    words.add(word);
                }
                status = 200;
            }
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }
}
