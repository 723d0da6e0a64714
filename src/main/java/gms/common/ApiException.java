/*
 * The message is the status code, a colon, and then the status message, or empty text when that is
 * null; for example, code 7 with no message gives "7: ".
 */
package gms.common;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception {
    protected final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.status = status;
    }

    public Status getStatus() {
        return this.status;
    }
}
