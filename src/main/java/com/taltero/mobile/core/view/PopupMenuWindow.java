/*
 * Builds a popup menu of single-line text rows inside a scroll view, styled from the running IME
 * service's theme colors, and lets the user pick a row by touch or by D-pad keys plus Enter. The
 * constructor fills the rows and measures the content within the keyboard popup host's visible
 * rect. It then sizes the window and removes the scroll view from its parent; showPopup posts
 * reattachScrollView after the window is shown, which puts the list back and scrolls to the
 * initial row. Keyboard selection (selectedIndex) and touch press (pressedIndex) are tracked
 * apart, and commitSelection sends the chosen row's view id to the listener and dismisses.
 * Subclasses can change colors and drawables through the protected hooks at the end.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.keyboard.TypefaceCache;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.candidateview2.CandidateStyle;

import java.util.ArrayList;

/**
 * A popup window that contains a scrollable popup menu and handles key events.
 */

public class PopupMenuWindow extends DimmedPopupWindow implements View.OnTouchListener, View.OnKeyListener {
    /**
     * Specifies the contract between the popup menu and its container.
     */
    public static interface MenuItemSelectListener {
        /** Called when some menu item is selected */
        public void sendKey(int itemId);
    }
    /**
     * State sets shared by row backgrounds and text colors; the negated attribute matches any
     * state that is not selected, so it is added last as the fallback, and the state list picks
     * the first match, so pressed wins over selected.
     */
    protected final int[] stateUnselected = { -android.R.attr.state_selected };
    protected final int[] statePressed = { android.R.attr.state_pressed };
    protected final int[] stateSelected = { android.R.attr.state_selected };

    /**
     * Optional header; touching it and lifting dismisses the popup.
     */
    protected final View headerView;
    protected final ScrollView scrollView;
    /**
     * Position of the scroll view inside the PopupMenu layout, kept so reattachScrollView can put
     * it back at the same place.
     */
    protected final int scrollViewIndex;
    /**
     * Holds only the row TextViews, not separators, so row i here is child 2*i of MenuList.
     */
    private final ArrayList menuItems = new ArrayList();
    private final Context context;
    private final MenuItemSelectListener itemSelectListener;
    /**
     * Index of the item to scroll to when the popup is shown
     */
    private final int initialIndex;
    /**
     * -1 means no row is selected by keys; pressedIndex uses -1 the same way for touch.
     */
    private int selectedIndex = -1;
    private int pressedIndex = -1;
    protected final int focusEdgeWidth;
    private final TextView sampleText;
    /**
     * Raw Y at touch down, used to cancel the press once the finger moves more than one row
     * height.
     */
    private float touchStartY;

    public PopupMenuWindow(View contentView, String[] itemTitles, int[] itemIds, MenuItemSelectListener listener,
            int selectedId, int keyCode) {
        // Same as the full constructor with the default DIM_COLOR.
        this(contentView, itemTitles, itemIds, listener, selectedId, DIM_COLOR, keyCode);
    }

