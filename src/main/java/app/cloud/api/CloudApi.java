package app.cloud.api;

import kotlin.Function;
import kotlin.reflect.KCallable;

/**
 * Marker that joins KCallable and Function without adding members of its own.
 */
public interface CloudApi extends KCallable, Function {
}
