/*
 * Sends one HTTP request through HttpRequest2 and returns a subscription error code together with
 * the response data. send first maps the transport result code with mapResultCode, and consults
 * mapHttpStatus only when that gives 0. Both mappers take the caller's subscriptionError value,
 * which chooses between different codes for the same status; code 0 means success.
 */
package app.purchase;

import app.net.ApiRequest;
import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

import java.util.ArrayList;

public abstract class SubscriptionRequests {
    // maps an HTTP status and the caller's error context to a subscription error code
    private static int mapHttpStatus(int status, int error)
    {
        // Statuses not listed keep 1, and so do 409 or 412 with an unlisted error value.
        // getSubscriptionErrorMessage shows 1 as the network error.
        int ret = 1;
        switch (status) {
        case 200:
        case 201:
            ret = 0;
            break;
        case 400:
            ret = 7;
            break;
        case 401:
            // For example, a 401 with error 5 gives 33, the invitation-mail message, while the
            // same status with error 1 gives 16, the login message.
            if (error==5 || error==6) {
                ret = 33;
            } else {
                ret = 16;
            }
            break;
        case 404:
            if (error==2) {
                ret = 13;
            } else {
                ret = 17;
            }
            break;
        case 405:
            ret = 17;
            break;
        case 409:
            if (error==1) {
                ret = 10;
            }
            else if (error==3 || error==4) {
                ret = 11;
            }
            break;
        case 412:
            if (error==3 || error==4) {
                ret = 12;
            }
            else if (error==5 || error==6 || error==7 || error==8) {
                ret = 14;
            }
            else if (error==10) {
                ret = 34;
            }
            break;
        case 500:
            ret = 3;
            break;
        case 503:
            ret = 18;
            break;
        }
        return ret;
    }

    // maps a request result code to a subscription error code
    private static int mapResultCode(int code, int error)
    {
        // Result codes not listed map to 0, including 1, which send treats as a completed request,
        // so the HTTP status decides.
        int ret = 0;
        switch (code) {
        case 2:
        case 3:
        case 7:
            ret = 1;
            break;
        case 4:
            if (error==6 || error==5) {
                ret = 33;
            } else {
                ret = 16;
            }
            break;
        case 5:
            ret = 2;
            break;
        case 6:
            ret = 4;
            break;
        case 9:
            ret = 3;
            break;
        }
        return ret;
    }

    public static ApiResult send(HttpRequest2 httpRequest, ArrayList headers, String body, String action, int method, int subscriptionError) {
        // execute request
        ApiResult result = httpRequest.execute( new ApiRequest(method,
                                                             action,
                                                             headers,
                                                             body,
                                                             0,
                                                             new ArrayList(),
                                                             ""),
                                                1);

        int status = (Integer)result.status;
        ApiRequest req = (ApiRequest)result.value;
        // Without a request object there is no status code, so only the transport code is mapped
        // and the response is empty.
        if (req==null) {
            return new ApiResult(mapResultCode(status, subscriptionError), new HttpResponseData());
        }
        int code = req.getStatusCode();
        HttpResponseData response = null;
        // Only result 1 carries headers and body. The body parts are concatenated in order into
        // one string, and a null part array leaves it empty.
        if (status == 1) {
            ArrayList responseHeaders = req.getHeaders();
            String[] bodyParts = (String[])req.getBody();
            String responseBody = "";
            if (bodyParts != null) {
                for (String part : bodyParts) {
                    responseBody += part;
                }
            }
            response = new HttpResponseData(responseHeaders, responseBody, code);
        }
        else {
            response = new HttpResponseData();
        }

        // For example, result 1 maps to 0, and then HTTP 404 with error 2 gives 13, which has no
        // message case and shows as the unknown error. HTTP 200 or 201 gives 0 with the filled
        // response.
        int result0 = mapResultCode(status, subscriptionError);
        if (result0 != 0) {
            return new ApiResult(result0, response);
        }
        else
        {
            int result1 = mapHttpStatus(code, subscriptionError);
            if (result1 != 0) {
                return new ApiResult(result1, response);
            }
            else {
                return new ApiResult(0, response);
            }
        }
    }
}
