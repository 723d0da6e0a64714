/*
 * Sends one API request and reduces its outcome to a single error code paired with response data.
 * sendRequest runs the request and checks the transport result code first. The HTTP status is
 * consulted only when that code maps to 0, and a returned code of 0 means success.
 */
package app.mivitia;

import java.util.ArrayList;

import app.net.ApiRequest;
import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

public abstract class MiviTiaRequests {

    /**
     * 503 gives 25; 400, 403 and 404 give 26; 200 and 201 give 0; any other status, such as 302 or
     * 500, gives 24.
     */
    private static int toErrorFromHttpStatus(int status, int reqType) {
        int errType = 0;
        switch(status) {
        case 503:
            errType = 25;
            break;
        case 400:
        case 403:
        case 404:
            errType = 26;
            break;
        case 200:
        case 201:
            // success
            break;
        default:
            errType = 24;
            break;
        }
        return errType;
    }

    /**
     * Any result code without a case, 1 included, returns 0, which lets sendRequest go on to check
     * the HTTP status.
     */
    private static int toErrorFromResultCode(int resultCode, int reqType) {
        switch(resultCode) {
        case 3:
        case 4:
            return 21;
        case 5:
            return 22;
        case 6:
            return 27;
        case 2:
            return 26;
        case 7:
            return 23;
        case 9:
            return 24;
        }
        return 0;
    }

    public static ApiResult sendRequest(
            final HttpRequest2 req,
            final ArrayList prms,
            final String approxBody,
            final String feature,
            final int method,
            final int execType) {
        ApiResult ret;
        ApiRequest apiReq = new ApiRequest(method,
                feature,
                prms,
                approxBody,
                0,
                new ArrayList(),
                approxBody);
        if (execType == 1 ||
                execType == 2 ||
                execType == 3) {
            ret = req.execute(apiReq, 6);
        }
        else {
            ret = req.execute(apiReq, 1);
        }
        HttpResponseData resData = new HttpResponseData();

        int resultCode = (Integer)ret.status;
        ApiRequest res = (ApiRequest)ret.value;
        // Without a response object the HTTP status is never checked, and the returned data is the
        // empty HttpResponseData.
        if (res == null) {
            return new ApiResult(toErrorFromResultCode(resultCode, execType), resData);
        }
        int status = res.getStatusCode();
        // Headers and body are kept only for result code 1, even when the status is an error. The
        // body pieces are joined with nulls skipped, so {"ab", null, "c"} becomes "abc".
        if (resultCode == 1) {
            ArrayList headers = res.getHeaders();
            String[] approxBodies = (String[])res.getBody();
            String body = "";
            int len = approxBodies != null ? approxBodies.length : 0;
            for(int i = 0; i < len; i++) {
                body += approxBodies[i] != null ? approxBodies[i] : "";
            }
            resData = new HttpResponseData(headers, body, status);
        }
        // The result code takes precedence: code 6 with status 200 gives 27, while code 1 with
        // status 503 gives 25.
        int errType = toErrorFromResultCode(resultCode, execType);
        if (errType == 0) {
            errType = toErrorFromHttpStatus(status, execType);
        }
        if (errType != 0) {
            return new ApiResult(errType, resData);
        } else {
            return new ApiResult(0, resData);
        }
    }
}
