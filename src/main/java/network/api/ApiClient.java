package network.api;

import com.taltero.mobile.core.lma.LmaUtils;

import app.net.ApiResult;

/**
 * The premium lookup of a serial ("confirm_premium"). The code names no server for it, so no
 * request can be sent: every lookup ends in a connection error with premium false.
 */
public abstract class ApiClient {
    private static final int ERROR_NO_SERVER = 1;

    public static boolean isSuccess(int code) {
        return LmaUtils.isSuccess(code);
    }

    public static long resultCode(int code) {
        return LmaUtils.getItemId(code);
    }

    public static ApiResult send(String serial) {
        return new ApiResult(Integer.valueOf(ERROR_NO_SERVER), Boolean.FALSE);
    }
}
