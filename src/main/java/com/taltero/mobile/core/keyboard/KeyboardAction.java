/*
 * Empty abstract base type with no fields, methods or behaviour of its own.
 */
package com.taltero.mobile.core.keyboard;

public abstract class KeyboardAction {
}
