/*
 * Hands out candidate item views and, when recycling is on, tracks them in an active list and a
 * recycled list. obtainView prefers a recycled view, otherwise it builds one, and it pushes the
 * view onto the active list. recycleAll moves every active view to the recycled list. releaseView
 * only drops a view from the active list. All views share one marker drawer, created from the
 * first context's resources.
 */
package com.welralin.candidateview2;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import java.util.LinkedList;

public final class CandidateViewPool {

    private CandidateMarkerDrawer factory;

    private boolean recycling;

    private final LinkedList activeViews;

    private final LinkedList recycledViews;

    public CandidateViewPool() {
        this.recycling = true;
        this.activeViews = new LinkedList();
        this.recycledViews = new LinkedList();
    }

    public final CandidateItemView obtainView(Context context) {
        CandidateMarkerDrawer markerFactory;
        // 未生成の場合のみ新しいファクトリを生成する。
        markerFactory = this.factory;
        // The drawer is built once and kept. Later calls reuse it even if they pass a different
        // context.
        if (markerFactory == null) {
            Resources resources = context.getResources();
            markerFactory = new CandidateMarkerDrawer(resources);
        }

        // 自身のインスタンスが保持するファクトリを置き換える。
        if (this.factory == null) {
            this.factory = markerFactory;
        }
        // With recycling off, views are created fresh and not tracked.
        if (!this.recycling) {
            return new CandidateItemView(context, markerFactory);
        }
        if (!this.recycledViews.isEmpty()) {
            CandidateItemView recycled = (CandidateItemView) this.recycledViews.pop();
            this.activeViews.push(recycled);
            return recycled;
        }
        CandidateItemView created = new CandidateItemView(context, markerFactory);
        this.activeViews.push(created);
        return created;
    }

    public final void releaseView(final View view) {
        if (!this.recycling) {
            return;
        }
        if (view instanceof CandidateItemView) {
            // The view is not added to the recycled list, so a released view is never handed out
            // again.
            this.activeViews.remove(view);
        }
    }

    public final void recycleAll() {
        if (!this.recycling) {
            return;
        }
        this.recycledViews.addAll(this.activeViews);
        this.activeViews.clear();
    }

    public final void setRecycling(final boolean enabled) {
        this.recycling = enabled;
        // Turning recycling on empties both lists. Turning it off keeps them, but the other
        // methods stop touching them.
        if (enabled) {
            this.activeViews.clear();
            this.recycledViews.clear();
        }
    }
}
