/*
 * Builds the JSON bodies of the passport counter, account register and account check calls and
 * sends each through post(), which passes it to PassportApi.request. The ApiResult from
 * PassportApi comes back unchanged. When building a body throws JSONException, the method returns
 * ERROR_BAD_REQUEST with a new HttpResponseData, so the caller gets a result code instead of an
 * exception.
 */
package app.passport;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

/**
 * The passport counter and account calls AsyncRunner makes. Each posts a JSON body through
 * PassportApi.request, whose result code (0 = success) the caller reads.
 */
public class PassportClient {
    /**
     * Passed to PassportApi.request as the method code of every call made here.
     */
    private static final int METHOD_POST = 2;
    /** Result code for a body that cannot be built (the same code PassportApi gives a bad request). */
    private static final int ERROR_BAD_REQUEST = 6;

    private final HttpRequest2 client;

    public PassportClient(HttpRequest2 client) {
        this.client = client;
    }

    /**
     * For category 1, action 2 and count 5, the body holds the three numbers under the keys
     * category, action and count.
     */
    public ApiResult<Integer, HttpResponseData> sendCount(int category, int action, int count) {
        try {
            JSONObject body = new JSONObject();
            body.put("category", category);
            body.put("action", action);
            body.put("count", count);
            return post("/api/v1/counter", body);
        } catch (JSONException e) {
            return new ApiResult<>(ERROR_BAD_REQUEST, new HttpResponseData());
        }
    }

    /**
     * With org.json, putting a null String removes the key, so a null argument leaves that field
     * out of the body instead of failing.
     */
    public ApiResult<Integer, HttpResponseData> registerAccount(String id, String password, String serial, String uuid) {
        try {
            JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("password", password);
            body.put("serialNo", serial);
            body.put("uuid", uuid);
            return post("/api/v1/account/register", body);
        } catch (JSONException e) {
            return new ApiResult<>(ERROR_BAD_REQUEST, new HttpResponseData());
        }
    }

    public ApiResult<Integer, HttpResponseData> checkAccount(String serial, String uuid) {
        try {
            JSONObject body = new JSONObject();
            body.put("serialNo", serial);
            body.put("uuid", uuid);
            return post("/api/v1/account/check", body);
        } catch (JSONException e) {
            return new ApiResult<>(ERROR_BAD_REQUEST, new HttpResponseData());
        }
    }

    private ApiResult<Integer, HttpResponseData> post(String path, JSONObject body) {
        // Headers go as "Name: value" lines, and this single line marks the body as UTF-8 JSON;
        // body.toString() gives the compact JSON text.
        ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");
        return PassportApi.request(client, headers, body.toString(), path, METHOD_POST, 0);
    }
}
