package callback;

import android.os.Handler;

/**
 * A result receiver that is called on its own handler's thread.
 */
public interface HandlerCallback {
    Handler getHandler();

    void deliver(Object result);
}
