/*
 * Declares an empty abstract class that adds no fields or methods.
 */
package com.taltero.mobile.core.common;

abstract public class AbstractInputStub {

}
