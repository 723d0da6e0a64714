/*
 * Logs in to the cloud service and checks serials over one shared HttpRequest2. Each call goes
 * through CloudRequest.sendRequest, and its integer status is turned into an ApiResult. Both login
 * methods send a Basic Authorization header, need an X-Server-MicroSec response header and a JSON
 * "token" field, and wrap the result in an AuthToken. A missing or unreadable header or field
 * gives code 4. Each public method clears the client's cancelled flag before sending, so a cancel
 * from an earlier call does not stop the next one.
 */
package cloud.garrobex;

import android.util.Base64;

import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class AuthClient {
    private HttpRequest2 client;

    public AuthClient(HttpRequest2 client) {
        this.client = client;
    }

    /**
     * Builds a whole header line, not just the value. Flag 2 is Base64.NO_WRAP, so the encoded
     * credentials stay on one line with no trailing newline.
     */
    private String basicAuthHeader(String loginId, String password) {
        String header = loginId + ":" + password;
        return "Authorization: Basic " + Base64.encodeToString(header.getBytes(), 2);
    }

    /**
     * Returns 0 when the header is absent or holds six digits or fewer, and callers treat 0 as a
     * failed login with code 4. Otherwise the microsecond value is cut to its leading digits:
     * t=12345678 gives 12.
     */
    private long parseServerTime(ArrayList responseHeaders) {
        ApiResult result = CloudUtils.matchLines(responseHeaders, Pattern.compile("^X-Server-MicroSec: t=(\\d*)$", 2));
        if (!(Boolean) result.status) {
            return 0L;
        } else {
            return CloudUtils.parseMicroSec((String) result.value);
        }
    }

    /**
     * Returns code 0 with true only when the body's "agreement" field equals "premium". A
     * transport or HTTP failure passes its mapped code through, and a body without that field
     * gives code 4; both cases come with false.
     */
    public ApiResult isPremiumSerial(String serial) {
        this.client.setCancelled(false);
        ArrayList headers = new ArrayList();
        String str = "/serial/premium?serial=" + serial;
        ApiResult result = CloudRequest.sendRequest(this.client, headers, "", str, 1, 8);
        if ((int) result.status != 0) {
            return new ApiResult((int) result.status, Boolean.valueOf(false));
        }

        result = CloudUtils.extractJsonString(((HttpResponseData) result.value).getBody(), "agreement");
        if (!((Boolean) result.status)) {
            return new ApiResult(4, Boolean.valueOf(false));
        }
        boolean isPremium = ((String) result.value).equals("premium");
        return new ApiResult(0, isPremium);
    }

    public ApiResult loginWithSerial(String loginId, String password, String serial) {
        // Empty or non-ASCII credentials are refused before any request with code 11, which
        // CloudUtils.getErrorMessage reports as an account error.
        if (!CloudUtils.isAscii(loginId) || !CloudUtils.isAscii(password)) {
            return new ApiResult(11, null);
        }

        this.client.setResponse(loginId, password);
        this.client.setCancelled(false);

        ArrayList headers = new ArrayList();
        headers.add(basicAuthHeader(loginId, password));

        String str = "/token/login?serial=" + serial + "&days=28";
        // Request kind 1 makes a 401 map to 11 rather than 13, so bad credentials here read as an
        // account error, not an expired token.
        ApiResult result = CloudRequest.sendRequest(this.client, headers, "", str, 1, 1);
        if ((int) result.status != 0) {
            return new ApiResult((int) result.status, null);
        }
        long serverTime = parseServerTime(((HttpResponseData) result.value).getHeaders());
        if (serverTime == 0L) {
            return new ApiResult(4, null);
        }

        result = CloudUtils.extractJsonString(((HttpResponseData) result.value).getBody(), "token");
        if (!(Boolean) result.status) {
            return new ApiResult(4, null);
        }
        // The token string goes into the first constructor slot, which AuthToken.getToken returns,
        // and the login ID goes into the slot that getSerial returns.
        AuthToken authToken = new AuthToken((String) result.value, loginId, serverTime, 172799L, false);
        return new ApiResult(0, authToken);
    }

    public ApiResult loginWithToken(String loginId, String accessToken) {
        this.client.setResponse(loginId, accessToken);
        this.client.setCancelled(false);

        ArrayList headers = new ArrayList();
        headers.add(basicAuthHeader(loginId, accessToken));

        String str = "/token/login?token=" + accessToken + "&days=28";
        // Unlike loginWithSerial, there is no ASCII check here. The token is sent both as the
        // Basic password and in the query, and request kind 2 makes a 401 map to 13, the
        // expired-token code.
        ApiResult result = CloudRequest.sendRequest(this.client, headers, "", str, 1, 2);
        if ((int) result.status != 0) {
            return new ApiResult((int) result.status, null);
        }
        long serverTime = parseServerTime(((HttpResponseData) result.value).getHeaders());
        if (serverTime == 0L) {
            return new ApiResult(4, null);
        }

        result = CloudUtils.extractJsonString(((HttpResponseData) result.value).getBody(), "token");
        if (!(Boolean) result.status) {
            return new ApiResult(4, null);
        }
        AuthToken authToken = new AuthToken((String) result.value, loginId, serverTime, 172799L, false);
        return new ApiResult(0, authToken);
    }
}
