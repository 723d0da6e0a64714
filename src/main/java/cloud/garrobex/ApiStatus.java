/*
 * Wraps an integer result code, where only zero counts as success.
 */
package cloud.garrobex;

public final class ApiStatus {
    public final int code;

    public ApiStatus(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return this.code == 0;
    }
}
