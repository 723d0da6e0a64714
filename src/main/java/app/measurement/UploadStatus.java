/*
 * Pairs each upload outcome with a fixed int code that getCode returns; UNKNOWN takes 0.
 */
package app.measurement;

// 1  SUCCESS   2  FAILURE   3  BACKOFF
public enum UploadStatus {
    UNKNOWN(0),
    SUCCESS(1),
    FAILURE(2),
    BACKOFF(3);

    private final int code;

    UploadStatus(int i) {
        this.code = i;
    }

    public final int getCode() {
        return this.code;
    }
}
