/*
 * Immutable login result holding two strings, a server time, a validity and a renewable flag. The
 * no-argument form gives empty strings, zeros and false.
 */
package cloud.garrobex;

public final class AuthToken {
    private final String serial;
    private final String token;
    private final long serverTime;
    private final long validity;
    private final boolean renewable;

    public AuthToken() {
        this.serial = "";
        this.token = "";
        this.serverTime = 0;
        this.validity = 0;
        this.renewable = false;
    }

    public AuthToken(String serial, String token, long serverTime, long validity, boolean renewable) {
        this.serial = serial;
        this.token = token;
        this.serverTime = serverTime;
        this.validity = validity;
        this.renewable = renewable;
    }

    /**
     * Returns the token field; tokens built by AuthClient hold the login ID there.
     */
    public String getSerial() {
        return this.token;
    }

    /**
     * Returns the serial field, which AuthClient fills with the token from the login response.
     */
    public String getToken() {
        return this.serial;
    }
}
