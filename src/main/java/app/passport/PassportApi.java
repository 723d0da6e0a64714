/*
 * Sends one request through HttpRequest2 and reduces the outcome to a single app error code paired
 * with the response. The transport result code is mapped first; only when it maps to 0 is the HTTP
 * status mapped, and for 412 the JSON body's "result" field decides. PassportUtils.getErrorMessage
 * turns these codes into messages.
 */
package app.passport;

import java.util.ArrayList;

import app.net.ApiRequest;
import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

public abstract class PassportApi {
    /**
     * For 412, eval stays -1 when the body has no integer "result", which leads to 14, while
     * results 5 and 7 count as success. Any unlisted status, for example 302, maps to 4.
     */
    private static int errorCodeFromStatus(int status, String body, int appVersion) {
        switch (status) {
            case 200:
            case 201:
                return 0;
            case 400:
                return 6;
            case 401:
                return 11;
            case 404:
            case 405:
                return 6;
            case 410:
                return 15;
            case 412:
                int eval = -1;
                ApiResult<Boolean, Integer> result = PassportUtils.parseIntResult(body, "result");
                if (result.status.booleanValue() && result.value != null) {
                    eval = result.value.intValue();
                }
                switch (eval) {
                    case 3:
                        return 16;
                    case 4:
                        return 17;
                    case 5:
                    case 7:
                        return 0;
                    case 6:
                        return 12;
                    case 8:
                    case 9:
                        return 13;
                    default:
                        return 14;
                }
            case 500:
                return 4;
            case 503:
                return 5;
            default:
                return 4;
        }
    }

    /**
     * Transport result 1 and any unknown code map to 0, which request treats as a completed
     * exchange and goes on to check the HTTP status.
     */
    private static int errorCodeFromResult(int result, int appVersion) {
        switch (result) {
            case 2:
                return 6;
            case 3:
                return 1;
            case 4:
                return 11;
            case 5:
                return 2;
            case 6:
                return 7;
            case 7:
                return 3;
            case 9:
                return 6;
            default:
                return 0;
        }
    }

    public static ApiResult<Integer, HttpResponseData> request(HttpRequest2 client, ArrayList headers, Object data, String url, int method, int appVersion) {
        ApiResult<Integer, ApiRequest> result = client.execute(new ApiRequest(method, url, headers, data, 0, new ArrayList<>(), ""), 1);
        HttpResponseData response = new HttpResponseData();
        int resultCode = result.status.intValue();
        ApiRequest executed = result.value;
        // With no executed request there is no status to read, so only the transport code is
        // mapped and an empty response is returned.
        if (executed == null) {
            return new ApiResult<>(Integer.valueOf(errorCodeFromResult(resultCode, appVersion)), response);
        }
        int status = executed.getStatusCode();
        // Body lines are joined without separators, so {"{\"a\":", "1}"} becomes {"a":1}; this
        // happens only for transport result 1.
        if (resultCode == 1) {
            StringBuilder responseBody = new StringBuilder();
            String[] lines = (String[]) executed.getBody();
            if (lines != null) {
                for (String line : lines) {
                    responseBody.append(line);
                }
            }
            response = new HttpResponseData(executed.getHeaders(), responseBody.toString(), status);
        }
        int result2 = errorCodeFromResult(resultCode, appVersion);
        if (result2 != 0) {
            return new ApiResult<>(Integer.valueOf(result2), response);
        }
        int status2 = errorCodeFromStatus(status, response.getBody(), appVersion);
        if (status2 != 0) {
            return new ApiResult<>(Integer.valueOf(status2), response);
        }
        return new ApiResult<>(0, response);
    }
}
