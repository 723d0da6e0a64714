/*
 * Hosts the candidate list together with its expand, maximize and optional cloud buttons, and
 * keeps these controls in step with the list's display mode. After inflation the child views are
 * looked up and wired with listeners, then given visibility and theme colours. Each mode change,
 * selection, edge event or collapse re-runs the visibility logic. Nested scroll and fling
 * callbacks from the list are intercepted to add up unconsumed vertical distance and hand it to
 * the list once per gesture. Popups anchored here tint an overlay while open, and a cloud button
 * can be attached once at runtime by rewriting the layout constraints.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.taltero.mobile.core.theme.SkinTheme;
import com.taltero.mobile.core.theme.ThemeColors;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.taltero.mobile.core.view.PopupListener;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.candidateview2.SelectionListener;

/**
 * ConstraintLayout coordinating the candidate view, expand/maximize buttons,
 * cloud accessory, and hardware keyboard events.
 */
public class AtokCandidateLayout
        extends ConstraintLayout
        implements
        SelectionListener,
        PopupListener,
        AtokCandidateView.ModeChangeListener,
        AtokCandidateView.EdgeListener {

    /**
     * Taken from the inflating context in the constructor, so this layout can only be inflated
     * with that service as its context; any other context fails the cast.
     */
    private final BaseAtokInputMethodService inputService;
    /**
     * Right padding given to the candidate list in normal mode, read once from resources.
     */
    private final int endStopperWidth;

    private AtokCandidateView candidateView;
    private AppCompatImageView expandButton;
    private CloudButtonView cloudButton = null;
    private TextView maximizeButton;
    private View overlayView;
    private View accessorySpaceDivider;
    /**
     * Space kept between the divider's bottom edge and the bottom of the first row; onLayout
     * subtracts it from the row height.
     */
    private int accessoryDividerMargin = getResources()
            .getDimensionPixelSize(R.dimen.accessory_divider_margin);

    /**
     * Mirrors whether the list can still be scrolled by touch while expanded; it picks the expand
     * icon and whether the divider is shown. It starts true, and updateExpandIcon(true) puts it
     * back to true.
     */
    private boolean expanded = true;
    private NestedScrollingParentHelper nestedScrollHelper
            = new NestedScrollingParentHelper(this);
    /**
     * Set when a nested fling has been handled or a nested scroll has stopped, so onNestedFling
     * gives the list at most one fling per accepted scroll.
     */
    private boolean nestedFlingPending = false;
    /**
     * Sum of unconsumed vertical scroll for the current nested gesture, reset in
     * onStartNestedScroll.
     */
    private int nestedScrollDistance = 0;
    private View borderLine;
    private AppCompatImageView upsideGuideArrow;
    private AppCompatImageView downsideGuideArrow;

    /**
     * Raw pixel sizes passed to TextView.setHeight and setWidth; maximizeHeight is also used as
     * the list's bottom padding, which leaves room for the maximize button.
     */
    private final int maximizeHeight = 100;
    private final int maximizeWidth = 300;

    public AtokCandidateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputService = (BaseAtokInputMethodService) context;
        endStopperWidth = getResources()
                .getDimensionPixelSize(R.dimen.end_stopper_width);
    }

    private void initCandidateView() {
        candidateView = (AtokCandidateView) findViewById(R.id.atok_candidate_view);
        candidateView.setCandidateListener(this);
        candidateView.setModeChangeListener(this);
        candidateView.setEdgeListener(this);
        // While expanded, each scroll checks canScrollFromTouch again; the XOR is true only when
        // that result differs from the stored flag, so the icon is redrawn only when the state
        // actually flips.
        candidateView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (isCandidateExpanded()) {
                            boolean expandedStatus = candidateView.canScrollFromTouch();
                            if (expanded ^ expandedStatus) {
                                expanded = expandedStatus;
                                // Passing false keeps the value just stored instead of forcing it
                                // back to true.
                                updateExpandIcon(false);
                            }
                        }
                    }
                });
    }

    private void initExpandButton() {
        expandButton = (AppCompatImageView) findViewById(R.id.accessory_expand_button);
        expandButton.setAlpha(0.5F);
        expandButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleExpand();
                    }
                });
    }

    private void initMaximizeButton() {
        maximizeButton = (TextView) findViewById(R.id.maximize_button);
        maximizeButton.setHeight(maximizeHeight);
        maximizeButton.setWidth(maximizeWidth);
        maximizeButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleMaximize();
                    }
                });
    }

    /**
     * Must run before updateVisibility and updateColors, since both dereference the fields bound
     * here.
     */
    private void bindViews() {
        initCandidateView();
        initExpandButton();
        initMaximizeButton();
        overlayView = findViewById(R.id.overlay);
        accessorySpaceDivider = findViewById(R.id.accessory_space_divider);
        borderLine = findViewById(R.id.border_line);
        upsideGuideArrow = (AppCompatImageView) findViewById(R.id.upside_guide_arrow);
        downsideGuideArrow = (AppCompatImageView) findViewById(R.id.downside_guide_arrow);
    }

    private void updateColors() {
        ThemeColors colors = inputService.getInputSettings().getThemeColors();
        maximizeButton.setBackgroundColor(colors.buttonBackgroundColor);
        // Skin themes use their own text colour for the button label; every other theme uses the
        // plain text colour.
        if (colors instanceof SkinTheme) {
            maximizeButton.setTextColor(colors.skinTextColor);
        } else {
            maximizeButton.setTextColor(colors.textColor);
        }
        accessorySpaceDivider.setBackgroundColor(colors.lineColor);
        borderLine.setBackgroundColor(colors.lineColor);
        // SRC_IN keeps each arrow's alpha shape and replaces its colour with the line colour, so
        // both arrows can share one filter.
        PorterDuffColorFilter cf = new PorterDuffColorFilter(colors.lineColor, PorterDuff.Mode.SRC_IN);
        upsideGuideArrow.setColorFilter(cf);
        downsideGuideArrow.setColorFilter(cf);
        // The cloud button exists only after setCloudButtonIfNeeded, so it is tinted only once
        // attached.
        if (cloudButton != null) {
            cloudButton.setBaseColor(colors.lineColor);
        }
    }

    private void updateVisibility() {
        // In any expanded mode the expand button replaces the guide arrows. In half mode and
        // maximized mode the list gets bottom padding and the maximize button is shown with a
        // label for that mode; otherwise the button is hidden and the expand icon is turned 180
        // degrees.
        if (!candidateView.isNormal()) {
            expandButton.setVisibility(View.VISIBLE);
            upsideGuideArrow.setVisibility(View.GONE);
            downsideGuideArrow.setVisibility(View.GONE);
            if (isFullScreen()) {
                expandButton.setRotation(0);
                candidateView.setPadding(0, 0, 0, maximizeHeight);
                maximizeButton.setVisibility(View.VISIBLE);
                maximizeButton.setText("全画面化");
            } else if (isRestoreState()) {
                expandButton.setRotation(0);
                candidateView.setPadding(0, 0, 0, maximizeHeight);
                maximizeButton.setVisibility(View.VISIBLE);
                maximizeButton.setText("元に戻す");
            } else {
                expandButton.setRotation(180);
                candidateView.setPadding(0, 0, 0, 0);
                maximizeButton.setVisibility(View.GONE);
            }
        } else {
            // In normal mode the expand and maximize controls are hidden, and the arrows show the
            // available direction: down only in half mode, up only when maximized, both otherwise.
            expandButton.setVisibility(View.GONE);
            candidateView.setPadding(0, 0, endStopperWidth, 0);
            maximizeButton.setVisibility(View.GONE);
            accessorySpaceDivider.setVisibility(View.INVISIBLE);
            if (isFullScreen()) {
                upsideGuideArrow.setVisibility(View.GONE);
                downsideGuideArrow.setRotation(0);
                downsideGuideArrow.setVisibility(View.VISIBLE);
            } else if (isRestoreState()) {
                upsideGuideArrow.setRotation(180f);
                upsideGuideArrow.setVisibility(View.VISIBLE);
                downsideGuideArrow.setVisibility(View.GONE);
            } else {
                upsideGuideArrow.setRotation(0);
                upsideGuideArrow.setVisibility(View.VISIBLE);
                downsideGuideArrow.setRotation(180f);
                downsideGuideArrow.setVisibility(View.VISIBLE);
            }
        }
        // Runs in every mode, so any popup overlay tint is cleared whenever visibility is
        // recomputed.
        overlayView.setVisibility(View.GONE);
    }

    /**
     * With collapse true the flag is first reset to true, which shows the plain expand icon and a
     * visible divider, whatever the scroll state was.
     */
    private void updateExpandIcon(boolean collapse) {
        if (collapse) {
            expanded = true;
        }
        if (expanded) {
            expandButton.setImageResource(R.drawable.candidate_expand_button);
            accessorySpaceDivider.setVisibility(View.VISIBLE);
        } else {
            expandButton.setImageResource(R.drawable.candidate_expand_button_on_base);
            accessorySpaceDivider.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    /**
     * Zero means no tint and hides the overlay; any other value is used as its background colour.
     */
    private void setOverlayColor(int color) {
        if (color != 0) {
            overlayView.setBackgroundColor(color);
            overlayView.setVisibility(VISIBLE);
        } else {
            overlayView.setVisibility(View.GONE);
        }
    }

    public boolean isFullScreen() {
        return candidateView.isHalfMode();
    }

    /** The collapsed strip is still shown until the end of the layout that collapsed it (code 2). */
    public boolean isCandidateListShown() {
        // True only when this layout is visible and the popup host reports the candidates as
        // collapsed.
        return getVisibility() == VISIBLE && inputService.getKeyboardPopupHost().isCandidateCollapsed();
    }

    public boolean isRestoreState() {
        return candidateView.isMaximized();
    }

    public boolean isMaximizedLayout() {
        return candidateView.isMaximized();
    }

    public boolean isCandidateExpanded() {
        return !candidateView.isNormal();
    }

    public void toggleExpand() {
        candidateView.toggleHalfOrNormal();
    }

    public void toggleMaximize() {
        candidateView.expandOneStep();
    }

    /**
     * Both accessors return the same list view, exposed through two interfaces; this one is
     * package-private.
     */
    CandidateHost getCandidateApi() {
        return candidateView;
    }

    public CandidateViewOwner getContract() {
        return candidateView;
    }

    public void initCandidateViewAndHide() {
        candidateView.reset();
    }

    /**
     * Toggles only from normal mode, so calling it while already expanded changes nothing.
     */
    public void expandCandidates() {
        if (candidateView.isNormal()) candidateView.toggleHalfOrNormal();
    }

    /**
     * Toggles back only if expanded. The icon, visibility and colours are refreshed whether or not
     * a toggle happened.
     */
    public void collapseCandidates() {
        if (!candidateView.isNormal()) candidateView.toggleHalfOrNormal();
        updateExpandIcon(true);
        updateVisibility();
        updateColors();
    }

    @Override
    public void onEdgeReached() {
        collapseCandidates();
    }

    @Override
    public void onPopupDismissed(DimmedPopupWindow popup) {
        setOverlayColor(0);
    }

    /**
     * A popup anchored here with a non-zero background colour tints the overlay until
     * onPopupDismissed clears it; the layout itself is always the anchor.
     */
    @Override
    public View getPopupAnchorView(DimmedPopupWindow setting) {
        int color = setting.getBackgroundColor();
        if (color != 0) setOverlayColor(color);
        return this;
    }

    @Override
    public void onModeChanged() {
        updateVisibility();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first, and their result is returned unchanged. Keyboard state is
        // released only on the first finger down, and only when no popup is showing.
        boolean propergateTouchEvent = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN &&
                !inputService.isPopupShowing()) {
            inputService.releaseKeyboardState();
        }
        return propergateTouchEvent;
    }

    public CloudButtonView getCloudButton() {
        return cloudButton;
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedScrollHelper.getNestedScrollAxes();
    }

    public int getRowCount() {
        return candidateView.getRowCount();
    }

    public int getRowHeight() {
        return candidateView.getRowHeight();
    }

    @Override
    public void onFocus(int id) {
    }

    /**
     * After a pick, the icon is forced back to its reset state and the controls are recomputed for
     * the current mode.
     */
    @Override
    public void onSelect(int id) {
        updateExpandIcon(true);
        updateVisibility();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        updateVisibility();
        updateColors();
    }

    /**
     * Hardware key events go straight to the list, and its handled flag is what the caller sees.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return candidateView.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return candidateView.onKeyUp(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The expand and cloud buttons are centred vertically in the first candidate row, not in
        // the whole layout. For example, with a row height of 120 and a button height of 80, the
        // top is (120 - 80) / 2 = 20 and the bottom 100.
        int rowHeight = getRowHeight();
        int expandButtonTop = (rowHeight - expandButton.getHeight()) / 2;
        expandButton.layout(
                expandButton.getLeft(),
                expandButtonTop,
                expandButton.getRight(),
                expandButtonTop + expandButton.getHeight());

        if (cloudButton != null) {
            int cloudButtonTop = (rowHeight - cloudButton.getHeight()) / 2;
            cloudButton.layout(
                    cloudButton.getLeft(),
                    cloudButtonTop,
                    cloudButton.getRight(),
                    cloudButtonTop + cloudButton.getHeight());
        }

        // Only the divider's bottom edge is moved, to the row height minus the margin; with a row
        // of 120 and a margin of 16 it ends at 104.
        accessorySpaceDivider.layout(
                accessorySpaceDivider.getLeft(),
                accessorySpaceDivider.getTop(),
                accessorySpaceDivider.getRight(),
                rowHeight - accessoryDividerMargin);
    }

    @Override
    public boolean onNestedFling(
            View target, float velocityX, float velocityY, boolean consumed) {
        // The first fling after a scroll is accepted is offered to the list with the accumulated
        // distance. If the list takes it, the fling is consumed and the flag stays set, so later
        // flings and flings after a stopped scroll go to the default handling.
        if (!nestedFlingPending) {
            nestedFlingPending =
                    candidateView.handleScrollMove(velocityX, velocityY, nestedScrollDistance);
            if (nestedFlingPending) {
                return true;
            }
        }
        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Horizontal swipes are offered to the list before the scrolling child flings; if the list
        // takes one, the child never sees it.
        if (candidateView.handleHorizontalSwipe(velocityX, velocityY)) {
            return true;
        }
        return super.onNestedPreFling(target, velocityX, velocityY);
    }

    @Override
    public void onNestedScroll(
            View target,
            int dxConsumed,
            int dyConsumed,
            int dxUnconsumed,
            int dyUnconsumed) {
        // Only the vertical part the child could not consume is counted; horizontal leftovers are
        // ignored.
        nestedScrollDistance += dyUnconsumed;
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedFlingPending = false;
        nestedScrollHelper.onNestedScrollAccepted(child, target, axes);
    }

    /**
     * Accepts every nested scroll on any axis and starts each gesture from zero distance.
     */
    @Override
    public boolean onStartNestedScroll(final View child, final View target, final int axes) {
        nestedScrollDistance = 0;
        return true;
    }

    @Override
    public void onStopNestedScroll(View target) {
        nestedFlingPending = true;
        nestedScrollHelper.onStopNestedScroll(target);
    }

    /**
     * Only the first call takes effect; later calls are ignored while a button is attached. A null
     * argument leaves the field null, and attachCloudButton then returns early.
     */
    public void setCloudButtonIfNeeded(CloudButtonView button) {
        if (cloudButton == null) {
            cloudButton = button;
            attachCloudButton();
            updateColors();
        }
    }

    private void attachCloudButton() {
        if (cloudButton == null) return;

        Resources res = getResources();
        // ConstraintSet addresses views by id, so the added button needs a unique one before
        // constraints can be set for it.
        cloudButton.setId(View.generateViewId());

        int iconPadding = res.getDimensionPixelSize(R.dimen.accessory_button_padding);
        cloudButton.setPadding(0, iconPadding, 0, iconPadding);

        addView(cloudButton);
        // addView puts the button last in child order, where it would draw over the overlay;
        // bringing the overlay forward keeps popup tints covering the button too.
        overlayView.bringToFront();

        ConstraintSet set = new ConstraintSet();
        // Copies the inflated constraints of all current children so that only the cloud button
        // and divider entries change when the set is applied.
        set.clone(this);

        int buttonId = cloudButton.getId();

        int buttonSize = res.getDimensionPixelSize(R.dimen.accessory_button_size);
        set.constrainHeight(buttonId, buttonSize);

        int buttonIconSize = res.getDimensionPixelSize(R.dimen.accessory_button_icon_size);
        set.constrainWidth(buttonId, buttonIconSize);

        // Place the cloud button at the top, to the left of the expand button
        set.connect(buttonId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(buttonId, ConstraintSet.RIGHT, expandButton.getId(), ConstraintSet.LEFT, iconPadding);
        // Clears any end margin so that only the right-edge padding to the expand button spaces
        // the two.
        set.setMargin(buttonId, ConstraintSet.END, 0);

        // Move the divider to the left of the cloud button
        set.clear(accessorySpaceDivider.getId(), ConstraintSet.RIGHT);
        set.connect(
                accessorySpaceDivider.getId(),
                ConstraintSet.RIGHT,
                buttonId,
                ConstraintSet.LEFT,
                iconPadding);

        // Commits the edited constraints and sets off a new layout pass, after which onLayout
        // centres the new button in the first row.
        set.applyTo(this);
    }
}
