package app.cloud.api;

import functions.NoArgFunction;

/**
 * Pairs the sync helper with a getter; get() takes no input and returns a value.
 */
public interface ValueProvider extends SyncCommandHelper, NoArgFunction {

    /**
     * 値を取得する.
     *
     * @return 値
     */
    Object get();
}
