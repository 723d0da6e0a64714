/*
 * Sends one request through an HttpRequest2 and turns the transport status and the HTTP status
 * code into a single service code, where 0 means success. The transport status is checked first,
 * so a transport failure hides any HTTP code; the HTTP code is checked only when the transport
 * status maps to 0. The request kind changes only how an authorization failure is reported.
 * CloudUtils.getErrorMessage turns the resulting codes into messages.
 */
package cloud.garrobex;

import app.net.ApiRequest;
import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

import java.util.ArrayList;

public abstract class CloudRequest {
    public static ApiResult sendRequest(HttpRequest2 client, ArrayList headers, String body, String path, int method, int requestKind) {
        ApiResult execute = client.execute(new ApiRequest(method, path, headers, body, 0, new ArrayList(), ""), 1);
        HttpResponseData httpResponseData = new HttpResponseData();
        int status = (int) execute.status;
        ApiRequest apiRequest = (ApiRequest) execute.value;
        // When no request object comes back, only the transport status is mapped and the response
        // data stays empty.
        if (apiRequest == null) {
            return new ApiResult(mapServiceStatus(status, requestKind), httpResponseData);
        }
        int statusCode = apiRequest.getStatusCode();
        // Headers and body are copied only for transport status 1. For any other status the caller
        // gets an empty HttpResponseData along with the error code.
        if (status == 1) {
            ArrayList responseHeaders = apiRequest.getHeaders();
            String[] bodyParts = (String[]) apiRequest.getBody();
            String content = "";
            if (bodyParts != null) {
                for (String part : bodyParts) {
                    content = content + part;
                }
            }
            httpResponseData = new HttpResponseData(responseHeaders, content, statusCode);
        }
        int mapServiceStatus = mapServiceStatus(status, requestKind);
        if (mapServiceStatus != 0) {
            return new ApiResult(mapServiceStatus, httpResponseData);
        }
        int mapHttpStatus = mapHttpStatus(statusCode, requestKind);
        if (mapHttpStatus != 0) {
            return new ApiResult(mapHttpStatus, httpResponseData);
        }
        return new ApiResult(0, httpResponseData);
    }

    /**
     * Transport status 2 or 9 gives 6 and 3 gives 1. Status 4 gives 13 for kind 6 and 11
     * otherwise. Status 5 gives 2, 6 gives 7 and 7 gives 3. Anything else, including 1, gives 0.
     */
    private static int mapServiceStatus(int status, int requestKind) {
        if (status == 2 || status == 9) {
            return 6;
        }
        if (status == 3) {
            return 1;
        }
        if (status == 4) {
            if (requestKind == 6) {
                return 13;
            }
            return 11;
        }
        if (status == 5) {
            return 2;
        }
        if (status == 6) {
            return 7;
        }
        if (status == 7) {
            return 3;
        }
        return 0;
    }

    /**
     * Only 200 and 201 pass. A 401 becomes 13 for kinds 2, 3 and 6 (shown as an expired token) and
     * 11 for the others (an account error). 412 becomes 12, 503 becomes 5, 400 and 404 become 6,
     * and any other code becomes 4.
     */
    private static int mapHttpStatus(int statusCode, int requestKind) {
        if (statusCode != 200 && statusCode != 201) {
            if (statusCode == 400) {
                return 6;
            }
            if (statusCode != 401) {
                if (statusCode == 404) {
                    return 6;
                }
                if (statusCode == 412) {
                    return 12;
                }
                if (statusCode == 503) {
                    return 5;
                }
                return 4;
            } else if (requestKind == 2 || requestKind == 3 || requestKind == 6) {
                return 13;
            } else {
                return 11;
            }
        }
        return 0;
    }
}
