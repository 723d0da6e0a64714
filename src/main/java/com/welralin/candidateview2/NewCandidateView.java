/*
 * A RecyclerView that shows conversion candidates or predictions from one shared CandidateList.
 * Vertical scrolling uses flexbox rows; horizontal scrolling uses a grid of getRowCount rows.
 * Changing the scroll direction rebuilds the adapter and the layout manager together, then
 * reapplies the stored style, icon map and icon indexes. setCandidateStyle must run before
 * anything that reads style or sampleItemView. Touches reach this view through
 * TouchAwareCandidateAdapter, which records the touched index and feeds the event to the gesture
 * detector; taps and long presses then go to the tap listener. Page moves and focus moves pass
 * relative offsets to the subclass's scrollToCandidate.
 */
package com.welralin.candidateview2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.NotImplementedError;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class NewCandidateView extends RecyclerView implements CandidateController {
    public enum CandidateDisplayType {
        FULL(0),
        HYOKI_ONLY(1);


        private final int value;

        CandidateDisplayType(int i) {
            this.value = i;
        }

        private static final EnumEntries<CandidateDisplayType> lookup = EnumEntriesKt.enumEntries(values());

    }

    public enum ScrollDirection {
        VERTICAL(0),
        HORIZONTAL(2);

        private final int value;

        ScrollDirection(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

        private static final EnumEntries<ScrollDirection> lookup = EnumEntriesKt.enumEntries(values());

    }

    /**
     * Decides the layout manager, divider orientation, edge effects and whether page moves act;
     * change it only through setScrollDirection so that the adapter and layout manager are
     * rebuilt.
     */
    protected ScrollDirection scrollDirection = ScrollDirection.VERTICAL;

    private CandidateAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private DividerItemDecoration itemDecoration;

    /**
     * A single list shared with every adapter this view creates; it is changed in place and never
     * replaced.
     */
    private final CandidateList candidates = new CandidateList();
    /**
     * Size of the list after the last new conversion in setCandidates; -1 after reset or
     * setPredictions.
     */
    private int nonCloudCandidates = -1;

    private final int candidateDividerSize = getResources()
            .getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_divider_size);
    private final int accessorySize = getResources()
            .getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.accessory_button_size);
    private final int appendAccessorySize = getResources()
            .getDimensionPixelSize(
                    com.welralin.atokmobile2.pv.service.R.dimen.accessory_button_size_with_one_side_padding);
    private final int accessoryDividerSize = getResources()
            .getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.accessory_divider_size);
    /**
     * This must stay below the two sizes it adds, because field initialisers run in declaration
     * order.
     */
    private int itemSpacing = accessorySize + accessoryDividerSize;

    protected CandidateStyle style;

    /**
     * Focused candidate position; -1 means no focus, which show sets and normalizeIndex checks.
     */
    private int currentIndex = -1;

        /**
         * Share of the normal text size used as the candidate font size, capped at textMargin in
         * setCandidateStyle.
         */
        private final float candidateRatio = 0.6f;

    private final float textMargin = getResources()
            .getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.text_margin);

    private SelectionListener tapListener;

    /**
     * Built by setCandidateStyle and only measured, never added to the view; getPreferredRowHeight
     * needs it to exist.
     */
    private View sampleItemView;

    private CandidateViewPool itemViewFactory;

    public NewCandidateView(Context context) {
        this(context, null);
    }

    public NewCandidateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
    }

    /**
     * Default-argument constructor: bit 2 of mask drops attrs, and bit 4 swaps defStyleAttr for
     * the recyclerViewStyle attribute. The two-argument constructor passes mask 4, so attrs is
     * kept and the style attribute replaces 0.
     */
    public NewCandidateView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr, int mask, DefaultConstructorMarker constructorMarker) {
        this(
                context,
                (mask & 2) != 0 ? null : attrs,
                (mask & 4) != 0 ? com.welralin.atokmobile2.pv.service.R.attr.recyclerViewStyle : defStyleAttr);
    }

    public NewCandidateView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Starting with an empty prediction list gives the first adapter a valid, empty list to
        // bind.
        candidates.setPredictions(new String[]{});
        itemViewFactory = new CandidateViewPool();
        updateAdapterAndLayout();

        // gestureListener is a field initialiser, so it is already set here even though it is
        // declared further down.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(
                    RecyclerView view,
                    int direction) {

                // Only edges along the scroll direction get the default effect.
                boolean isVerticalDirection = (scrollDirection == ScrollDirection.VERTICAL);
                // RecyclerView passes 1 for the top edge and 3 for the bottom edge. Top and bottom
                // get the normal glow only when scrolling vertically, left and right only when
                // scrolling horizontally, and every other edge gets a BlankEdgeEffect.
                boolean isVerticalEdge = direction == 1 || direction == 3;

                if (isVerticalDirection == isVerticalEdge) {
                    EdgeEffect e = super.createEdgeEffect(view, direction);
                    return e;
                }

                Context context = view.getContext();
                return new BlankEdgeEffect(context);
            }
        });

        setFocusable(false);

        RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setChangeDuration(100L);
            itemAnimator.setMoveDuration(70L);
        }

        // Adapter changes are not taken to change this view's own size.
        setHasFixedSize(true);
        // Up to 100 spare holders of view type 0 are kept for reuse.
        getRecycledViewPool().setMaxRecycledViews(0, 100);
    }


    protected final CandidateViewPool getItemViewReusingFactory() {
        return this.itemViewFactory;
    }

    protected final void setItemViewReusingFactory(CandidateViewPool candidateViewPool) {
        this.itemViewFactory = candidateViewPool;
    }

    /**
     * Builds the divider for the current direction, colored with style.theme.lineColor, so style
     * must be set first. A LayerDrawable resource keeps its other layers and has its
     * candidate_divider_line layer replaced by a square of candidateDividerSize. Any other
     * resource is dropped in favour of that plain square.
     */
    private Drawable createDivider() {
        Drawable baseDivider;
        if (scrollDirection == ScrollDirection.VERTICAL) {
            baseDivider = ContextCompat.getDrawable(getContext(),
                    DrawableResources.candidate_vertical_divider);
        } else {
            baseDivider = ContextCompat.getDrawable(getContext(),
                    DrawableResources.candidate_horizontal_divider);
        }

        if (!(baseDivider instanceof LayerDrawable)) {
            return new GradientDrawable() {
                {
                    setSize(candidateDividerSize, candidateDividerSize);
                    setColor(style.theme.lineColor);
                }
            };
        }

        LayerDrawable divider = (LayerDrawable) baseDivider;
        int i = ViewIdResources.candidate_divider_line;

        Drawable drawable = new GradientDrawable() {
            {
                setSize(candidateDividerSize, candidateDividerSize);
                setColor(style.theme.lineColor);
            }
        };
        divider.setDrawableByLayerId(i, drawable);


        return baseDivider;
    }

    protected int getItemSpacing() {
        return itemSpacing;
    }

    /**
     * The pool is told to recycle only in vertical mode before the adapter receives it; subclasses
     * can override this to supply a different adapter.
     */
    protected CandidateAdapter createAdapter(boolean isVerticalDirection) {
        this.itemViewFactory.setRecycling(isVerticalDirection);

        return new TouchAwareCandidateAdapter(
                isVerticalDirection,
                this,
                candidates,
                currentIndex,
                itemViewFactory
        );
    }

    /**
     * Vertical gives a flexbox manager with wrap 1, a flex direction from the enum value (0 for
     * VERTICAL) and FLEX_START justification. Horizontal gives a grid whose spans are getRowCount
     * rows, 2 by default.
     */
    private final RecyclerView.LayoutManager createViewManager(Context context) {
        if (scrollDirection == ScrollDirection.VERTICAL) {
            FlexboxViewManager fManager = new FlexboxViewManager(context);

            fManager.setFlexWrap(1);
            fManager.setFlexDirection(scrollDirection.getValue());
            fManager.setAlignItems(4);

            if (scrollDirection == ScrollDirection.VERTICAL) {
                fManager.setJustifyContent(JustifyContent.FLEX_START);
            }

            return fManager;
        } else {
            int rowCount = getRowCount();

            GridViewManager gManager = new GridViewManager(context, rowCount);
            return gManager;
        }
    }

    /**
     * Both the adapter and the layout manager are replaced and the old ones are dropped, so
     * per-adapter settings must be applied again, as setScrollDirection does.
     */
    private void updateAdapterAndLayout() {
        boolean isScrollDirectionVertical = (scrollDirection == ScrollDirection.VERTICAL);

        adapter = createAdapter(isScrollDirectionVertical);

        Context context = getContext();

        layoutManager = createViewManager(context);

        setAdapter(adapter);
        setLayoutManager(layoutManager);
    }

    /**
     * Only a vertical flexbox layout is touched; each refresh resets its justification to
     * FLEX_START.
     */
    private void updateLayoutDirection() {
        if (scrollDirection != ScrollDirection.VERTICAL) {
            return;
        }

        if (!(layoutManager instanceof FlexboxLayoutManager)) {
            return;
        }

        FlexboxLayoutManager l = ((FlexboxLayoutManager) layoutManager);
        l.setJustifyContent(JustifyContent.FLEX_START);
    }

    /**
     * The previous decoration is removed first, otherwise each style change would add another
     * divider. This needs style, since createDivider reads its theme.
     */
    private void updateItemDecoration() {
        if (itemDecoration != null) {
            removeItemDecoration(itemDecoration);
        }

        DividerItemDecoration it;
        switch (scrollDirection) {
            case VERTICAL:
                it = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                break;
            case HORIZONTAL:
                it = new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        it.setDrawable(createDivider());
        itemDecoration = it;

        addItemDecoration(itemDecoration);
    }

    private void setAnimationEnabled(boolean animationEnabled) {
        throw new NotImplementedError(new StringBuilder().append("An operation is not implemented: ")
                .append("未実装").toString());
    }

    private void setArrowColor(Color arrowColor) {
        throw new NotImplementedError(new StringBuilder().append("An operation is not implemented: ")
                .append("未実装").toString());
    }

    protected final boolean isAdapterEmpty() {
        return adapter.getItemCount() == 0;
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);

        // After RecyclerView's own handling, each detached child goes back to itemViewFactory.
        itemViewFactory.releaseView(child);
    }

    /**
     * True only for a vertical flexbox whose wrap is 0; createViewManager sets wrap 1, so this
     * stays false unless the wrap is changed elsewhere.
     */
    protected final boolean isSingleLine() {
        if (scrollDirection == ScrollDirection.HORIZONTAL) {
            return false;
        }

        if (!(layoutManager instanceof FlexboxLayoutManager)) {
            return false;
        }

        FlexboxLayoutManager l = (FlexboxLayoutManager) layoutManager;
        return (l.getFlexWrap() == 0);
    }

    protected boolean isVisible() {
        return (getVisibility() == View.VISIBLE);
    }

    protected abstract boolean scrollToCandidate(int offset);

    /**
     * Pages forward only in a horizontal grid that shows candidates; in any other mode, direction
     * or layout it does nothing. Every path returns true.
     */
    protected final boolean moveToNextPage() {
        if (candidates.getMode() != CandidateList.ListMode.CANDIDATE) {
            return true;
        }

        if (scrollDirection == ScrollDirection.VERTICAL) {
            return true;
        }

        if (!(layoutManager instanceof GridLayoutManager)) {
            return true;
        }

        GridLayoutManager l = (GridLayoutManager) layoutManager;

        int lastVisibleChild = l.findLastVisibleItemPosition();
        if (lastVisibleChild == -1) {
            return true;
        }

        // When the last candidate is already visible, the offset -currentIndex moves focus back to
        // index 0.
        if (lastVisibleChild == adapter.getItemCount() - 1) {
            scrollToCandidate(-currentIndex);
        } else {
            RecyclerView.ViewHolder h = findViewHolderForAdapterPosition(lastVisibleChild);

            View v;
            if (h != null) {
                v = h.itemView;
            } else {
                v = null;
            }

            if (v != null) {
                // Scrolls by the last visible item's right edge minus this view's left, which
                // brings the following items into view.
                scrollBy(v.getRight() - getLeft(), 0);
            }

            // Example: last visible 7 and currentIndex 3 give position 8 and offset 5. The adapter
            // selects 8 before scrollToCandidate gets the relative offset.
            int offsetPosition = lastVisibleChild + 1;
            int offset = offsetPosition - currentIndex;
            adapter.selectPosition(this, offsetPosition, true);
            scrollToCandidate(offset);
        }

        return true;
    }

    /**
     * Backward counterpart of moveToNextPage. rowCount is subtracted from the first visible
     * position because the grid fills each column with rowCount items, so the target is in the
     * column before.
     */
    protected final boolean moveToPreviousPage(int rowCount) {
        if (candidates.getMode() != CandidateList.ListMode.CANDIDATE) {
            return true;
        }

        if (scrollDirection == ScrollDirection.VERTICAL) {
            return true;
        }

        if (!(layoutManager instanceof GridLayoutManager)) {
            return true;
        }

        GridLayoutManager l = (GridLayoutManager) layoutManager;

        int firstVisibleChild = l.findFirstVisibleItemPosition();
        if (firstVisibleChild == -1) {
            return true;
        }

        // At the start it jumps to the last candidate. Example: 20 candidates and currentIndex 2
        // give offset 17.
        if (firstVisibleChild == 0) {
            scrollToCandidate(getCandidatesSize() - 1 - currentIndex);
        } else {
            RecyclerView.ViewHolder h = findViewHolderForAdapterPosition(firstVisibleChild);

            View v;
            if (h != null) {
                v = h.itemView;
            } else {
                v = null;
            }

            if (v != null) {
                // The amount is left edge minus right edge, so it is negative and the content
                // scrolls back.
                scrollBy(v.getLeft() - getRight(), 0);
            }

            // Example: first visible 10, rowCount 2 and currentIndex 11 give position 8 and offset
            // -3.
            int offsetPosition = firstVisibleChild - rowCount;
            int offset = offsetPosition - currentIndex;
            adapter.selectPosition(this, offsetPosition, true);
            scrollToCandidate(offset);
        }

        return true;
    }

    /**
     * Only prediction lists react, by passing offset 1 to scrollToCandidate; candidate lists are
     * left as they are.
     */
    @Override
    public void hideCandidates() {
        if (candidates.getMode() == CandidateList.ListMode.PREDICTION) {
            scrollToCandidate(1);
        }
    }

    /**
     * Swapping in the same adapter with view removal makes every visible item bind again from the
     * candidate list.
     */
    protected final void notifyCandidatesChanged() {
        swapAdapter(this.adapter, true);
    }

    /**
     * Vertical does a plain scroll to the position. Horizontal puts the item flush at the start
     * with offset 0, and does nothing if the manager is not a grid.
     */
    protected final void scrollToIndex(int index) {
        switch (scrollDirection) {
            case VERTICAL:
                scrollToPosition(index);
                break;
            case HORIZONTAL:
                if (layoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager) layoutManager).scrollToPositionWithOffset(index, 0);
                }
                break;
        }
    }

    @Override
    public void updatePredictions(String[] predictions) {
        // Each prediction is appended and reported as inserted at its new last position, so items
        // already shown are not rebound.
        for (String p : predictions) {
            candidates.add(p);
            adapter.notifyItemInserted(candidates.size() - 1);
        }

        refreshCandidates(true, false);
    }

    /**
     * Turns a requested focus move into an offset, or null to ignore it. For an empty list or
     * index 0, prediction mode gives null; otherwise only the sign is kept, as -1 or 1, with 0
     * becoming 1. With no focus (currentIndex < 0), a backward move sets currentIndex to 0 and
     * keeps the offset, while any forward move returns 1. Example: currentIndex -1 and index 3
     * give 1; index -2 sets currentIndex 0 and gives -2.
     */
    protected final Integer normalizeIndex(int index) {
        if (candidates.isEmpty() || index == 0) {
            if (candidates.getMode() == CandidateList.ListMode.PREDICTION) {
                return null;
            } else {
                index = (index < 0) ? -1 : 1;
            }
        }

        if (currentIndex < 0) {
            if (index < 0) {
                currentIndex = 0;
            } else {
                currentIndex = -1;
                return 1;
            }
        }

        return index;
    }

    protected final int getAccessoryDividerSize() {
        return accessoryDividerSize;
    }

    protected final int getAccessorySize() {
        return accessorySize;
    }

    protected final int getAppendAccessorySize() {
        return appendAccessorySize;
    }

    protected final CandidateList getCandidates() {
        return candidates;
    }

    public final int getCandidatesSize() {
        return candidates.size();
    }

    protected final int getCurrentIndex() {
        return currentIndex;
    }

    protected final GestureDetectorCompat getGestureDetector() {
        return gestureDetector;
    }

    protected final int getNonCloudCandidates() {
        return nonCloudCandidates;
    }

    @Override
    public int getPredictFocus() {
        return currentIndex;
    }

    /**
     * Measures the placeholder with both specs in UNSPECIFIED mode (0), so the width is only a
     * hint; vertical layouts add the divider size. Call this only after setCandidateStyle has
     * created sampleItemView.
     */
    protected final int getPreferredRowHeight() {
        sampleItemView.measure(
                View.MeasureSpec.makeMeasureSpec(getWidth(), 0),
                View.MeasureSpec.makeMeasureSpec(0, 0));

        int d = ((scrollDirection == ScrollDirection.VERTICAL) ? candidateDividerSize : 0);
        return sampleItemView.getMeasuredHeight() + d;
    }

    /**
     * Span count of the horizontal grid, read only when the layout manager is built; subclasses
     * may override it.
     */
    protected int getRowCount() {
        return 2;
    }

    protected final CandidateStyle getStyle() {
        return style;
    }

    protected final int getTouchedCandidateIndex() {
        return touchedCandidateIndex;
    }

    /**
     * Only nonCloudCandidates is cleared; the candidates and focus are kept.
     */
    @Override
    public void reset() {
        nonCloudCandidates = -1;
    }

    /**
     * First resets flexbox justification. A visible view then reselects currentIndex in the
     * adapter; a hidden one clears the selection.
     */
    protected final void refreshCandidates(boolean reset, boolean clearSelection) {
        updateLayoutDirection();

        if (isVisible()) {
            adapter.selectPosition(this, currentIndex, false);
        } else {
            adapter.clearSelection(this);
        }
    }

    /**
     * Prediction lists pass offset -1 to scrollToCandidate; candidate lists are untouched.
     */
    @Override
    public void dismiss() {
        if (candidates.getMode() == CandidateList.ListMode.PREDICTION) {
            scrollToCandidate(-1);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        itemViewFactory.recycleAll();
    }

    @Override
    public void show() {
        // Focus is cleared to -1 before the refresh, so the adapter is asked to select position
        // -1.
        currentIndex = -1;
        refreshCandidates(true, true);
    }

    protected final void setCandidateDisplayType(CandidateDisplayType candidateDisplayType) {

    }

    /**
     * The icons are stored so that setScrollDirection can apply them to a rebuilt adapter.
     */
    protected final void setCandidateIcons(int[] icons) {
        candidateIcons = icons;
        adapter.setIconIndexes(icons);
    }

    /**
     * Font size is 0.6 times the normal text size, capped at textMargin: a normal size of 40 gives
     * 24, or textMargin if that is smaller. The measuring placeholder and the divider decoration
     * are both rebuilt, because both depend on the style.
     */
    protected final void setCandidateStyle(CandidateStyle style) {
        setStyle(style);
        setBackgroundColor(style.theme.backColor);

        adapter.setStyle(style.theme);
        adapter.setIconSize(style.normalTextSize);

        float fontSize = style.normalTextSize * candidateRatio;

        adapter.setFontSize(
                (fontSize > textMargin) ? textMargin : fontSize);

        sampleItemView = adapter.createPlaceholderView(getContext());

        updateItemDecoration();
    }

    @Override
    public void setCandidates(String sourceText, String[] candiesText, int[] costs, int focus,
                              boolean isSameConversion) {

        // Source text equal to the current list's counts as the same conversion even if the caller
        // said otherwise, so the list is not rebuilt.
        if (TextUtils.equals(sourceText, candidates.getSourceText())) {
            isSameConversion = true;
        }

        // focus is applied whether or not the list changes.
        currentIndex = focus;

        if (!isSameConversion) {
            candidates.setCandidates(sourceText, candiesText, costs);
            notifyCandidatesChanged();
        }

        refreshCandidates(!isSameConversion, false);

        if (!isSameConversion) {
            // Read after the list is replaced, so it counts the new candidates.
            nonCloudCandidates = getCandidatesSize();
        }
    }

    protected final void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    protected final void setIconMap(Map<String, ? extends Drawable> iconMap) {
        this.iconMap = iconMap;
        adapter.setIconMap(iconMap);
    }


    protected final void setNonCloudCandidates(int nonCloudCandidates) {
        this.nonCloudCandidates = nonCloudCandidates;
    }

    /**
     * With invisibleChange the list is kept but focus still moves; nonCloudCandidates is cleared
     * in both cases.
     */
    @Override
    public void setPredictions(String[] predictions, int index, boolean invisibleChange) {
        currentIndex = index;

        if (!invisibleChange) {
            candidates.setPredictions(predictions);
            notifyCandidatesChanged();
        }

        refreshCandidates(!invisibleChange, true);
        nonCloudCandidates = -1;
    }

    /**
     * A new adapter has no style or icons, so the stored style, iconMap and candidateIcons are
     * applied to it again; reapplying the style also rebuilds the dividers for the new direction.
     */
    protected final void setScrollDirection(ScrollDirection direction) {
        this.scrollDirection = direction;

        updateAdapterAndLayout();

        if (style != null) {
            setCandidateStyle(style);
        }
        if (iconMap != null) {
            adapter.setIconMap(iconMap);
        }
        if (candidateIcons != null) {
            adapter.setIconIndexes(candidateIcons);
        }
    }

    protected final void setStyle(CandidateStyle style) {
        this.style = style;
    }

    public final void setTapListener(SelectionListener candidateTapListener) {
        this.tapListener = candidateTapListener;
    }

    protected final void setTouchedCandidateIndex(int touchedCandidateIndex) {
        this.touchedCandidateIndex = touchedCandidateIndex;
    }

    private final GestureDetectorCompat gestureDetector;

    /**
     * Set by the adapter on each item touch; -1 until the first touch.
     */
    private int touchedCandidateIndex = -1;
    private int pressedIndex = -1;
    private int[] candidateIcons;
    private Map<String, ? extends Drawable> iconMap;
    /**
     * onDown takes the index that TouchAwareCandidateAdapter stored just before passing on the
     * event. A long press sends it to onFocus and a tap up sends it to onSelect. Resetting it to
     * -1 lets one gesture fire at most one callback.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(
                                MotionEvent e) {
                    pressedIndex = getTouchedCandidateIndex();
                    return true;
                }

                @Override
                public void onLongPress(
                                MotionEvent e) {
                    if (pressedIndex != -1) {
                        SelectionListener l = tapListener;
                        if (l != null) {
                            l.onFocus(pressedIndex);
                        }
                        pressedIndex = -1;
                    }
                }

                @Override
                public boolean onSingleTapUp(
                                MotionEvent e) {
                    if (pressedIndex != -1) {
                        SelectionListener l = tapListener;
                        if (l != null) {
                            l.onSelect(pressedIndex);
                        }

                        pressedIndex = -1;
                    }

                    return true;
                }
            };
}
