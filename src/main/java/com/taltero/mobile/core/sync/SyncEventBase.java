/*
 * Empty abstract base type; it declares no fields or methods.
 */
package com.taltero.mobile.core.sync;

public abstract class SyncEventBase {
}
