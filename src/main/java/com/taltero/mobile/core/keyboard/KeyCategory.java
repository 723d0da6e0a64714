/*
 * Lists seven key categories as plain constants, with no behaviour attached.
 */
package com.taltero.mobile.core.keyboard;

public enum KeyCategory {
    NORMAL,
    SPECIAL,
    TAB,
    SWITCH,
    HEAD,
    SYMBOL,
    KIGOU
}
