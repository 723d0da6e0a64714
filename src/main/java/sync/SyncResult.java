package sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Result of a TorviLix fetch or receive. statusCode is the cloud result code (0 success, 11 no
 * token, 13 token expired, others as CloudUtils.getErrorMessage); errorCode is the first
 * dictionary result code the server refused (as ErrorMessages.getErrorText); contents are the
 * DicStateItems.
 */
public final class SyncResult {
    public final int statusCode;
    public final int errorCode;
    public final List contents;

    public SyncResult(int statusCode) {
        this(statusCode, 0, new ArrayList());
    }

    public SyncResult(int statusCode, int errorCode, List contents) {
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.contents = Collections.unmodifiableList(contents);
    }

    public boolean isSuccess() {
        return statusCode == 0 && errorCode == 0;
    }

    /** True when a dictionary is new or changed on the server. */
    public boolean isUpdated() {
        for (final Iterator it = contents.iterator(); it.hasNext();) {
            final int state = ((DicStateItem) it.next()).getState();
            if (state == 3 || state == 4) {
                return true;
            }
        }
        return false;
    }

    public boolean isTokenInvalid() {
        return statusCode == 13;
    }

    public boolean isTokenNotFound() {
        return statusCode == 11;
    }

    public boolean hasStatusError() {
        return statusCode != 0;
    }

    public boolean hasError() {
        return errorCode != 0;
    }
}
