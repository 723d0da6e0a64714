/*
 * Binds a CandidateList to RecyclerView rows by turning each position into a CandidateInfo (text,
 * reading, mark, icon and flags) and pushing it into a CandidateItemView taken from the
 * CandidateViewPool. Background and text colours come from the current CandidateTheme when a view
 * is created, while icon and font sizes are reapplied on every bind, so setStyle only reaches
 * views made after it. The adapter alone keeps the selected position: bindHolder and bindSelection
 * copy it into each row's selected state, and selectPosition moves it between live rows. Touches
 * go to the subclass through onItemTouch with the row's adapter position.
 */
package com.welralin.candidateview2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class CandidateAdapter extends RecyclerView.Adapter {

    /**
     * Source of every row's text, reading, kind and flags; its size is the item count.
     */
    private final CandidateList candidateList;
    /**
     * Passed to every new view, and decides whether flex layout params are attached.
     */
    private final boolean vertical;
    private CandidateTheme style;
    private Float iconSize;
    private Float fontSize;
    private Drawable mivitiaIcon;
    /**
     * Keys are icon indexes written as decimal strings and values are drawables; an empty map
     * makes hasIcons false.
     */
    private Map iconMap;
    /**
     * Icon index per adapter position; -1, or a position past the end of the array, means no icon.
     */
    private int[] iconIndexes;
    /**
     * Adapter position of the selected row, or -1 for none.
     */
    private int selectedPosition;
    private final CandidateViewPool viewFactory;



    /**
     * Starts with a default theme, no icons and no icon or font size, so rows show no icon until
     * setIconIndexes and setIconMap are both called.
     */
    public CandidateAdapter(CandidateList candidateList, boolean vertical, int selectedPos, CandidateViewPool viewFactory) {
        Intrinsics.checkNotNullParameter(candidateList, "mValues");
        Intrinsics.checkNotNullParameter(viewFactory, "itemViewReusingFactory");


        this.candidateList = candidateList;
        this.vertical = vertical;
        this.selectedPosition = selectedPos;
        this.viewFactory = viewFactory;
        this.style = new CandidateTheme(0, 0, 0, 0, 0, 31, null);
        this.iconMap = MapsKt.emptyMap();
        this.iconIndexes = new int[0];
    }

    /**
     * Looks up position i in iconIndexes, then looks in the map under that index as a string; e.g.
     * iconIndexes {-1, 2} with i = 1 gives key "2", while i = 0 or i = 5 gives null. Bounds become
     * a square of iconSize cut to whole pixels (24.7 becomes 24), and are left as they are when no
     * size is set. The map's drawable is changed in place, so every row using one index shares one
     * bounds setting.
     */
    private final Drawable getIconDrawable(int i) {
        int[] indexes = this.iconIndexes;
        int iconIndex = -1;
        Drawable drawable = null;
        if (i >= 0 && i <= ArraysKt.getLastIndex(indexes)) {
            iconIndex = indexes[i];
        }
        if (iconIndex == -1) {
            return null;
        }
        Drawable icon = (Drawable) this.iconMap.get(String.valueOf(iconIndex));
        Float size = this.iconSize;
        Integer sizePx = size != null ? Integer.valueOf((int) size.floatValue()) : null;
        if (sizePx != null && icon != null) {
            icon.setBounds(0, 0, sizePx.intValue(), sizePx.intValue());
        }
        drawable = icon;
        return drawable;
    }

    /**
     * Resolves the kind from the list's code, and lets the kind supply the text, the reading and
     * the bracketed mark; hasInform comes from the list's own marked flag and hasMark from the
     * kind.
     */
    private final CandidateViewHolder.CandidateInfo buildInfo(int i) {
        Drawable drawable = getIconDrawable(i);
        CandidateKind.Companion companion = CandidateKind.Companion;
        String pangeaKind = candidateList.getPangeaKind(i);
        Intrinsics.checkNotNullExpressionValue(pangeaKind, "getPangeaKind(...)");
        CandidateKind kind = companion.fromCode(pangeaKind);
        // MIVITIA always shows the adapter's own icon and replaces any mapped one. That icon is
        // null until onCreateViewHolder has run.
        if (kind == CandidateKind.MIVITIA) {
            drawable = this.mivitiaIcon;
            Float size = this.iconSize;
            Integer sizePx = size != null ? Integer.valueOf((int) size.floatValue()) : null;
            if (sizePx != null) {
                if (drawable != null) {
                    drawable.setBounds(0, 0, sizePx.intValue(), sizePx.intValue());
                }
            }
        }
        return new CandidateViewHolder.CandidateInfo(kind.getFullText(candidateList, i), kind.getReading(candidateList, i), kind, kind.formatMark(candidateList, i), drawable, candidateList.isMarked(i), kind.isMarked());
    }

    /**
     * Colours are read from the theme at the time of the call, so views made earlier keep their
     * old colours. Entries are matched in order and the first match wins; a negative id matches
     * when that state is absent.
     */
    private final StateListDrawable createBackground() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{16842919}, new ColorDrawable(this.style.selectedBgColor));
        stateListDrawable.addState(new int[]{16842913}, new ColorDrawable(this.style.selectedBgColor));
        stateListDrawable.addState(new int[]{-16842913}, new ColorDrawable(this.style.backColor));
        stateListDrawable.addState(new int[]{16842908}, new ColorDrawable(this.style.backColor));
        return stateListDrawable;
    }

    /**
     * Same four state sets in the same order as the background, so text and background colours
     * switch together.
     */
    private final ColorStateList createTextColors() {
        return new ColorStateList(new int[][]{new int[]{16842919}, new int[]{16842913}, new int[]{-16842913}, new int[]{16842908}}, new int[]{this.style.selectedTextColor, this.style.selectedTextColor, this.style.normalTextColor, this.style.normalTextColor});
    }

    /**
     * Sets the view pressed when the masked action is 0, so the pressed drawable shows at once,
     * then leaves it to the subclass whether the event is consumed; bindHolder clears the pressed
     * flag again on rebind.
     */
    private static final boolean handleTouch(CandidateAdapter candidateAdapter, CandidateViewHolder viewHolder, View view, MotionEvent event) {
        Intrinsics.checkNotNullParameter(candidateAdapter, "this$0");
        Intrinsics.checkNotNullParameter(viewHolder, "$holder");
        if (event.getActionMasked() == 0) {
            view.setPressed(true);
        }
        return candidateAdapter.onItemTouch(event, viewHolder.getAdapterPosition());
    }

    /**
     * Skips views that are not CandidateItemView; null sizes are passed through as they are.
     */
    private final void applyFontSizes(View view) {
        CandidateItemView candidateItemView = view instanceof CandidateItemView ? (CandidateItemView) view : null;
        if (candidateItemView != null) {
            candidateItemView.setFontSizes(this.iconSize, this.fontSize);
        }
    }

    /**
     * Built and sized like a row view, but filled with empty text and the NORMAL kind instead of
     * list data, and not wrapped in a holder here.
     */
    public final View createPlaceholderView(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        CandidateItemView newCandidateView = newCandidateView(context);
        applyFontSizes(newCandidateView);
        newCandidateView.setInfo(new CandidateViewHolder.CandidateInfo("", "", CandidateKind.NORMAL, "", null, false, true));
        return newCandidateView;
    }

    /**
     * Depends only on the map, not on iconIndexes, so it can be true while no position shows an
     * icon.
     */
    public final boolean hasIcons() {
        return !this.iconMap.isEmpty();
    }

    /**
     * Uses smooth mode, so nothing is scrolled or focused; does nothing when no row is selected.
     */
    public final void clearSelection(RecyclerView recyclerView) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        selectPosition(recyclerView, -1, true);
    }

    /**
     * The modulo keeps the index inside the list, e.g. i = 7 with 5 items reads item 2. The touch
     * listener is replaced on each bind so the lambda captures the current holder.
     */
    public void bindHolder(CandidateViewHolder holder, int i) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.setInfo(buildInfo(i % this.candidateList.size()));
        holder.itemView.setOnTouchListener((view, motionEvent) -> {
            return CandidateAdapter.handleTouch(this, holder, view, motionEvent);
        });
        View itemView = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        applyFontSizes(itemView);
        // Selected and pressed state are reset on every bind because a recycled view keeps the
        // state of the row it showed before.
        holder.itemView.setSelected(this.selectedPosition == i);
        holder.itemView.setPressed(false);
    }

    @Override
    public CandidateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Reloaded on every holder creation. All MIVITIA rows then share whichever instance was
        // loaded last.
        this.mivitiaIcon = ContextCompat.getDrawable(parent.getContext(), DrawableResources.mivitia_icon);
        Context context = parent.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        return new CandidateViewHolder(newCandidateView(context));
    }

    /**
     * @return true when you *have processed* the event, false if you have not.
     */
    protected abstract boolean onItemTouch(MotionEvent event, int idx);

    /**
     * Reached from onViewAttachedToWindow; the adapter position is read at attach time, so a row
     * whose selection changed while it was detached shows the current state.
     */
    public void bindSelection(CandidateViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        super.onViewAttachedToWindow(holder);
        holder.itemView.setSelected(this.selectedPosition == holder.getAdapterPosition());
    }

    /**
     *   @param smooth when true only the selected state of the views changes;
     *                 if false, the newly selected view is put into focus, or the list is scrolled
     *                 to it when it has no view yet.
     */
    public final void selectPosition(RecyclerView recyclerView, int position, boolean smooth) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        int i = this.selectedPosition;
        if (i == position) {
            return;
        }
        // Only positions inside the list or -1 are accepted; anything else, e.g. 5 in a list of 4,
        // leaves the selection unchanged.
        boolean inRange = false;
        if (position >= 0 && position < getItemCount()) {
            inRange = true;
        }
        if (inRange || position == -1) {
            int previousPosition = this.selectedPosition;
            this.selectedPosition = position;
            // Only rows that have a live view are updated here; other rows pick up the state later
            // in bindHolder or bindSelection.
            RecyclerView.ViewHolder previousHolder = recyclerView.findViewHolderForAdapterPosition(previousPosition);
            View previousView = previousHolder != null ? previousHolder.itemView : null;
            if (previousView != null) {
                previousView.setSelected(false);
            }
            if (inRange) {
                RecyclerView.ViewHolder newHolder = recyclerView.findViewHolderForAdapterPosition(position);
                View newView = newHolder != null ? newHolder.itemView : null;
                if (newView != null) {
                    newView.setSelected(true);
                }
                if (!smooth) {
                    if (newView != null) {
                        recyclerView.requestChildFocus(newView, newView);
                    } else {
                        recyclerView.scrollToPosition(position);
                    }
                }
            }
        }
    }

    /**
     * Takes effect for rows bound after the call, because icon bounds and view sizes are applied
     * during binding.
     */
    public final void setIconSize(Float size) {
        this.iconSize = size;
    }

    /**
     * Indexed by adapter position; positions past the end of the array get no icon.
     */
    public final void setIconIndexes(int[] iconIndexes) {
        Intrinsics.checkNotNullParameter(iconIndexes, "iconIndexes");
        this.iconIndexes = iconIndexes;
    }

    public final void setIconMap(Map iconMap) {
        Intrinsics.checkNotNullParameter(iconMap, "iconMap");
        this.iconMap = iconMap;
    }

    /**
     * Like the icon size, reaches a view only when it is next bound or built.
     */
    public final void setFontSize(Float size) {
        this.fontSize = size;
    }

    public final void setStyle(CandidateTheme colorTheme) {
        Intrinsics.checkNotNullParameter(colorTheme, "<set-?>");
        this.style = colorTheme;
    }

    @Override
    public int getItemCount() {
        return this.candidateList.size();
    }


    /**
     * Used for both holders and placeholder views. Each call gets a fresh background and text
     * colours from the current theme. The flex layout params with grow 1 are attached only in
     * vertical mode, and the view is never focusable.
     */
    protected final CandidateItemView newCandidateView(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        final CandidateItemView newView = this.viewFactory.obtainView(context);
        ViewCompat.setBackground(newView, createBackground());
        newView.setVertical(this.vertical);

        if (this.vertical) {
            FlexboxLayoutManager.LayoutParams lp_flex  = new FlexboxLayoutManager.LayoutParams(-2, -2);
            lp_flex.setFlexGrow(1.0f);
            newView.setLayoutParams(lp_flex);
        }

        newView.setTextColor(this.createTextColors());
        newView.setFocusable(false);

        return newView;
    }

    ///
    /// RecyclerView.Adapter
    ///

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Every holder here comes from onCreateViewHolder, so the cast holds.
        bindHolder((CandidateViewHolder) holder, i);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Selection is applied again on attach, not only on bind.
        bindSelection((CandidateViewHolder) holder);
    }

}
