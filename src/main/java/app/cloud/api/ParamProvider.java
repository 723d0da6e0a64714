package app.cloud.api;

import functions.OneArgFunction;

/**
 * Pairs the sync helper with a getter; get(param) takes one input and returns a value.
 */
public interface ParamProvider extends SyncCommandHelper, OneArgFunction {

    /**
     * 引数を指定して値を取得する.
     *
     * @param param 引数
     * @return 値
     */
    Object get(Object param);
}
