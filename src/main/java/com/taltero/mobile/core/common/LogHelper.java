/*
 * Provides static logging entry points for debug, info, warning, verbose and error messages,
 * optionally tagged with a caller or a cause. Every method ignores its arguments, writes nothing
 * and returns true, so these calls produce no output and have no side effects.
 */
package com.taltero.mobile.core.common;

public abstract class LogHelper {

	public static final boolean logDebugMessage(String message) {
		return true;
	}

	public static final boolean logDebugTagged(Object caller, String message) {
		return true;
	}

	public static final boolean logInfoMessage(String message) {
		return true;
	}

	public static final boolean logInfoTagged(Object caller, String message) {
		return true;
	}

	public static final boolean logWarningMessage(String message) {
		return true;
	}

	public static final boolean logWarningTagged(Object caller, String message) {
		return true;
	}

	public static final boolean logWarningWithCause(Object caller, String message, Throwable e) {
		return true;
	}

	public static final boolean logVerboseTagged(Object caller, String message) {
		return true;
	}

	public static final boolean logErrorTagged(Object caller, String message) {
		return true;
	}

	public static final boolean logErrorWithCause(Object caller, String message, Throwable e) {
		return true;
	}

	public static boolean logError(Exception e) {
		return true;
	}

	public static boolean logException(Exception e) {
		return true;
	}

	public static boolean logExceptionTagged(Object caller, Exception e) {
		return true;
	}
}
