/*
 * Empty abstract base class that declares no members, so subclasses inherit only Object.
 */
package com.taltero.mobile.core.service;

public abstract class AbstractServiceHelper {
}
