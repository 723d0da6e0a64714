/*
 * Grid layout manager with horizontal orientation (0), no reversed layout and a given span count,
 * which reports it can scroll on both axes.
 */
package com.welralin.candidateview2;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class GridViewManager extends GridLayoutManager {
    GridViewManager(Context context, int spanCount) {
        super(context, spanCount, 0, false);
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
