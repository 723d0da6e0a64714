package stubs.subscription;

import com.sun.net.httpserver.HttpExchange;
import stubs.LocalServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the subscription server (not the real service), on 127.0.0.1: it answers the
 * app's JSON calls from their bodies as for an account that holds no paid subscription. The
 * invitation mail is answered as sent to an address with '@' (result 0), else as an illegal
 * address (result 1); a confirmation number as not matching (503, result 2), since no mail
 * and so no number ever reaches the user; the purchase check (purchase/validate) as an expired purchase; the
 * acknowledge as expired (400); the contract calls (contract/confirm, contract) with a 400 whose
 * validation names the token, NO_INPUT when it is empty, else EXPIRED; every other call 404.
 * Each request is kept.
 */
public final class SubscriptionServer extends LocalServer {
    private final List<String> requests = new ArrayList<>();

    /** The value for the app's subscription server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Each request so far as its path followed by a tab and its body. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        synchronized (this) {
            requests.add(path + "\t" + body);
        }
        int status = 400;
        String answer;
        try {
            JSONObject request = new JSONObject(body);
            if (path.endsWith("/sendjustaccountinvitatemail")) {
                status = 200;
                answer = request.optString("mailaddress").contains("@") ? "{\"result\":0}"
                        : "{\"result\":1,\"message\":\"illegal mail address\"}";
            } else if (path.endsWith("/googlevalidateconfirmationnumber")) {
                status = 503;
                answer = "{\"result\":2,\"message\":\"confirmation number mismatch\"}";
            } else if (path.endsWith("/purchase/validate")) {
                status = 200;
                answer = "{\"isAcknowledged\":false,\"isRelated\":false,\"isExpired\":true,\"expiryTimeMillis\":\"0\"}";
            } else if (path.endsWith("/purchase/acknowledge")) {
                answer = "{\"isExpired\":true}";
            } else if (path.endsWith("/contract/confirm") || path.endsWith("/contract")) {
                answer = "{\"validation\":{\"token\":[\"" + (request.optString("token").isEmpty() ? "NO_INPUT" : "EXPIRED") + "\"]}}";
            } else {
                status = 404;
                answer = "{}";
            }
        } catch (JSONException e) {
            answer = "{}";
        }
        ex.getResponseHeaders().add("Content-Type", "application/json");
        send(ex, status, answer.getBytes(StandardCharsets.UTF_8));
    }
}
