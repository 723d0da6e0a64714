/*
 * Holds a login ID and a password as mutable strings. Both start as empty strings rather than
 * null, so callers can read them before any setter runs.
 */
package cloud.garrobex;

public class Account2 {
    private String loginId;
    private String password;

    public Account2() {
        this.loginId = "";
        this.password = "";
    }

    public String getPassword() {
        return this.password;
    }

    public String getLoginId() {
        return this.loginId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }
}
