/*
 * Runs one HTTP call through HttpRequest2 and folds its outcome into a single internal result
 * code. The client's own status is mapped first, and the HTTP status is mapped only when that
 * first step gives 0. The response headers and the joined body travel along as an HttpResponseData
 * for the caller to parse.
 */
package app.cloud.dic;

import java.util.ArrayList;

import app.net.ApiRequest;
import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

/**
 * クラウドのHTTPヘルパー
 */
public abstract class CloudHttpHelper {
    private static int mapHttpStatus(int statusCode, int apiType) {
        if (statusCode == 200) {
            return 0;
        }
        if (statusCode == 400) {
            return 26;
        }
        if (statusCode == 401) {
            return 10;
        }
        if (statusCode == 407) {
            return 24;
        }
        if (statusCode == 412) {
            return 11;
        }
        if (statusCode == 503) {
            return 22;
        }
        // 404, 410 およびその他のステータス
        return 21;
    }

    /**
     * Client statuses not listed map to 0 so the HTTP status decides; this includes 1, the status
     * under which the response is read.
     */
    private static int mapNetworkCode(int code) {
        switch (code) {
            case 2:
            case 3:
            case 7:
                return 20;
            case 4:
                return 10;
            case 5:
                return 24;
            case 6:
                return 23;
            case 9:
                return 21;
            default:
                return 0;
        }
    }

    public static ApiResult executeRequest(HttpRequest2 client, ArrayList headers, String body, String path, int method, int apiType) {
        ApiRequest apiRequest = new ApiRequest(method, path, headers, body, 0, new ArrayList(), "");
        ApiResult execute = client.execute(apiRequest, 1);
        HttpResponseData httpResponseData = new HttpResponseData();
        int intValue = ((Integer) execute.status).intValue();
        ApiRequest completedRequest = (ApiRequest) execute.value;
        // With no completed request there is no HTTP status to check, so only the client status is
        // mapped and the response data stays empty.
        if (completedRequest == null) {
            return new ApiResult(Integer.valueOf(mapNetworkCode(intValue)), httpResponseData);
        }
        int statusCode = completedRequest.getStatusCode();
        if (intValue == 1) {
            ArrayList responseHeaders = completedRequest.getHeaders();
            // The body comes back as a String array whose parts are joined in order; a null array
            // leaves the body empty.
            String[] parts = (String[]) completedRequest.getBody();
            String responseBody = "";
            if (parts != null) {
                for (String part : parts) {
                    responseBody = responseBody + part;
                }
            }
            httpResponseData = new HttpResponseData(responseHeaders, responseBody, statusCode);
        }
        int mapNetworkCode = mapNetworkCode(intValue);
        if (mapNetworkCode != 0) {
            return new ApiResult(Integer.valueOf(mapNetworkCode), httpResponseData);
        }
        // Example: client status 1 with HTTP 401 passes the first step as 0, and this step returns
        // 10.
        int mapHttpStatus = mapHttpStatus(statusCode, apiType);
        if (mapHttpStatus != 0) {
            return new ApiResult(Integer.valueOf(mapHttpStatus), httpResponseData);
        }
        return new ApiResult(0, httpResponseData);
    }
}
