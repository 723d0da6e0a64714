/*
 * Fetches dictionary indexes and posts app status for a logged-in user, authenticating each
 * request with a Cookie header built from the AuthToken. Index fetches go through fetchIndex. It
 * sends the request, requires an Expires header, and hands the body to parseIndex, which turns the
 * server's JSON into DictionaryEntry objects. Failures return the mapped code with an empty
 * DictionaryIndex, never null, so callers can read the entries without a null check.
 */
package cloud.garrobex;

import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class DictionaryService {
    private AuthToken token;
    private HttpRequest2 client;

    public DictionaryService(HttpRequest2 client, AuthToken token) {
        this.token = token;
        this.client = client;
    }

    /**
     * Maps the server's result strings to codes 0 to 8 in the listed order, matching
     * case-sensitively. Any other string, "UNKNOWN" included, gives 9.
     */
    private static int parseResultCode(String result) {
        if (result.equals("OK")) {
            return 0;
        }
        if (result.equals("NOT_FOUND")) {
            return 1;
        }
        if (result.equals("NOT_TARGET")) {
            return 2;
        }
        if (result.equals("END_TARGET")) {
            return 3;
        }
        if (result.equals("TERM_EXPIRES")) {
            return 4;
        }
        if (result.equals("END_START_TERM")) {
            return 5;
        }
        if (result.equals("INVALID_PASSPORT")) {
            return 6;
        }
        if (result.equals("NEED_PREMIUM")) {
            return 7;
        }
        if (result.equals("INTERNAL_ERROR")) {
            return 8;
        }
        result.equals("UNKNOWN");
        return 9;
    }

    private ApiResult fetchIndex(HttpRequest2 client, String path, String token) {
        DictionaryIndex index = new DictionaryIndex();
        // The token is sent unquoted here, unlike CookieSession.buildHeaders, which wraps it in
        // quotes.
        String cookie = "Cookie: token=" + token;
        ArrayList headers = new ArrayList();
        headers.add(cookie);
        headers.add("Accept-Encoding: gzip");
        // Request kind 6 makes a 401 or transport status 4 map to 13, the expired-token code.
        ApiResult response = CloudRequest.sendRequest(client, headers, "", path, 1, 6);
        if (((Integer) response.status).intValue() != 0) {
            return new ApiResult((Integer) response.status, index);
        }
        Pattern compile = Pattern.compile("^Expires: (.*)$", 2);
        ApiResult expiresMatch = CloudUtils.matchLines(((HttpResponseData) response.value).getHeaders(), compile);
        // A response without an Expires header fails with code 4. A response whose date cannot be
        // parsed still succeeds, with expiry 0.
        if (!((Boolean) expiresMatch.status).booleanValue()) {
            return new ApiResult(4, index);
        }
        long expires = CloudUtils.parseHttpDate((String) expiresMatch.value);
        ApiResult parsed = parseIndex(((HttpResponseData) response.value).getBody());
        if (!((Boolean) parsed.status).booleanValue()) {
            return new ApiResult(4, index);
        }
        DictionaryIndex fetched = new DictionaryIndex((ArrayList) parsed.value, expires);
        return new ApiResult(0, fetched);
    }

    /**
     * Expects a root object whose "key" names a sibling object of items. For example,
     * {"key":"x","x":{"a":{"id":"1","result":"NOT_FOUND"}}} yields one entry with id 1 and code 1;
     * the item names themselves are not used. Empty text returns false with an empty list.
     */
    public static ApiResult parseIndex(String json) {
        ArrayList entries = new ArrayList();
        if (json.length() == 0) {
            return new ApiResult(Boolean.FALSE, entries);
        }
        boolean success = true;
        try {
            JSONObject root = new JSONObject(json);
            String key = root.getString("key");
            JSONObject dictionaries = root.getJSONObject(key);
            Iterator keys = dictionaries.keys();
            while (keys.hasNext()) {
                JSONObject item = dictionaries.getJSONObject((String) keys.next());
                String id = item.getString("id");
                int resultCode = parseResultCode(item.getString("result"));
                if (resultCode == 1) {
                    entries.add(new DictionaryEntry(resultCode, id));
                } else {
                    String title = item.getString("title");
                    String description = item.getString("description");
                    String copyright = item.getString("copyright");
                    String url = item.getString("url");
                    int priority = item.getInt("priority");
                    // Only the "clouddic" index carries count, learn and force, and force becomes
                    // the entry's position.
                    if (key.equals("clouddic")) {
                        int count = item.getInt("count");
                        boolean learnable = item.getBoolean("learn");
                        String force = item.getString("force");
                        DictionaryEntry entry = new DictionaryEntry(resultCode, id, title, description, copyright, url, priority, count, learnable, force);
                        entries.add(entry);
                    } else {
                        DictionaryEntry entry = new DictionaryEntry(resultCode, id, title, description, copyright, url, priority);
                        entries.add(entry);
                    }
                }
            }
        } catch (JSONException unused) {
            // Any missing field or malformed value discards the entries already parsed, so the
            // result is either all items or none.
            entries.clear();
            success = false;
        }
        return new ApiResult(Boolean.valueOf(success), entries);
    }

    public ApiResult getIndex() {
        // getToken returns the first constructor value, which for tokens from AuthClient is the
        // token from the login response.
        String token = this.token.getToken();
        return fetchIndex(this.client, "/app/index.json", token);
    }

    public ApiResult getIndexForApp(String appId) {
        String path = "/app/" + appId + "/index.json";
        String token = this.token.getToken();
        return fetchIndex(this.client, path, token);
    }

    /**
     * Returns only the mapped status, 0 on success; the response body is not read.
     */
    public int getAppStatus(String body) {
        String cookie = "Cookie: token=" + this.token.getToken();
        ArrayList headers = new ArrayList();
        headers.add(cookie);
        headers.add("Content-Type: application/json; charset=UTF-8");
        ApiResult response = CloudRequest.sendRequest(this.client, headers, body, "/appstatus", 2, 7);
        int intValue = ((Integer) response.status).intValue();
        return intValue;
    }
}
