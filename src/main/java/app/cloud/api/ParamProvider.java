package app.cloud.api;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

/**
 * Pairs KProperty with a getter; get(param) takes one input and returns a value.
 */
public interface ParamProvider extends KProperty, Function1 {

    /**
     * 引数を指定して値を取得する.
     *
     * @param param 引数
     * @return 値
     */
    Object get(Object param);
}
