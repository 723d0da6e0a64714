/*
 * Two callbacks, each handed one int: one on select, one on focus.
 */
package com.welralin.candidateview2;

public interface SelectionListener {

    void onSelect(int i);

    void onFocus(int i);
}
