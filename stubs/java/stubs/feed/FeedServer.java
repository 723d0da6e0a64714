package stubs.feed;

import com.sun.net.httpserver.HttpExchange;
import stubs.LocalServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the feed server (not the real service), on 127.0.0.1: serves the feed's index
 * (GET /feed/index.xml), an atom feed with one entry per genre added here, each naming its
 * category file. Anything else is answered 404.
 */
public final class FeedServer extends LocalServer {
    private final List<String[]> genres = new ArrayList<>();

    /** The value for the app's feed server setting (host:port). */
    public String getHost() {
        return "127.0.0.1:" + port();
    }

    /** @param updated yyyyMMddHH */
    public synchronized void addGenre(String uid, String title, String updated) {
        genres.add(new String[] { uid, title, updated });
    }

    private synchronized String index() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:atws=\"http://feed.taltero.com/ns\">"
                + "<title>index</title><id>index</id><atws:feedtype version=\"1.0\">index</atws:feedtype>");
        for (String[] g : genres) {
            xml.append("<entry><title>").append(g[1]).append("</title><id>").append(g[0]).append("</id>")
                    .append("<atws:content_uid>").append(g[0]).append("</atws:content_uid>")
                    .append("<atws:content_title>").append(g[1]).append("</atws:content_title>")
                    .append("<atws:content_type>forward_dictionary</atws:content_type>")
                    .append("<atws:filename>").append(g[0]).append(".xml</atws:filename>")
                    .append("<atws:content_version>1</atws:content_version>")
                    .append("<atws:content_url>/feed/").append(g[0]).append(".xml</atws:content_url>")
                    .append("<atws:content_visualization>ON</atws:content_visualization>")
                    .append("<atws:updated>").append(g[2]).append("</atws:updated></entry>");
        }
        return xml.append("</feed>").toString();
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String answer;
        if (path.equals("/feed/index.xml")) {
            answer = index();
            ex.getResponseHeaders().add("Content-Type", "application/atom+xml");
        } else {
            status = 404;
            answer = "";
        }
        send(ex, status, answer.getBytes(StandardCharsets.UTF_8));
    }
}
