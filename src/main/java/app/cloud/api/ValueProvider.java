package app.cloud.api;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;

/**
 * Pairs KProperty with a getter; get() takes no input and returns a value.
 */
public interface ValueProvider extends KProperty, Function0 {

    /**
     * 値を取得する.
     *
     * @return 値
     */
    Object get();
}
