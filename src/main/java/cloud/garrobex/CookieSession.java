/*
 * Base for calls that keep a server session in a cookie. parseSessionCookie stores the session
 * from a response, and buildHeaders sends it back with the token on the next request. A session
 * therefore appears in headers only after one of those methods or setSession has set it.
 */
package cloud.garrobex;

import app.net.ApiResult;

import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class CookieSession {
    private String session = "";
    protected CookieSession() {
    }

    public String getSession() {
        return this.session;
    }

    /**
     * Builds quoted values: token "t" with session "abc" gives Cookie: token="t"; session="abc".
     * An empty session leaves the session part out.
     */
    protected ArrayList buildHeaders(String token) {
        String cookie = "token=\"" + token + "\"";
        if (this.session.length() > 0) {
            cookie = cookie + "; session=\"" + this.session + "\"";
        }
        ArrayList headers = new ArrayList();
        headers.add("Cookie: " + cookie);
        headers.add("Content-Type: application/json; charset=UTF-8");
        headers.add("Accept-Encoding: gzip");
        return headers;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Takes everything after "session=" on the first matching line, attributes included:
     * "Set-Cookie: session=abc" stores abc. A response without such a line clears the session.
     */
    protected void parseSessionCookie(ArrayList responseHeaders) {
        ApiResult matchLines = CloudUtils.matchLines(responseHeaders, Pattern.compile("^Set-Cookie:\\ssession=(.*)$", 2));
        if (((Boolean) matchLines.status).booleanValue()) {
            this.session = (String) matchLines.value;
        } else {
            this.session = "";
        }
    }
}
