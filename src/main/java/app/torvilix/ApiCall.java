/*
 * Sends one API request through a caller-supplied HttpRequest2 and turns the outcome into one
 * integer result code plus an HttpResponseData. The transport code from execute is mapped first,
 * and only when it maps to 0 is the HTTP status mapped, with apik choosing how 404 and 410 are
 * read. The returned value is always an HttpResponseData, so callers can cast it without checking,
 * even on failure.
 */
package app.torvilix;

import java.util.ArrayList;

import app.net.ApiRequest;
import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

public abstract class ApiCall {
    public static ApiResult sendRequest( HttpRequest2 http, ArrayList headers, String json, String api, int method, int apik ) {
        // リクエスト送信
        ApiResult apiresponse = http.execute( new ApiRequest(method, api, headers, json, 0, new ArrayList(), ""), 1);

        // Starts empty so that every return path, failures included, carries a non-null
        // HttpResponseData.
        HttpResponseData responseData = new HttpResponseData();
        int code = (int) apiresponse.status;
        ApiRequest response = (ApiRequest) apiresponse.value;

        // 応答なし
        if( response == null ) {
            return new ApiResult( mapResultCode( code ), responseData );
        }

        int httpStatus = response.getStatusCode();
        // Headers and body are kept only for transport code 1, and the body array parts are joined
        // with no separator.
        if( code == 1 ) {
            ArrayList respheaders = response.getHeaders();
            String[] resparray  = (String[]) response.getBody();
            String   respbody   = "";
            if( resparray != null ) {
                for( String line : resparray ) {
                    respbody += line;
                }
            }
            responseData = new HttpResponseData( respheaders, respbody, httpStatus );
        }

        // 通信結果の判定
        int apierror = mapResultCode( code );
        // Transport errors win over the HTTP status, e.g. transport code 4 returns 3 whatever
        // status was read.
        if (apierror != 0){
            return new ApiResult( apierror, responseData );
        }

        apierror = mapHttpStatus(httpStatus, apik);
        if (apierror != 0){
            return new ApiResult( apierror, responseData );
        }

        return new ApiResult( 0, responseData );

    }

    /**
     * 4 becomes 3; 2, 3, 5, 6 and 7 become 4; 9 becomes 5; 1 and every other code become 0,
     * meaning no transport error.
     */
    private static int mapResultCode(int code){
        int apiResultCode;
        switch (code) {
            case 4:
                apiResultCode = 3;
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                apiResultCode = 4;
                break;
            case 9:
                apiResultCode = 5;
                break;
            default:
                apiResultCode = 0;
                break;
        }
        return apiResultCode;

    }

    /**
     * Only 200 counts as success; other 2xx codes fall to the default 5. apik 3 or 4 turns 404
     * into 5 and 410 into 9, while any other apik gives 2 and 5, e.g. 404 with apik 0 gives 2.
     */
    private static int mapHttpStatus(int httpStatus,int apik){
        int apiResultCode;
        switch (httpStatus) {
            case 200:
                apiResultCode = 0;
                break;
            case 412:
                apiResultCode = 8;
                break;
            case 503:
                apiResultCode = 6;
                break;
            case 400:
                apiResultCode = 2;
                break;
            case 401:
                apiResultCode = 3;
                break;
            case 404:
                if( apik == 3 || apik == 4 ) {
                    apiResultCode = 5;
                } else {
                    apiResultCode = 2;
                }
                break;
            case 410:
                if( apik == 3 || apik == 4 ) {
                    apiResultCode = 9;
                } else {
                    apiResultCode = 5;
                }
                break;
            default:
                apiResultCode = 5;
                break;
        }
        return apiResultCode;
    }
}
