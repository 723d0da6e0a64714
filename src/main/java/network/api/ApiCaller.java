package network.api;

import java.util.ArrayList;

import app.net.ApiRequest;
import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

/**
 * Sends one LMA API request through the given session and maps the outcome to a result code,
 * where 0 is success (LmaApi's API_RESULT_SUCCESSFUL). The value is always the response, empty
 * when nothing was read.
 */
public abstract class ApiCaller {
    // transport code of HttpRequest2.execute when a response was read
    private static final int TRANSPORT_OK = 1;
    private static final int ERROR_NETWORK = 1;
    private static final int ERROR_INTERNAL = 4;
    private static final int ERROR_SERVER = 5;

    public static ApiResult call(HttpRequest2 session, ArrayList headers, String body, String path, int method, int protocolId) {
        ApiResult result = session.execute(new ApiRequest(method, path, headers, body, 0, new ArrayList<>(), ""), 1);
        HttpResponseData response = new HttpResponseData();
        ApiRequest executed = (ApiRequest) result.value;
        int transport = ((Integer) result.status).intValue();
        if (executed == null || transport != TRANSPORT_OK) {
            return new ApiResult(Integer.valueOf(ERROR_NETWORK), response);
        }
        StringBuilder responseBody = new StringBuilder();
        String[] lines = (String[]) executed.getBody();
        if (lines != null) {
            for (String line : lines) {
                responseBody.append(line);
            }
        }
        int status = executed.getStatusCode();
        response = new HttpResponseData(executed.getHeaders(), responseBody.toString(), status);
        if (status == 200) {
            return new ApiResult(Integer.valueOf(0), response);
        }
        return new ApiResult(Integer.valueOf(status >= 500 ? ERROR_SERVER : ERROR_INTERNAL), response);
    }
}
