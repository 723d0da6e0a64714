package com.taltero.mobile.core.common;

/**
 * Placeholder base class.
 */
public abstract class PlaceholderBaseB {
}
