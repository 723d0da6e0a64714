package app.net;

/**
 * The result of a network or API call: a status (a result code or success flag) and the value
 * that goes with it.
 */
public class ApiResult<S, V> {

    public final S status;
    public final V value;

    public ApiResult(S status, V value) {
        this.status = status;
        this.value = value;
    }

    public ApiResult(S status) {
        this(status, null);
    }
}
