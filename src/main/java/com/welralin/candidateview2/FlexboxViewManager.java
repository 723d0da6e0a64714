/*
 * Flexbox layout manager that reports it can scroll both horizontally and vertically, whatever
 * flex direction it is given.
 */
package com.welralin.candidateview2;

import android.content.Context;

import com.google.android.flexbox.FlexboxLayoutManager;

public final class FlexboxViewManager extends FlexboxLayoutManager {
    FlexboxViewManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }
}
