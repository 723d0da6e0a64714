/*
 * Hosts the candidate strip of an input method: it shows candidates and predictions, adds cloud
 * dictionary results with per-item category icons, and switches between normal, half and maximized
 * heights. Swipes, key events and explicit calls move the view between those modes through
 * setMode. setMode updates the grid span and flags a row reset, which the next onLayout applies.
 * Focus, commit and info-popup requests go to the owning input service, and the registered
 * listeners are told afterwards. The icon array and the non-cloud candidate count are shared
 * between handleEvent, the set methods and the index-stepping methods.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cloud.dic.DictionaryEntry;
import app.cloud.dic.SearchResult;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.taltero.mobile.core.view.InputViewLayoutController;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.candidateview2.CandidateList;
import com.welralin.candidateview2.NewCandidateView;
import com.welralin.candidateview2.SelectionListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A candidate view that is also its own tap listener; cloud results sit after the first
 * getNonCloudCandidates() entries of the candidate list, and several overrides step through only
 * that tail.
 */
class AtokCandidateView
        extends NewCandidateView
        implements CandidateHost, SelectionListener, CandidateViewOwner {

    /**
     * Fired from setSelection, whose start argument is ignored.
     */
    public interface EdgeListener {
        void onEdgeReached();
    }

    /**
     * Called from setMode only when the mode really changes, after the new mode is stored.
     */
    public interface ModeChangeListener {
        void onModeChanged();
    }

    /**
     * NORMAL uses the configured row count, HALF adds the keyboard height on top of it, and
     * MAXIMIZE fills the visible bounds.
     */
    private enum CandidateMode { NORMAL, HALF, MAXIMIZE }

    /**
     * The constructor casts its context to this type, so the view throws ClassCastException when
     * it is inflated in any other context.
     */
    private final BaseAtokInputMethodService inputService;
    private CandidateMode mode = CandidateMode.NORMAL;
    /**
     * Keyboard height captured on entering HALF; onMeasure adds it to the height and getRowCount
     * turns it into extra whole rows.
     */
    private int halfModeOffset;
    /**
     * Set on maximizing when the extract view was visible, so that enterNormalMode can show it
     * again exactly once.
     */
    private boolean extractViewWasShown;
    /**
     * Six times the scaled minimum fling velocity, compared against the swipe distance in
     * handleHorizontalSwipe rather than against a speed.
     */
    private final int flingThreshold;
    /**
     * Size-only bounds from the latest measure; left and top are never assigned here, so they stay
     * 0.
     */
    private final Rect fixedBounds = new Rect();
    /**
     * Icon resource id per candidate position, with -1 meaning no icon; allocated with 600 slots
     * on the first cloud result.
     */
    private int[] candidateIcons;
    /**
     * Maps a category string to a Drawable; handleEvent only checks which categories have a
     * drawable and stores their parsed numbers.
     */
    private HashMap iconMap;
    private DimmedPopupWindow iconProvider;
    private SelectionListener candidateListener;
    private EdgeListener edgeListener;
    private ModeChangeListener modeChangeListener;
    /**
     * A value of -1 means the maximized row count must be recomputed; setMode resets it on each
     * entry to MAXIMIZE.
     */
    private int cachedMaxRows = -1;
    /**
     * Set when setMode changes the grid span count, so that the next onLayout rebinds the items
     * before laying them out.
     */
    private boolean pendingRowReset = false;

    /**
     * The theme wrapper is passed to the superclass, but the raw context is cast to the service.
     * inputService must be assigned before applyDisplaySettings, which reads the service.
     */
    public AtokCandidateView(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.Theme_ApplicationTheme), attrs);
        inputService = (BaseAtokInputMethodService) context;
        applyDisplaySettings();
        setTapListener(this);
        ViewConfiguration vc = ViewConfiguration.get(context);
        flingThreshold = vc.getScaledMinimumFlingVelocity() * 6;
    }

    public void setCandidateListener(SelectionListener listener) {
        candidateListener = listener;
    }

    public void setEdgeListener(EdgeListener listener) {
        edgeListener = listener;
    }

    public void setModeChangeListener(ModeChangeListener listener) {
        modeChangeListener = listener;
    }

    public void onCandidatesCleared() {
    }

    public final void scrollToStartAnimated() {
        scrollToStart(true);
    }

    /**
     * Vertical scrolling needs all four conditions at once: the reverse setting off, two or more
     * base rows, not direct mode and not hyoki-only mode. A one-line layout is always horizontal.
     * Icons are re-applied only when they are already loaded, and the icon map only when the
     * adapter has items.
     */
    public void applyDisplaySettings() {
        boolean isVertical = !inputService.getInputSettings().isCandidateScrollReversed();
        boolean isMultiLine = getBaseRowCount() >= 2;
        boolean isDirect = inputService.isDirectMode();
        boolean isHyokiOnly = inputService.isHyokiOnlyMode();
        setScrollDirection((isVertical && isMultiLine && !isDirect && !isHyokiOnly)
                ? ScrollDirection.VERTICAL : ScrollDirection.HORIZONTAL);
        setCandidateStyle(inputService.getInputSettings().getCandidateView());
        if (iconMap != null && !isAdapterEmpty()) {
            setIconMap(iconMap);
        }
        if (candidateIcons != null) {
            setCandidateIcons(candidateIcons);
        }
        setCandidateDisplayType(isHyokiOnly
                ? CandidateDisplayType.HYOKI_ONLY
                : CandidateDisplayType.FULL);
    }

    /**
     * The null check covers any call made before the constructor assigns inputService. Otherwise
     * the spacing is the accessory plus its divider, plus the append accessory when the service
     * reports it as visible.
     */
    @Override
    protected int getItemSpacing() {
        if (inputService == null) {
            return super.getItemSpacing();
        }
        int spacing = getAccessorySize() + getAccessoryDividerSize();
        if (inputService.isAppendAccessoryVisible(true)) {
            spacing += getAppendAccessorySize();
        }
        return spacing;
    }

    @Override
    protected boolean isVisible() {
        return !inputService.getKeyboardPopupHost().isCandidateCollapsed();
    }

    /**
     * normalizeIndex turns a relative step into a target index, or null when there is none. Only a
     * non-null target moves focus, through the service, so a false result lets the key handlers
     * leave the key unconsumed.
     */
    @Override
    protected boolean scrollToCandidate(int direction) {
        Integer next = normalizeIndex(direction);
        if (next != null) {
            inputService.moveCandidateFocus(next);
            return true;
        }
        return false;
    }

    @Override
    public DimmedPopupWindow getCandidateView() {
        return iconProvider;
    }

    /**
     * Advances the current index by one inside the cloud tail. With 10 non-cloud and 15 total
     * items, current 11 becomes 12 and the method returns true. Current 14 reaches 15, equal to
     * the size, so the index wraps to 0 and it returns false. Current 3 gives 4, below 10, so
     * nothing changes. A count of -1 skips all of this.
     */
    @Override
    public boolean isShowing() {
        CandidateList l = getCandidates();
        int n = getNonCloudCandidates();
        if (l.getMode() == CandidateList.ListMode.CANDIDATE && n != -1) {
            int idx = getCurrentIndex() + 1;
            if (idx >= n && idx < l.size()) {
                setCurrentIndex(idx);
                return true;
            }
            if (idx == l.size()) {
                setCurrentIndex(0);
            }
        }
        return false;
    }

    @Override
    public void updatePredictions(String[] items) {
        super.updatePredictions(items);
    }

    /**
     * The start position is ignored; this only signals the edge listener.
     */
    @Override
    public void setSelection(int start) {
        EdgeListener listener = edgeListener;
        if (listener != null) {
            listener.onEdgeReached();
        }
    }

    @Override
    public View getView() {
        // Throws ClassCastException if the parent is not an AtokCandidateLayout.
        return (AtokCandidateLayout) this.getParent();
    }

    /**
     * HALF adds whole rows only: with 2 base rows, an offset of 300 and a row height of 100, the
     * result is 2 + 3 = 5. MAXIMIZE replaces the base count entirely.
     */
    @Override
    public int getRowCount() {
        int rows = getBaseRowCount();
        switch (mode) {
            case HALF:
                rows += halfModeOffset / getPreferredRowHeight();
                break;
            case MAXIMIZE:
                rows = getMaximizeRowCount();
        }
        return rows;
    }

    /**
     * Any orientation other than portrait reads the non-portrait line count.
     */
    private int getBaseRowCount() {
        boolean isPortrait = inputService.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        return inputService.getInputSettings().getCandidateLines(isPortrait);
    }

    /**
     * Appends cloud dictionary hits after the current candidates. The current size is recorded
     * first as the non-cloud count, so icon slots and the cloud-only index checks start after it.
     * An entry is dropped when it duplicates a candidate, is too long in hyoki-only mode, or would
     * land at position 500 or later. Returns true when at least one entry was kept.
     */
    @Override
    public boolean handleEvent(SearchResult searchResult) {
        String[] validItems;
        int count;
        int n = getCandidatesSize();
        setNonCloudCandidates(n);
        count = searchResult.resultSize;
        ArrayList entries = searchResult.entries;
        validItems = new String[count];
        if (candidateIcons == null) {
            // Kept entries always sit below position 500 (non-cloud count plus i), so 600 slots
            // are enough.
            candidateIcons = new int[600];
        }
        if (iconMap == null || iconMap.isEmpty()) {
            iconMap = inputService.getSuggestionsByType();
        }
        if (iconMap != null && !isAdapterEmpty()) {
            setIconMap(iconMap);
        }
        // Every slot is cleared on each event, so icons from earlier cloud results are dropped as
        // well, not only the stale ones.
        Arrays.fill(candidateIcons, -1);
        for (int i = 0; i < count; i++) {
            DictionaryEntry e = (DictionaryEntry) entries.get(i);
            String text = e.getHyoki();
            boolean isTooLong = false;
            // Only text over 25 characters is measured. It is too long when it needs more than 50
            // Shift-JIS bytes, so 30 double-byte characters (60 bytes) are dropped while 30 ASCII
            // characters are kept. A missing charset also counts as too long.
            if (inputService.isHyokiOnlyMode() && text.length() > 25) {
                try {
                    if (text.getBytes("Shift-JIS").length > 50) {
                        isTooLong = true;
                    }
                } catch (UnsupportedEncodingException uee) {
                    isTooLong = true;
                }
            }
            if (getCandidates().contains(text) || isTooLong
                    || getNonCloudCandidates() + i >= 500) {
                // Removing the entry shifts the next one into slot i, so i and count step back.
                // Kept items therefore stay packed in entries, validItems and the icon slots.
                entries.remove(i);
                i--;
                count--;
            } else {
                getCandidates().add(text);
                validItems[i] = text;
                java.util.List categories = e.getCategories();
                String catStr = (String) categories.get(0);
                // The first category must parse as an integer, or NumberFormatException ends the
                // event; an empty category list throws too.
                int iconResourceId = Integer.parseInt(catStr);
                int catCount = categories.size();
                Drawable icon = (Drawable) iconMap.get(catStr);
                // Fall back to the first other category that has an icon
                if (catCount > 1 && icon == null) {
                    // If the first category has no drawable, the first later category that has one
                    // supplies the number. If none has one, the first category's number is kept.
                    for (int j = 1; j < catCount; j++) {
                        String altCat = (String) categories.get(j);
                        Drawable altIcon = (Drawable) iconMap.get(altCat);
                        if (altIcon != null) {
                            iconResourceId = Integer.parseInt(altCat);
                            break;
                        }
                    }
                }
                candidateIcons[getNonCloudCandidates() + i] = iconResourceId;
            }
        }
        if (candidateIcons != null) {
            setCandidateIcons(candidateIcons);
        }
        // validItems has the original result size as its length, so the strip collapses only when
        // the search returned no entries at all, even if every entry was dropped.
        updatePredictionState(validItems);
        return count != 0;
    }

    /**
     * A negative index opens no info popup, but it is still passed on to the listener.
     */
    @Override
    public void onFocus(int index) {
        if (0 <= index) {
            selectCandidate(index);
        }
        SelectionListener listener = candidateListener;
        if (listener != null) {
            listener.onFocus(index);
        }
    }

    /**
     * The candidate is committed before the view drops back to NORMAL without animation, and the
     * listener is told last.
     */
    @Override
    public void onSelect(int index) {
        inputService.commitCandidate(index);
        if (!isNormal()) {
            enterNormalMode(0.0f);
        }
        SelectionListener listener = candidateListener;
        if (listener != null) {
            listener.onSelect(index);
        }
    }

    /**
     * Builds a fresh popup on each call, from the raw text at the index and from whether the
     * service's TorviLix list has entries, and lets the service show it.
     */
    private void selectCandidate(int index) {
        if (index < 0) {
            return;
        }
        boolean hasTorviLix = inputService.getTorviLixList().size() != 0;
        SuggestionPopup popup = new SuggestionPopup(
                inputService,
                getCandidates(),
                getCandidates().getRawText(index),
                index,
                hasTorviLix
        );
        inputService.showCandidateInfo(popup, index);
    }

    /**
     * The layout controller's content rect, when it has a height, caps the bounds as AT_MOST;
     * otherwise the incoming specs are used. Height comes from the mode: HALF is the offset plus
     * the base rows, MAXIMIZE is the visible-bounds height, and NORMAL is the rows times the row
     * height. The superclass measures with an EXACTLY height so its children fit that chosen
     * height, and the measured width is the spec's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        InputViewLayoutController layoutCtrl = inputService.getKeyboardPopupHost();
        Rect contentRect = layoutCtrl.getContentRect(false);
        if (contentRect.height() > 0) {
            int w = contentRect.width();
            int h = contentRect.height();
            updateFixedBounds(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
            );
        } else {
            updateFixedBounds(widthMeasureSpec, heightMeasureSpec);
        }
        switch (mode) {
            case HALF:
                int baseRows = getBaseRowCount();
                height = halfModeOffset + getPreferredRowHeight() * baseRows;
                break;
            case MAXIMIZE:
                Rect rect = getVisibleBounds();
                height = rect.height();
                break;
            default:
                height = getPreferredRowHeight() * getRowCount();
                break;
        }
        int resolvedHeight = resolveSize(height, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpec = MeasureSpec.makeMeasureSpec(resolvedHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightSpec);
        setMeasuredDimension(widthSize, resolvedHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rebinding must happen before super.onLayout, so items are laid out with the span count
        // setMode set.
        if (pendingRowReset) {
            notifyCandidatesChanged();
            pendingRowReset = false;
        }
        super.onLayout(changed, l, t, r, b);
    }

    public boolean isMaximized() {
        return mode == CandidateMode.MAXIMIZE;
    }

    /**
     * HALF goes to MAXIMIZE and MAXIMIZE back to HALF; NORMAL is left unchanged.
     */
    public void expandOneStep() {
        if (isHalfMode()) {
            enterMaximizeMode(200.0f);
        } else if (isMaximized()) {
            enterHalfMode(200.0f);
        }
    }

    /**
     * Any expanded mode collapses to NORMAL. From NORMAL this asks for HALF, which enterHalfMode
     * refuses in direct mode.
     */
    public void toggleHalfOrNormal() {
        if (isNormal()) {
            enterHalfMode(200.0f);
        } else {
            enterNormalMode(200.0f);
        }
    }

    public boolean isHalfMode() {
        return mode == CandidateMode.HALF;
    }

    public boolean isNormal() {
        return mode == CandidateMode.NORMAL;
    }

    public boolean isVerticalScroll() {
        return scrollDirection == ScrollDirection.VERTICAL;
    }

    /**
     * Only applies to horizontal scrolling. A gesture counts as horizontal when |x| × 1.3 exceeds
     * |y|: x=100 and y=120 gives 130 > 120. At the start, a leftward drag past the threshold jumps
     * to the last item; at the end, a rightward one jumps to the first. When both edges are
     * reached at once, only the start branch is tried.
     */
    boolean handleHorizontalSwipe(float totalX, float totalY) {
        if (scrollDirection == ScrollDirection.VERTICAL) {
            return false;
        }
        if (Math.abs(totalX) * 1.3f > Math.abs(totalY)) {
            boolean atStart = !canScrollHorizontally(-1);
            boolean atEnd = !canScrollHorizontally(1);
            if (atStart) {
                if (totalX < -flingThreshold) {
                    scrollToEdge(true);
                    return true;
                }
            } else if (atEnd && totalX > flingThreshold) {
                scrollToEdge(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the mostly vertical drags that handleHorizontalSwipe rejects, and only in horizontal
     * scroll. Modes form a ladder HALF, NORMAL, MAXIMIZE. A dir beyond the touch slop moves one
     * step up the ladder, and a negative one moves one step down. totalY is passed on as the swipe
     * velocity. Scrolling stops only when the mode changed.
     */
    boolean handleScrollMove(float totalX, float totalY, int dir) {
        if (scrollDirection == ScrollDirection.VERTICAL) {
            return false;
        }
        if (Math.abs(totalX) * 1.3f > Math.abs(totalY)) {
            return false;
        }
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        int absSlop = Math.abs(vc.getScaledTouchSlop());
        boolean handled = false;
        if (dir > absSlop) {
            if (isHalfMode()) {
                enterNormalMode(totalY);
                handled = true;
            } else if (isNormal()) {
                enterMaximizeMode(totalY);
                handled = true;
            }
        } else if (dir < -absSlop) {
            if (isMaximized()) {
                enterNormalMode(totalY);
                handled = true;
            } else if (isNormal()) {
                enterHalfMode(totalY);
                handled = true;
            }
        }
        if (handled) {
            stopScroll();
        }
        return handled;
    }

    boolean canScrollFromTouch() {
        return isSingleLine();
    }

    public int getRowHeight() {
        return getPreferredRowHeight();
    }

    /**
     * Returns the current index only when it lies in the cloud tail, and -1 otherwise or when no
     * non-cloud count is set.
     */
    @Override
    public int getCount() {
        int result;
        CandidateList l = getCandidates();
        int n = getNonCloudCandidates();
        result = -1;
        if (l.getMode() == CandidateList.ListMode.CANDIDATE && n != -1) {
            int idx = getCurrentIndex();
            if (idx >= n && idx < l.size()) {
                result = idx;
            }
        }
        return result;
    }

    @Override
    public int getPosition() {
        return getCandidates().size();
    }

    /**
     * Steps the current index back by one inside the cloud tail. With 10 non-cloud and 15 total
     * items, 10 becomes 9 and it returns true, so the step can leave the tail. Index 0 wraps to 14
     * and returns false.
     */
    @Override
    public boolean isEmpty() {
        CandidateList l = getCandidates();
        int n = getNonCloudCandidates();
        if (l.getMode() == CandidateList.ListMode.CANDIDATE && n != -1) {
            int cnt = l.size();
            int idx = getCurrentIndex();
            if (idx >= n && idx < cnt) {
                setCurrentIndex(idx - 1);
                return true;
            }
            if (idx == 0) {
                setCurrentIndex(cnt - 1);
            }
        }
        return false;
    }

    /**
     * Key-down only decides whether a key is consumed; commits happen in onKeyUp. An empty list
     * never consumes anything. isPrediction means a prediction list with a focused item.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        CandidateList list = getCandidates();
        if (list.isEmpty()) {
            return false;
        }
        LogHelper.logVerboseTagged(this, "onKeyDown : code=" + keyCode);
        CandidateList.ListMode mode = list.getMode();
        boolean isPrediction = (mode == CandidateList.ListMode.PREDICTION)
                && getCurrentIndex() >= 0;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isNormal()) {
                enterNormalMode(0.0f);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (!isNormal()) {
                return true;
            }
            if (inputService.isCandidateSelected() || getCurrentIndex() >= 0) {
                return true;
            }
        } else {
            boolean isEnter = keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (isEnter || keyCode == KeyEvent.KEYCODE_DEL) {
                // Without Ctrl, Delete is swallowed while expanded, and with a focused prediction
                // it resets predictions.
                if (!isEnter) {
                    if (!inputService.isCtrlPressed()) {
                        if (!isNormal()) {
                            return true;
                        }
                        if (isPrediction) {
                            resetPredictForHwKeyboard();
                            return true;
                        }
                    }
                } else {
                    // Enter with nothing focused is left to other handlers.
                    if (getCurrentIndex() < 0) {
                        return false;
                    }
                    if (!isNormal()) {
                        return true;
                    }
                    if (inputService.isCandidateSelected() || getCurrentIndex() >= 0) {
                        return true;
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                // Escape collapses and hides the strip, but it returns false so the key still
                // reaches other handlers.
                if (!isNormal()) {
                    enterNormalMode(0.0f);
                }
                setVisibility(View.GONE);
                if (isPrediction) {
                    resetPredictForHwKeyboard();
                }
                return false;
            }
        }
        // Modifier state is folded into the key code for the key action lookup
        if (event.isCtrlPressed()) keyCode |= KeyEvent.META_CTRL_ON;
        if (event.isShiftPressed()) keyCode |= 0x2000;
        // Actions 2 and 3 step focus by one and 4 and 5 by a row count with wrap, only while a
        // prediction is focused. Actions 6 and 7 page in candidate mode, 8 and 9 maximize and
        // restore, and 10 reopens the info popup and is always consumed.
        switch (inputService.getInputHandler().getKeyAction(keyCode)) {
            case 1:
                return mode == CandidateList.ListMode.PREDICTION
                        && scrollToCandidate(1);
            case 3:
                if (isPrediction) {
                    scrollToCandidate(-1);
                    return true;
                }
                break;
            case 2:
                if (isPrediction) {
                    scrollToCandidate(1);
                    return true;
                }
                break;
            case 5:
                if (isPrediction) {
                    moveSelectionWrapped(-getRowCount());
                    return true;
                }
                break;
            case 4:
                if (isPrediction) {
                    moveSelectionWrapped(getRowCount());
                    return true;
                }
                break;
            case 6:
                return list.getMode() == CandidateList.ListMode.CANDIDATE
                        && moveToNextPage();
            case 7:
                return list.getMode() == CandidateList.ListMode.CANDIDATE
                        && moveToPreviousPage(getRowCount());
            case 8:
                if (isNormal()) {
                    enterMaximizeMode(0.0f);
                    return true;
                }
                break;
            case 9:
                if (isMaximized()) {
                    enterNormalMode(0.0f);
                    return true;
                }
                break;
            case 10:
                if (getCurrentIndex() >= 0) {
                    selectCandidate(getCurrentIndex());
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        CandidateList list = getCandidates();
        if (list.isEmpty()) {
            return false;
        }
        CandidateList.ListMode mode = list.getMode();
        boolean isEnter = keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || (isEnter && mode != CandidateList.ListMode.CANDIDATE)) {
            if (!isNormal()) {
                enterNormalMode(0.0f);
                if (getCurrentIndex() >= 0) {
                    inputService.commitCandidate(getCurrentIndex());
                }
                return true;
            }
            if (inputService.isCandidateSelected() || getCurrentIndex() >= 0) {
                inputService.commitCandidate(getCurrentIndex());
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Delete without Ctrl collapses an expanded view and consumes the key.
            if (!inputService.isCtrlPressed()
                    && !isNormal()) {
                enterNormalMode(0.0f);
                return true;
            }
        } else if (isEnter) {
            // Enter in candidate mode is forwarded to the service as a fixed internal code, with
            // no event.
            inputService.handleKeyCode(-20, null);
            return true;
        }
        return false;
    }

    /**
     * Does nothing while maximized. With an empty adapter the end target is -1.
     */
    private void scrollToEdge(boolean toEnd) {
        if (isMaximized()) {
            return;
        }
        int target = toEnd ? getAdapter().getItemCount() - 1 : 0;
        scrollToIndex(target);
    }

    /**
     * Single steps and multi-steps that stay in range pass through unchanged. Otherwise the
     * distance is built from tail = total % rows. With total 10 and rows 3, tail is 1. For delta
     * -3 at current 1, the distance starts at -1, and since 1 - 1 = 0 is still ≥ 0 it becomes -4.
     * For delta +3 at current 8, 8 + 1 < 10 gives 1 + 3 = 4.
     */
    private boolean moveSelectionWrapped(int delta) {
        int absDelta = Math.abs(delta);
        int distance;
        if (1 < absDelta) {
            int current = getCurrentIndex();
            int next = current + delta;
            int total = getCandidatesSize();
            if (next < 0 || next > total - 1) {
                int rows = getRowCount();
                int tail = total % rows;
                if (delta < 0) {
                    distance = -tail;
                    if (current + distance >= 0) {
                        distance -= rows;
                    }
                } else {
                    distance = current + tail >= total
                            ? tail : tail + rows;
                }
            } else {
                distance = delta;
            }
        } else {
            distance = delta;
        }
        return scrollToCandidate(distance);
    }

    /**
     * The offset must be captured before setMode, because setMode reads getRowCount for the span
     * count and in HALF that count uses the offset.
     */
    private void enterHalfMode(float velocity) {
        if (inputService.isDirectMode()) {
            return;
        }
        if (isHalfMode()) {
            return;
        }
        InputViewLayoutController layoutCtrl = inputService.getKeyboardPopupHost();
        halfModeOffset = layoutCtrl.getKeyboardHeight();
        setMode(CandidateMode.HALF);
        layoutCtrl.setAdjustingHeightAnimated(true,
                !inputService.getInputSettings().isOldMaximizingMethod());
        layoutCtrl.setSwipeVelocity(velocity);
    }

    private void enterMaximizeMode(float velocity) {
        if (isMaximized()) {
            return;
        }
        // The extract view's visibility is remembered so that leaving the maximized mode can
        // restore it.
        extractViewWasShown = inputService.isExtractViewShown();
        if (extractViewWasShown) {
            inputService.setExtractViewVisible(false);
        }
        setMode(CandidateMode.MAXIMIZE);
        InputViewLayoutController layoutCtrl = inputService.getKeyboardPopupHost();
        layoutCtrl.setPendingCandidateAnim(true);
        layoutCtrl.setAdjustingHeightAnimated(true,
                !inputService.getInputSettings().isOldMaximizingMethod());
        layoutCtrl.setSwipeVelocity(velocity);
    }

    private void enterNormalMode(float velocity) {
        if (isNormal()) {
            return;
        }
        // The flag is cleared before the extract view is restored, so a repeated call cannot show
        // it twice.
        boolean restoreExtract = extractViewWasShown;
        extractViewWasShown = false;
        if (restoreExtract) {
            inputService.setExtractViewVisible(true);
        }
        // Must be read before setMode, which changes isHalfMode. Only leaving HALF under the newer
        // maximizing method adds a second layout request and animates the height.
        boolean wasAnimating = !inputService.getInputSettings().isOldMaximizingMethod()
                && isHalfMode();
        setMode(CandidateMode.NORMAL);
        if (wasAnimating) {
            requestLayout();
        }
        inputService.getKeyboardPopupHost()
                .setAdjustingHeightAnimated(false, wasAnimating);
        inputService.getKeyboardPopupHost()
                .setSwipeVelocity(velocity);
    }

    /**
     * Entering MAXIMIZE drops the cached row count so the visible bounds are read again. In
     * horizontal scroll the grid span follows the new row count, and mode is assigned first so
     * getRowCount already sees it.
     */
    private void setMode(CandidateMode newMode) {
        if (mode != newMode) {
            mode = newMode;
            if (modeChangeListener != null) {
                modeChangeListener.onModeChanged();
            }
            if (newMode == CandidateMode.MAXIMIZE) {
                cachedMaxRows = -1;
            }
            if (!isVerticalScroll()) {
                RecyclerView.LayoutManager lm =
                        getLayoutManager();
                if (lm instanceof GridLayoutManager) {
                    ((GridLayoutManager) lm).setSpanCount(getRowCount());
                    pendingRowReset = true;
                }
            }
            requestLayout();
        }
    }

    /**
     * A null or empty array collapses the strip, forces NORMAL and stops height adjustment; any
     * non-empty array expands it.
     */
    private void updatePredictionState(String[] validItems) {
        InputViewLayoutController layoutCtrl = inputService.getKeyboardPopupHost();
        if (validItems != null && 0 < validItems.length) {
            layoutCtrl.setCandidateCollapsed(false);
        } else {
            layoutCtrl.setCandidateCollapsed(true);
            setMode(CandidateMode.NORMAL);
            layoutCtrl.setAdjustingHeight(false);
        }
    }

    protected final void scrollToStart(boolean flag) {
        super.refreshCandidates(flag, true);
    }

    /**
     * Tries, in order, the bounds from the last measure, then the window's visible frame, then the
     * full display size.
     */
    protected final Rect getVisibleBounds() {
        if (fixedBounds.height() > 0) {
            return fixedBounds;
        }
        Rect visRect = new Rect();
        getWindowVisibleDisplayFrame(visRect);
        if (visRect.width() > 0 && visRect.height() > 0) {
            return visRect;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Only positive sizes update the rect, so a zero spec keeps the previous width or height.
     */
    protected final void updateFixedBounds(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        int h = MeasureSpec.getSize(heightSpec);
        if (w > 0) {
            fixedBounds.right = fixedBounds.left + w;
        }
        if (h > 0) {
            fixedBounds.bottom = fixedBounds.top + resolveSize(h, heightSpec);
        }
    }

    /**
     * The visible height divided by the row height, truncated: 1000 / 120 gives 8. It stays cached
     * until the next entry to MAXIMIZE.
     */
    protected final int getMaximizeRowCount() {
        int rows;
        int maxRows = cachedMaxRows;
        if (maxRows >= 0) {
            rows = maxRows;
            return rows;
        }
        rows = cachedMaxRows = getVisibleBounds().height() / getPreferredRowHeight();
        return rows;
    }

    /**
     * Predictions are re-initialised as disabled and the strip is shown again; an IOException is
     * only logged.
     */
    private void resetPredictForHwKeyboard() {
        try {
            boolean enabled = false;
            inputService.initPredictions(enabled);
            show();
        } catch (IOException e) {
            LogHelper.logWarningWithCause(this, "removePredictFocusForHwKeyboard", e);
        }
    }

    @Override
    public void setCandidateView(DimmedPopupWindow popup) {
        iconProvider = popup;
    }

    @Override
    public void setCandidates(String sourceText, String[] items,
                              int[] positions, int section, boolean flag) {
        // Icons survive when the caller asks to keep them, or when the new item count equals the
        // recorded non-cloud count; otherwise every slot is cleared.
        boolean keepIcons = flag;
        if (items != null && getNonCloudCandidates() == items.length) {
            keepIcons = true;
        }
        if (candidateIcons != null && !keepIcons) {
            Arrays.fill(candidateIcons, -1);
        }
        updatePredictionState(items);
        super.setCandidates(sourceText, items, positions, section, flag);
    }

    @Override
    public void setPredictions(String[] items, int curIdx, boolean selectFirst) {
        // Icons are cleared unless selectFirst is set; the strip's collapsed state then follows
        // whether any items arrived.
        if (candidateIcons != null && !selectFirst) {
            Arrays.fill(candidateIcons, -1);
        }
        updatePredictionState(items);
        super.setPredictions(items, curIdx, selectFirst);
    }

    public boolean isCustomLayoutEnabled() {
        return false;
    }

    @Override
    public void hide() {
        // Leaves visibility alone and only scrolls to the first cloud item, when cloud items exist
        // after the non-cloud ones.
        int n = getNonCloudCandidates();
        if (n != -1 && n < getCandidatesSize()) {
            scrollToIndex(n);
        }
    }
}
