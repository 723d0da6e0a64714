package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import stubs.LocalServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the cloud account server (not the real service), on 127.0.0.1: token login with
 * Basic credentials (GET /token/login?serial=..|token=..) answers a new token and the server time
 * header for a known account or a token it issued, 401 otherwise; the premium check
 * (GET /serial/premium) answers every serial as an account without the licence.
 */
public final class CloudAccountServer extends LocalServer {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    public synchronized void addAccount(String user, String password) {
        passwords.put(user, password);
    }

    /** The value for the app's cloud server setting (host:port). */
    public String getHost() {
        return "127.0.0.1:" + port();
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        int status = 200;
        String answer;
        if (path.equals("/serial/premium")) {
            answer = "{\"agreement\":\"none\"}";
        } else if (path.equals("/token/login")) {
            String[] cred = credentials(ex.getRequestHeaders().getFirst("Authorization"));
            String token = null;
            synchronized (this) {
                boolean known = cred != null && (query != null && query.startsWith("token=")
                        ? cred[1].equals(tokens.get(cred[0]))
                        : cred[1].equals(passwords.get(cred[0])));
                if (known) {
                    token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(cred[0], token);
                }
            }
            if (token == null) {
                status = 401;
                answer = "{}";
            } else {
                ex.getResponseHeaders().add("X-Server-MicroSec", "t=" + System.currentTimeMillis() * 1000);
                answer = "{\"token\":\"" + token + "\"}";
            }
        } else {
            status = 404;
            answer = "{}";
        }
        ex.getResponseHeaders().add("Content-Type", "application/json");
        send(ex, status, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String[] credentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
    }
}
