/*
 * Declares an empty abstract base type with no members.
 */
package com.taltero.mobile.core.keyboard;

public abstract class KeyboardHostBase {
}
