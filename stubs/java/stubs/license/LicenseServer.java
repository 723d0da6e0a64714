package stubs.license;

import com.sun.net.httpserver.HttpExchange;
import stubs.LocalServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the licence server (not the real service): on 127.0.0.1 it serves the
 * check/activate/test documents (each names this server's /license endpoint), answers the
 * licence request with a refusal (server status 403, no licence), and answers the LMA XML API:
 * the clock with the current time, the account sign-in (authuser) of an account added with
 * {@link #addAccount} with that account's contract (serial and register key) and of any other
 * account or password as unauthorised (status 412, result 3), the premium lookup
 * (confirmpremium) of every serial as not premium, the forgot-password call with the address of
 * this server's reset page, every other call (authserial, getstartcomplete ...) with a failed
 * result. It never grants a licence. Each request is kept.
 */
public final class LicenseServer extends LocalServer {
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> contracts = new HashMap<>();

    /** An account that signs in with this password and holds one contract. */
    public synchronized void addAccount(String user, String password, String serial, String onlineKey) {
        contracts.put("<username>" + user + "</username><password>" + password + "</password>",
                "<contract><serial>" + serial + "</serial><onlineKey>" + onlineKey + "</onlineKey></contract>");
    }

    /** The value for the app's licence and LMA server settings. */
    public String getUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Each request so far as "METHOD path?query" followed by a tab and its body. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = read(ex.getRequestBody());
        synchronized (this) {
            requests.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + "\t" + body);
        }
        int status = 200;
        String answer;
        if (path.startsWith("/docs/")) {
            answer = getUrl() + "/license";
        } else if (path.equals("/license")) {
            answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><lma version=\"1\"><serverstatus code=\"403\" date=\"\"/></lma>";
        } else if (path.endsWith("/clock")) {
            answer = "<lma><result>0</result><timestamp>" + System.currentTimeMillis() * 1000 + "</timestamp></lma>";
        } else if (path.endsWith("/authuser") && contract(body) != null) {
            answer = "<lma><result>0</result><contracts>" + contract(body) + "</contracts></lma>";
        } else if (path.endsWith("/authuser")) {
            status = 412;
            answer = "{\"result\":3}";
        } else if (path.endsWith("/confirmpremium")) {
            answer = "<lma><result>0</result><premium>0</premium></lma>";
        } else if (path.endsWith("/forgetpasswordurl")) {
            answer = "<lma><result>0</result><link>" + getUrl() + "/password</link></lma>";
        } else {
            answer = "<lma><result>1</result></lma>";
        }
        send(ex, status, answer.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String contract(String body) {
        int at = body.indexOf("<username>");
        return at < 0 ? null : contracts.get(body.substring(at, body.indexOf("</lma>")));
    }
}
