/*
 * Declares an empty abstract class that has no fields, constructors or methods.
 */
package com.taltero.mobile.core.keyboard;

public abstract class AbstractKeyboardHelper {
}
