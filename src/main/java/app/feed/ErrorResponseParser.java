/*
 * Converts an error response body into an ApiResult holding a success flag and a numeric code.
 * Empty text gives success with 0, three known error values map to 1, 3 and 4, and any other value
 * is logged and gives 100. Text that is not valid JSON gives failure with 100.
 */
package app.feed;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiResult;

import com.taltero.mobile.core.common.LogHelper;

public abstract class ErrorResponseParser {
	public static ApiResult parseErrorResponse(String jsonTextContent, int param) {
		int code = 0;
		boolean success = true;
		// jsonTextContent must not be null; only the empty string takes this early return.
		if (jsonTextContent.length() == 0) {
			return new ApiResult(Boolean.valueOf(success), Integer.valueOf(code));
		} else {
			try {
				JSONObject jsonObj = new JSONObject(jsonTextContent);
				String str = jsonObj.getString("errors");
				// The whole errors text must match exactly, so a second entry or different spacing
				// falls through to code 100.
				if (str.equals("[\"SerialNumberMismatch\"]")) {
					code = 1;
				} else if (str.equals("[\"InvalidCapability\"]")) {
					code = 3;
				} else if (str.equals("[\"InvalidPrincipal\"]")) {
					code = 4;
				} else {
					String message = "parseErrorResponseStr : runtime unknown error : " + str;
					LogHelper.logInfoTagged("ATOK FEED", message);
					code = 100;
				}
			}
			catch (JSONException jsonE) {
				success = false;
				code = 100;
				String message = "parseErrorResponseStr : JSONException \n" + jsonE.getMessage();
				LogHelper.logWarningTagged("ATOK FEED", message);
			}
		}
		return new ApiResult(Boolean.valueOf(success), Integer.valueOf(code));
	}
}
