/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.taltero.mobile.core.theme;

public abstract class BaseTheme {}
