/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.taltero.mobile.core.service;

public abstract class AbstractBase {
}
