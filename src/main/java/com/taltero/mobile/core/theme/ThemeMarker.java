/*
 * An empty abstract class with no fields or methods to inherit.
 */
package com.taltero.mobile.core.theme;

public abstract class ThemeMarker {
}