    public PopupMenuWindow(View contentView, String[] itemTitles, int[] itemIds, MenuItemSelectListener listener,
            int selectedId, int dimColor, int keyCode) {
        super(contentView.getContext(), dimColor, 0, keyCode);
        contentView.setFocusable(true);
        // This background supplies the padding read by getBackground().getPadding below, so it
        // must be set before measuring.
        applyBackground(ContextCompat.getDrawable(contentView.getContext(), R.drawable.bg_shadow_caregory));
        contentView.setOnKeyListener(this);
        context = contentView.getContext();
        Resources res = context.getResources();
        // Needs the IME service instance to exist, because theme colors come from its input
        // settings.
        ThemeColors tc = BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors();
        focusEdgeWidth = res.getDimensionPixelSize(R.dimen.key_focus_edge);
        // selectedId is stored as a row index and reattachScrollView uses it as such; it is not
        // matched against itemIds.
        initialIndex = selectedId;
        itemSelectListener = listener;
        headerView = contentView.findViewById(R.id.MenuHeader);
        if (headerView != null)
            headerView.setOnTouchListener(this);
        if (headerView instanceof TextView) {
            TextView header = (TextView) headerView;
            header.setTextColor(tc.strokeColor);
            header.setTypeface(TypefaceCache.getInstance().getTypeface(Typeface.BOLD));
        }
        scrollView = (ScrollView) contentView.findViewById(R.id.MenuScroll);
        scrollView.setBackgroundColor(0x66000000);

        scrollView.setFadingEdgeLength(res.getDimensionPixelSize(R.dimen.key_scroll_shadow_short));
        int bgColor = getBackgroundColor(tc);

        // The content background must be a GradientDrawable or null; when it is null, a plain
        // color background is set instead.
        GradientDrawable gd = (GradientDrawable) contentView.getBackground();
        if (gd != null)
            gd.setColor(bgColor);
        else
            contentView.setBackgroundColor(bgColor);

        // SampleText is a style template: its paint and padding are copied onto every row.
        sampleText = (TextView) contentView.findViewById(R.id.SampleText);
        populateItems(sampleText, itemTitles, itemIds);

        this.setContentView(contentView);

        setFocusable(true);
        /*
         * Measure the content explicitly within the visible bounds
         */
        Rect visB = BaseAtokInputMethodService.getInstance().getKeyboardPopupHost().getContentRect(true);
        // Limits are the visible rect minus background padding, e.g. a 1080 px wide rect with 24
        // px padding on each side allows at most 1032 px of content.
        Rect pad = new Rect();
        getBackground().getPadding(pad);
        int fixLimitW = visB.width() - pad.left - pad.right;
        int fixLimitH = visB.height() - pad.top - pad.bottom;
        contentView.measure(View.MeasureSpec.makeMeasureSpec(fixLimitW, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(fixLimitH, View.MeasureSpec.AT_MOST));

        DisplayMetrics dm = res.getDisplayMetrics();
        // Padding is added back to get the window size; height is capped at screen height minus
        // the margin, e.g. 1900 measured on a 1920 screen with a 48 margin gives 1872.
        int fixW = contentView.getMeasuredWidth() + pad.left + pad.right;
        int fixH = contentView.getMeasuredHeight() + pad.top + pad.bottom;
        int vMargin = res.getDimensionPixelSize(R.dimen.poplist_margin_y);
        int fixLimit = Math.min(fixH, dm.heightPixels - vMargin);

        // UNSPECIFIED mode bits are zero, so the encoded value equals the size itself.
        this.setWidth(View.MeasureSpec.makeMeasureSpec(fixW, View.MeasureSpec.UNSPECIFIED));
        this.setHeight(View.MeasureSpec.makeMeasureSpec(fixLimit, View.MeasureSpec.UNSPECIFIED));

        ViewGroup parent = (LinearLayout) contentView.findViewById(R.id.PopupMenu);
        // The index is saved before removal; until reattachScrollView runs, the list is not part
        // of the popup's hierarchy.
        scrollViewIndex = parent.indexOfChild(scrollView);
        parent.removeView(scrollView);
        // When the IME is bound, the first row starts selected, so key navigation and Enter work
        // at once.
        if (BaseAtokInputMethodService.getInstance().isImeBound())
            setSelectedIndex(0);
    }

    /**
     * Adds one row per title and a separator between rows, all using shared paint, padding, colors
     * and a background template.
     */
    private void populateItems(TextView sampleText, String[] itemTitles, int[] itemIds) {
        Resources res = context.getResources();
        ViewGroup layout;
        layout = (LinearLayout) scrollView.findViewById(R.id.MenuList);

        KeyboardSettings m = BaseAtokInputMethodService.getInstance().getInputSettings();
        ThemeColors tc = m.getThemeColors();
        CandidateStyle cs = m.getCandidateView();

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextPaint tp = sampleText.getPaint();
        int pad_left = sampleText.getPaddingLeft();
        int pad_top = sampleText.getPaddingTop();
        int pad_right = sampleText.getPaddingRight();
        int pad_bottom = sampleText.getPaddingBottom();

        int separatorHeight = res.getDimensionPixelSize(R.dimen.poplist_separator);
        int separatorColor = getSeparatorColor(tc);
        Drawable bg = createItemBackground(tc, cs);
        ColorStateList cl = createTextColorList(tc, cs);
        for (int i = 0; i < itemTitles.length; ++i) {
            /* add list item */
            TextView view = new AtokTextView(context);
            // The view id is what commitSelection sends: itemIds[i] when given (it must be at
            // least as long as itemTitles), otherwise the position i.
            view.setId(itemIds != null ? itemIds[i] : i);
            view.setLayoutParams(lp);
            view.getPaint().set(tp);
            view.setTextColor(cl);
            view.setOnTouchListener(this);

            // Each row gets its own drawable from the constant state, so one row's pressed or
            // selected state does not show on other rows.
            view.setBackground(bg.getConstantState().newDrawable());
            view.setPadding(pad_left, pad_top, pad_right, pad_bottom);
            view.setSingleLine();
            view.setText(itemTitles[i]);
            layout.addView(view);
            menuItems.add(view);

            /* add separator */
            if (i < itemTitles.length - 1) {
                View separator = new ImageView(context);
                separator.setLayoutParams(lp);
                separator.setPadding(0, separatorHeight, 0, 0);
                separator.setBackgroundColor(separatorColor);
                layout.addView(separator);
            }
        }
        // The scroll view also reports touches, so a lift outside any row still reaches onTouch
        // and releases the press.
        scrollView.setOnTouchListener(this);
    }

    /**
     * Calls {@link MenuItemSelectListener#sendKey(int)} and dismiss.
     * returns true if succeeded
     */
    private boolean commitSelection(boolean byTouch) {
        // Touch commits the pressed row and keys commit the selected row; with neither, it returns
        // false and the popup stays open.
        int id;
        if (byTouch) {
            if (pressedIndex < 0)
                return false;
            id = getPressedItem().getId();
        } else {
            if (selectedIndex < 0)
                return false;
            id = getSelectedItem().getId();
        }
        // An id of -1 sends nothing but still dismisses.
        if (id != -1)
            itemSelectListener.sendKey(id);
        dismiss();
        return true;
    }

    /**
     * First row whose top is at or below the scroll offset; if none, the last row, which is -1 for
     * an empty list.
     */
    private int findFirstVisibleItemIndex() {
        final int top = scrollView.getScrollY();

        final int n = menuItems.size();
        for (int i = 0; i < n; ++i)
            if (((View) menuItems.get(i)).getTop() >= top)
                return i;
        return n - 1;
    }

    /**
     * Last row whose bottom fits inside the viewport; if none, row 0, or -1 for an empty list.
     */
    private int findLastVisibleItemIndex() {
        final int bottom = scrollView.getScrollY() + scrollView.getHeight();

        final int n = menuItems.size();
        for (int i = n - 1; i >= 0; --i)
            if (((View) menuItems.get(i)).getBottom() <= bottom)
                return i;
        return n == 0 ? -1 : 0;
    }

    private int indexOfItem(View item) {
        final int n = menuItems.size();
        for (int i = 0; i < n; ++i) {
            if (item == menuItems.get(i))
                return i;
        }
        return -1;
    }

    /**
     * Puts the scroll view back at its saved index; the scroll to the initial row is posted so it
     * runs after layout, when target.getTop() is valid. Index 0 needs no scroll.
     */
    private void reattachScrollView() {
        final ScrollView scroll = scrollView; // local alias of member
        ((ViewGroup) getContentView().findViewById(R.id.PopupMenu)).addView(scroll, scrollViewIndex);
        if (initialIndex > 0 && initialIndex < menuItems.size()) {
            final View target = (View) menuItems.get(initialIndex);
            getContentView().post(new Runnable() {
                @Override
                public void run() {
                    scroll.scrollTo(0, target.getTop());
                }
            });
        }
    }

    private View getPressedItem() {
        return pressedIndex < 0 ? null : (View) menuItems.get(pressedIndex);
    }

    private void releasePressedItem() {
        View pressedItem = getPressedItem();
        if (pressedItem != null) {
            pressedItem.setPressed(false);
            pressedIndex = -1;
        }
    }

    private View getSelectedItem() {
        return selectedIndex < 0 ? null : (View) menuItems.get(selectedIndex);
    }

    private void releaseSelectedItem() {
        View item = getSelectedItem();
        if (item != null) {
            item.setSelected(false);
            selectedIndex = -1;
        }
    }

    /**
     * Clears the previous press first; index -1, e.g. from indexOfItem on a non-row view, leaves
     * nothing pressed.
     */
    protected void setPressedIndex(int index) {
        if (pressedIndex >= 0)
            releasePressedItem();
        pressedIndex = index;
        View item = getPressedItem();
        if (item != null)
            item.setPressed(true);
    }

    /**
     * Same pattern as setPressedIndex, driving the selected state used for keyboard focus.
     */
    protected void setSelectedIndex(int index) {
        if (selectedIndex >= 0)
            releaseSelectedItem();
        selectedIndex = index;
        View item = getSelectedItem();
        if (item != null)
            item.setSelected(true);
    }

    /**
     * Static entry point used by the runnable posted in showPopup.
     */
    static void restoreScrollView(PopupMenuWindow instance) {
        instance.reattachScrollView();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent msg) {
        // With no selection, Up starts at the last fully visible row and Down at the first;
        // otherwise the index moves by one, clamped to the list bounds. An empty list gives -1, so
        // nothing gets selected.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP: {
            int newIndex;
            if (selectedIndex < 0) {
                newIndex = findLastVisibleItemIndex();
            } else {
                newIndex = selectedIndex - 1;
                if (newIndex < 0)
                    newIndex = 0;
            }
            setSelectedIndex(newIndex);
            View item = getSelectedItem();
            if (item != null) {
                // Scrolls just enough to show the whole row, e.g. scrollY 200, height 300: a row
                // with top 180 scrolls to 180, and one with bottom 520 scrolls to 520 - 300 = 220.
                int top = scrollView.getScrollY();
                int bottom = top + scrollView.getHeight();
                if (top >= item.getTop())
                    scrollView.scrollTo(0, item.getTop());
                else if (bottom <= item.getBottom())
                    scrollView.scrollTo(0, item.getBottom() - scrollView.getHeight());
            }
            break;
        }
        case KeyEvent.KEYCODE_DPAD_DOWN: {
            int newIndex;
            if (selectedIndex < 0) {
                newIndex = findFirstVisibleItemIndex();
            } else {
                newIndex = selectedIndex + 1;
                if (newIndex >= menuItems.size())
                    newIndex = menuItems.size() - 1;
            }
            setSelectedIndex(newIndex);
            View item = getSelectedItem();
            if (item != null) {
                int top = scrollView.getScrollY();
                int bottom = top + scrollView.getHeight();
                if (top >= item.getTop())
                    scrollView.scrollTo(0, item.getTop());
                else if (bottom <= item.getBottom())
                    scrollView.scrollTo(0, item.getBottom() - scrollView.getHeight());
            }
            break;
        }
        default:
            switch (keyCode) {
            // Enter keys are consumed on down so nothing else acts on them; the commit happens on
            // key up.
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            }
            return super.handleKeyDown(keyCode, msg);
        }
        // Stops any fling so the scroll set above is not overridden.
        scrollView.fling(0); // stop any ongoing fling
        return true;
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent msg) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_NUMPAD_ENTER:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Commits the keyboard selection, not the touch press.
            commitSelection(false);
            return true; // always consume
        default:
            return super.handleKeyUp(keyCode, msg);
        }
    }

    @Override
    protected void showPopup(AtokInputView parent) {
        LogHelper.logInfoTagged(this, "showDefault");
        // The window is shown first; reattaching the scroll view is posted to run afterwards.
        showAtInputView(parent);
        // re-attach the scroll view after the popup is shown
        getContentView().post(new Runnable() {

            @Override
            public void run() {
                restoreScrollView(PopupMenuWindow.this);
            }
        });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Routes key events from the content view to the same handlers used for dispatched key
        // events.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            return handleKeyDown(keyCode, event);
        else if (event.getAction() == KeyEvent.ACTION_UP)
            return handleKeyUp(keyCode, event);
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        // Lifting on a pressed row commits it; otherwise lifting on the header dismisses; any
        // other lift only clears the press.
        case MotionEvent.ACTION_UP:
            if (commitSelection(true))
                return true;
            if (headerView == v) {
                dismiss();
                return true;
            }
            releasePressedItem();
            break;
        case MotionEvent.ACTION_DOWN:
            // A TextView header also lands here: indexOfItem returns -1, so nothing is pressed,
            // and its later lift dismisses.
            if (v instanceof TextView) {
                setPressedIndex(indexOfItem(v));
                touchStartY = event.getRawY();
                return true;
            }
            if (headerView == v)
                return true;
            break;
        case MotionEvent.ACTION_MOVE:
            if (pressedIndex < 0)
                break;
            // Cancels the press once the drag exceeds one row height, e.g. 50 px on a 48 px row,
            // so the lift will not commit.
            float limit = touchStartY - event.getRawY();
            if (Math.abs(limit) > getPressedItem().getHeight()) { // disable pressing effect during move
                releasePressedItem();
            }
            break;
        default:
            // Other actions, such as cancel, clear the press.
            if (v instanceof TextView)
                releasePressedItem();
            break;
        }
        // Returning false leaves the view's own handling in place, such as the scroll view
        // scrolling.
        return false;
    }

    protected int getBackgroundColor(ThemeColors tc) {
        return tc.keyBackground;
    }

    /**
     * Pressed rows are filled with the accent color, selected rows get the panel color with an
     * accent stroke of focusEdgeWidth, and all other rows get the plain panel color.
     */
    protected Drawable createItemBackground(ThemeColors tc, CandidateStyle cs) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(statePressed, new ColorDrawable(tc.accentColor));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(tc.panelBackground);
        gd.setStroke(focusEdgeWidth, tc.accentColor);
        bg.addState(stateSelected, gd);
        bg.addState(stateUnselected, new ColorDrawable(tc.panelBackground));
        return bg;
    }

    protected ColorStateList createTextColorList(ThemeColors tc, CandidateStyle cs) {
        // Pressed text uses keyFillColor to contrast with the accent fill; selected and plain rows
        // use strokeColor.
        return new ColorStateList(new int[][] { statePressed, stateSelected, stateUnselected }, new int[] { tc.keyFillColor, tc.strokeColor, tc.strokeColor });
    }

    protected int getSeparatorColor(ThemeColors tc) {
        return tc.borderLight;
    }
}
