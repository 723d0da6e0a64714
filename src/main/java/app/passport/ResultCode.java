/*
 * Immutable error code in which only 0 means success.
 */
package app.passport;

public final class ResultCode {
    public final int code;

    public ResultCode(int code2) {
        this.code = code2;
    }

    public boolean isSuccess() {
        return this.code == 0;
    }
}
