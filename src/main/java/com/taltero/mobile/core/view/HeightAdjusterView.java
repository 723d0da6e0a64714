/*
 * Draws and handles a thin adjuster bar for the keyboard. A touch-down picks a zone from its x
 * position, and a drag beyond the slop turns horizontal movement into move or resize calls on the
 * listener. A long press on the menu zone opens a popup whose choices arrive in sendKey. The
 * nested AdjusterBarView does all drawing, while this view owns the gesture state and reads lock
 * and memory preferences keyed by keyboard group and orientation. Those preferences are re-read in
 * onLayout when the keyboard type changes, and touch-up or cancel reports changed size, margins or
 * position to analytics by comparing against values captured when the drag began.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.taltero.mobile.core.common.FeedbackHelper;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.keyboard.AtokBaseKeyboard;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.AtokToolbar;
import com.taltero.mobile.core.keyboard.KeyPreviewPopup;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.keyboard.SplittableKeyboard;
import com.taltero.mobile.core.keyboard.TypefaceCache;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;

import app.prefs.PrefReader;
import app.prefs.PrefWriter;
import analytics2.Analytics;
import analytics2.EventHolder;

import java.util.Arrays;
import java.util.List;

public class HeightAdjusterView extends View
        implements GestureDetector.OnGestureListener, PopupMenuWindow.MenuItemSelectListener, GrayoutHost {

    /**
     * Receives only horizontal deltas in pixels from a drag; vertical movement is exposed through
     * getVerticalVariation instead. In resizeKeyboard, side is true for the left-edge zone and
     * false for the right-edge zone.
     */
    interface HeightAdjusterListener {
        void moveKeyboard(int horizontal_variation);
        void resizeKeyboard(int horizontal_variation, boolean side);
    }

    /**
     * Paints the bar for its owner. The owner reads centerX, positionX and sideLabelWidth to lay
     * out its touch zones, so changing where labels are drawn also moves where touches land.
     */
    private static class AdjusterBarView extends View {
        private final String centerLabel;
        private final int centerLabelWidth;
        private final String menuLabel;
        private final int menuLabelWidth;
        private float positionX;  // x of the menu label or icon
        private float centerX;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mode = 0;
        private final HeightAdjusterView owner;
        private final int boundary;
        private final String sideLabel;
        private final int sideLabelWidth;
        final Rect rect = new Rect();
        private int overlayColor = 0;

        /**
         * Reads owner.barHeight, so the owner must assign barHeight before constructing the bar.
         * The text size is the bar height minus the boundary strip, and the three label widths are
         * measured once with that paint.
         */
        public AdjusterBarView(Context context, HeightAdjusterView owner) {
            super(context);
            setFocusable(false);
            setClickable(false);
            this.owner = owner;
            Resources res = getResources();
            boundary = res.getDimensionPixelSize(R.dimen.adjuster_boundary);
            centerLabel = res.getString(R.string.key_ic_height_bar_center);
            sideLabel = res.getString(R.string.key_ic_height_bar_side);
            menuLabel = res.getString(R.string.key_ic_height_bar_menu);
            paint.setTextSize(owner.barHeight - boundary);
            paint.setTypeface(TypefaceCache.getInstance().getTypeface(1));
            centerLabelWidth = (int)paint.measureText(centerLabel);
            sideLabelWidth = (int)paint.measureText(sideLabel);
            menuLabelWidth = (int)paint.measureText(menuLabel);
        }

        static int getOverlayColor(AdjusterBarView bar) {
            return bar.overlayColor;
        }

        static float getCenterX(AdjusterBarView bar) {
            return bar.centerX;
        }

        static float getPositionX(AdjusterBarView bar) {
            return bar.positionX;
        }

        static int getSideLabelWidth(AdjusterBarView bar) {
            return bar.sideLabelWidth;
        }

        static void setOverlayColor(AdjusterBarView bar, int color) {
            bar.overlayColor = color;
        }

        static void setMode(AdjusterBarView bar, int mode) {
            bar.mode = mode;
        }

        /**
         * When the bar is not in icon style, the menu label mirrors centerX about the right edge:
         * width 1000 with centerX 260 gives positionX 740. In icon style the position comes from
         * the toolbar column computation over at least 5 columns, at column count minus 2.
         */
        private void updatePosition(int width) {
            if (isHiddenBySettings()) {
                int columnNum = AtokToolbar.computeVisibleColumns(getResources(), width, 6);
                columnNum = Math.max(5, columnNum);
                positionX = AtokToolbar.computeOffsetRatio(width, columnNum - 2, columnNum);
            } else {
                positionX = width - centerX;
            }
        }

        /**
         * Uses bounds.bottom as the text baseline and bounds.left as the start, so callers pass
         * rects whose bottom is the view height; the other edges are not read.
         */
        void drawLabel(Canvas canvas, String label, Rect bounds) {
            canvas.drawText(label, bounds.left, bounds.bottom, paint);
        }

        /**
         * Only redraws, because onDraw fetches the colors from the service settings each time
         * rather than using the argument.
         */
        public void applyTheme(ThemeColors colors) {
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            Paint paint = this.paint;
            Rect rect = this.rect;

            paint.setStrokeWidth((float) 1);

            Context context = getContext();
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            KeyboardSettings settings = service.getInputSettings();
            ThemeColors colors = settings.getThemeColors();

            // A transparent theme skips the background fill, but the top strip of boundary height
            // is still drawn.
            if (!colors.isTransparent()) {
                paint.setColor(colors.getBackgroundColor());
                canvas.drawRect(0.0f, 0.0f, width, height, paint);
            }
            if (isHiddenBySettings() && !colors.isTransparent()) {
                paint.setColor(colors.foregroundColor);
            } else {
                paint.setColor(colors.dividerColor);
            }
            canvas.drawRect(0.0f, 0.0f, (float) (width), (float) (boundary), paint);
            if (colors.isTransparent()) {
                paint.setColor(colors.textColor);
            } else {
                if (isHiddenBySettings()) {
                    // ANDs the alpha byte with 0xaa while keeping the RGB, so an opaque text color
                    // ends up at alpha 0xaa for the labels and icon in icon style.
                    paint.setColor(colors.textColor & 0xaaffffff);
                } else {
                    paint.setColor(colors.foregroundColor);
                }
            }
            // A locked bar hides the side and center labels, matching onDown, which ignores every
            // zone except the menu while locked.
            if (!isLocked(owner)) {
                rect.set(0, (int) (height - paint.getTextSize()), sideLabelWidth, height);
                drawLabel(canvas, sideLabel, rect);
                rect.set(width - sideLabelWidth, (int) (height - paint.getTextSize()), width, height);
                drawLabel(canvas, sideLabel, rect);
                rect.set((width / 2) - (centerLabelWidth / 2), (int) (height - paint.getTextSize()), (width / 2) + (centerLabelWidth / 2), height);
                drawLabel(canvas, centerLabel, rect);
            }

            updatePosition(width);
            if (isHiddenBySettings()) {
                Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_toolbar_adjuster);
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                int left = (int) (positionX - ((float) (w) / 2f));
                // Centers the icon in the area below the boundary strip: with height 48, boundary
                // 2 and icon height 24, top is (48 - 24 + 2) / 2 = 13.
                int top = (int) ((height - h + getResources().getDimensionPixelSize(R.dimen.adjuster_boundary)) / 2f);
                rect.set(left, top, left + w, top + h);
                DrawableCompat.setTint(drawable, paint.getColor());
                drawable.setBounds(rect);
                drawable.draw(canvas);
            } else {
                rect.set((int) (positionX - menuLabelWidth / 2),
                        (int) (height - paint.getTextSize()),
                        (int) (positionX + menuLabelWidth / 2),
                        height);
                drawLabel(canvas, menuLabel, rect);
            }

            // The grayout overlay is painted last, over everything else; 0 means no overlay.
            if (overlayColor != 0) {
                canvas.drawColor(overlayColor);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (changed) {
                int width = getWidth();
                // centerX is the midpoint between the left side label's right edge and the center
                // label's left edge: width 1000 with both labels 40 wide gives (40 + 480) / 2 =
                // 260. It is recomputed only when the layout changes.
                centerX = (sideLabelWidth + ((width / 2) - (centerLabelWidth / 2))) / 2;
                updatePosition(width);
                invalidate();
            }
        }
    }

    /**
     * downPoint is where the gesture began, moved to the drag start once the slop is passed;
     * currentPoint follows the finger, and their y difference is what getVerticalVariation
     * reports.
     */
    private final PointF downPoint = new PointF();
    private final PointF currentPoint = new PointF();
    private final AtokKeyboardView keyboardView;
    private final GestureDetector gestureDetector;
    private final KeyPreviewPopup popup;
    private final HeightAdjusterListener listener;
    private final int barHeight;
    private final boolean sipMode;
    /**
     * Half the bar height; a drag starts once the finger moves farther than this on either axis.
     */
    private final int touchSlop;
    private AdjusterBarView bar;
    /**
     * True when a size is stored for the current keyboard group and orientation; it enables the
     * MEMORY zone and the last two menu entries.
     */
    private boolean memorized;
    /**
     * While true, only the menu zone reacts to touches.
     */
    private boolean locked;
    private boolean canResizeWidth;
    /**
     * Zone chosen in onDown; it stays set after a drag ends so notifyChangeIfNeeded can use it,
     * and is reset to NONE after a touch that did not drag.
     */
    private int touchMode = NONE;
    private boolean dragging;
    /**
     * x already passed to the listener; the fractional part left over from each int delta carries
     * into the next move.
     */
    private float lastDragX;
    /**
     * Starts as UNKNOWN so the first layout always loads the lock and memory state.
     */
    private KeyboardType lastKeyboardType = KeyboardType.UNKNOWN;
    private final AtokInputView inputView;
    /**
     * Snapshot taken when a drag starts and compared in notifyChangeIfNeeded.
     */
    int savedHeight, savedVisibleHeight, savedMarginStart, savedMarginEnd;

    public HeightAdjusterView(Context context, AtokInputView inputView, HeightAdjusterListener listener) {
        super(context);
        setWillNotDraw(false);
        this.listener = listener;
        barHeight = getResources().getDimensionPixelSize(R.dimen.sip_adjuster_height);
        touchSlop = barHeight / 2;
        bar = new AdjusterBarView(context, this);
        gestureDetector = new GestureDetector(context, this);
        popup = new KeyPreviewPopup(context, this);
        keyboardView = inputView.getKeyboardView();
        this.inputView = inputView;
        // Fixed at true here, so each sipMode test below takes its true branch.
        sipMode = true;
    }

    /**
     * Touch zones. NONE, which is 0, also serves as the "no preference key" result of the
     * getPrefKeyFor methods and the "no string" value in showHint.
     */
    private static final int NONE = 0;
    private static final int RESIZE_WIDTH_Y = 1;
    private static final int RESIZE_WIDTH_L = 2;
    private static final int RESIZE_WIDTH_R = 3;
    private static final int MEMORY = 4;
    private static final int MENU = 5;

    /**
     * Maps the current keyboard group and orientation to the lock preference key; only groups 1, 3
     * and 5 have keys, and other groups return NONE so callers skip the preference.
     */
    private int getPrefKeyForLock() {
        switch (keyboardView.getCurrentType().group) {
            default:
                return NONE;
            case 1:
                return isPortrait() ? R.string.pref_sip_lock_size_qwerty_port : R.string.pref_sip_lock_size_qwerty_land;
            case 3:
                return isPortrait() ? R.string.pref_sip_lock_size_tenkey_port : R.string.pref_sip_lock_size_tenkey_land;
            case 5:
                return isPortrait() ? R.string.pref_sip_lock_size_special_port : R.string.pref_sip_lock_size_special_land;
        }
    }

    /**
     * Same group and orientation mapping for the packed height and bottom padding written by
     * saveMemory.
     */
    private int getPrefKeyForMem() {
        switch (keyboardView.getCurrentType().group) {
            default:
                return NONE;
            case 1:
                return isPortrait() ? R.string.pref_sip_mem_size_qwerty_port : R.string.pref_sip_mem_size_qwerty_land;
            case 3:
                return isPortrait() ? R.string.pref_sip_mem_size_tenkey_port : R.string.pref_sip_mem_size_tenkey_land;
            case 5:
                return isPortrait() ? R.string.pref_sip_mem_size_special_port : R.string.pref_sip_mem_size_special_land;
        }
    }

    /**
     * Same mapping for the packed split widths stored next to the height memory.
     */
    private int getPrefKeyForMemSideMargin() {
        switch (keyboardView.getCurrentType().group) {
            default:
                return NONE;
            case 1:
                return isPortrait() ? R.string.pref_sip_mem_side_margin_qwerty_port : R.string.pref_sip_mem_side_margin_qwerty_land;
            case 3:
                return isPortrait() ? R.string.pref_sip_mem_side_margin_tenkey_port : R.string.pref_sip_mem_side_margin_tenkey_land;
            case 5:
                return isPortrait() ? R.string.pref_sip_mem_side_margin_special_port : R.string.pref_sip_mem_side_margin_special_land;
        }
    }

    private static KeyboardSettings getSettings() {
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        return service.getInputSettings();
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    private boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns true only for the move that first exceeds the slop; once dragging is set it returns
     * false, so the drag-start snapshot in onTouchEvent is taken once. With touchSlop 24, a move
     * of 25 px on either axis starts the drag.
     */
    private boolean isDragBeyondSlop(MotionEvent event) {
        if (!dragging) {
            if (touchMode == RESIZE_WIDTH_Y && !sipMode) {
                return Math.abs(downPoint.y - event.getY()) > (float) touchSlop;
            }
            if (Math.abs(downPoint.x - event.getX()) > (float) touchSlop) {
                return true;
            }
            if (Math.abs(downPoint.y - event.getY()) > (float) touchSlop) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type 0 switches the bar to icon style: an icon replaces the menu label, the icon position
     * follows the toolbar columns, and a tap on the menu zone hides the adjuster.
     */
    private static boolean isHiddenBySettings() {
        return getSettings().getOnKeyboardBarType() == 0;
    }

    /**
     * Packs the keyboard height into the upper 16 bits and the bottom padding into the lower 16:
     * height 600 and padding 20 store 600 * 65536 + 20 = 39321620. The padding must stay below
     * 65536 to survive the split in restoreMemory.
     */
    private void saveMemory() {
        int id = getPrefKeyForMem();
        if (id != NONE) {
            int keyboardHeight = keyboardView.getHeight();
            int bottomPadding = getSettings().getBottomPadding(getResources().getConfiguration().orientation, BaseAtokInputMethodService.getInstance().getKeyboardPopupHost().isInsetsNeeded());
            int memory = (keyboardHeight << 16) + bottomPadding;
            PrefWriter.saveInt(getContext(), id, memory);
            memorized = true;

            // For a splittable keyboard the left and right widths are packed the same way when it
            // floats, and 0 is stored otherwise, which restoreMemory reads as margins 0 and 0.
            int id2 = getPrefKeyForMemSideMargin();
            if (id2 != NONE) {
                AtokBaseKeyboard kb = keyboardView.getAtokKeyboard();
                if (kb instanceof SplittableKeyboard) {
                    SplittableKeyboard splittable = (SplittableKeyboard) kb;
                    if (splittable.isFloating()) {
                        int splitL = splittable.getLeftWidth();
                        int splitR = splittable.getRightWidth();
                        int data = (splitL << 16) + splitR;
                        PrefWriter.saveInt(getContext(), id2, data);
                    } else {
                        PrefWriter.saveInt(getContext(), id2, 0);
                    }
                }
            }
        }
    }

    /**
     * Returns without change unless a memory is marked and the stored value is non-zero. Unpacking
     * 39321620 gives 39321620 >> 16 = 600 for the height and & 0xffff = 20 for the padding.
     */
    private void restoreMemory() {
        if (!memorized) {
            return;
        }
        int id = getPrefKeyForMem();
        if (id == NONE) {
            return;
        }
        PrefReader prefReader = new PrefReader(getContext());
        int data = prefReader.getInt(id, 0);
        if (data == 0) {
            return;
        }
        int keyboardHeight = data >> 16;
        int bottomPadding = data & 0x0000ffff;
        getSettings().setBottomPadding(getContext(), bottomPadding, BaseAtokInputMethodService.getInstance().getKeyboardPopupHost().isInsetsNeeded());
        // The keyboard is resized only when the stored height differs from the current one.
        if (keyboardHeight != keyboardView.getHeight()) {
            keyboardView.resizeKeyboardHeight(keyboardHeight, true);
        }
        BaseAtokInputMethodService.getInstance().refreshInputView();

        // Split widths are restored only for a floating splittable keyboard; a group without a
        // side-margin key yields 0 and so margins 0 and 0.
        AtokBaseKeyboard kb = keyboardView.getAtokKeyboard();
        if (kb instanceof SplittableKeyboard && kb.isFloating()) {
            int id2 = getPrefKeyForMemSideMargin();
            int data2 = id2 == NONE ? 0 : prefReader.getInt(id2, 0);
            int marginL = data2 >> 16;
            int marginR = data2 & 0x0000ffff;
            SplittableKeyboard splittable = (SplittableKeyboard) kb;
            splittable.setSplitWidths(marginL, marginR);
        }
    }

    static boolean isLocked(HeightAdjusterView v) {
        return v.locked;
    }

    /**
     * Clears the lock preference and flag and redraws so the side and center labels return; groups
     * without a lock key are left unchanged.
     */
    private void unlock() {
        int id = getPrefKeyForLock();
        if (id != NONE) {
            PrefWriter.saveBoolean(getContext(), id, false);
            locked = false;
            bar.invalidate();
        }
    }

    /**
     * Shows a preview label at the chosen zone's x: the middle for moving, centerX for the left
     * edge, its mirror for the right edge and positionX for the menu. MEMORY and NONE show
     * nothing.
     */
    private void showHint() {
        int resId = 0;
        int pos = 0;
        switch (touchMode) {
            case RESIZE_WIDTH_Y:
                resId = sipMode ? R.string.adjuster_move_y : R.string.adjuster_resize_height;
                pos = getWidth() / 2;
                break;
            case RESIZE_WIDTH_L:
                resId = sipMode ? R.string.adjuster_resize_sip : R.string.adjuster_move_y;
                pos = (int) AdjusterBarView.getCenterX(bar);
                break;
            case RESIZE_WIDTH_R:
                resId = sipMode ? R.string.adjuster_resize_sip : R.string.adjuster_move_y;
                pos = getWidth() - (int) AdjusterBarView.getCenterX(bar);
                break;
            case MENU:
                resId = locked ? R.string.adjuster_unlock : R.string.adjuster_menu_preview;
                pos = (int) AdjusterBarView.getPositionX(bar);
                break;
            default:
                break;
        }
        if (resId != NONE) {
            popup.showLabel(this, pos, 0,
                    getResources().getString(resId));
        }
    }


    /*
     * PopupMenuWindow.MenuItemSelectListener
     */

    @Override
    public View getMainView() {
        return this;
    }

    /**
     * Handles the adjuster popup menu choice: 0 writes bar type 2 and refreshes, 1 locks, 2 saves
     * the size memory, 3 restores it and 4 clears it. Lock and clear do nothing for keyboard
     * groups without preference keys.
     */
    @Override
    public void sendKey(int id) {
        switch (id) {
            case 0: {
                PrefWriter.saveString(getContext(), R.string.pref_sip_onkeyboardbar_type, String.valueOf(2));
                BaseAtokInputMethodService.getInstance().refreshInputView();
                requestLayout();
                inputView.showToastRepeatedly(R.string.adjuster_msg_to_show, 7);
                break;
            }
            case 1: {
                int prefKey = getPrefKeyForLock();
                if (prefKey != NONE) {
                    PrefWriter.saveBoolean(getContext(), prefKey, true);
                    locked = true;
                    bar.invalidate();
                }
                break;
            }
            case 2: {
                saveMemory();
                bar.invalidate();
                break;
            }
            case 3: {
                restoreMemory();
                requestLayout();
                bar.invalidate();
                break;
            }
            case 4: {
                int id2 = getPrefKeyForMem();
                if (id2 != NONE) {
                    // Writing 0 marks the memory as empty; restoreMemory and onLayout both read 0
                    // as nothing saved.
                    PrefWriter.saveInt(getContext(), id2, 0);
                    memorized = false;
                    int id3 = getPrefKeyForMemSideMargin();
                    if (id3 != NONE) {
                        PrefWriter.saveInt(getContext(), id3, 0);
                    }
                    invalidate();
                }
            }
        }
    }

    boolean isDragging() {
        return dragging;
    }

    /**
     * With sipMode true, only the left and right edge zones count as resizing.
     */
    boolean isResizing() {
        if (sipMode) {
            return touchMode == RESIZE_WIDTH_R || touchMode == RESIZE_WIDTH_L;
        } else {
            return touchMode == RESIZE_WIDTH_Y;
        }
    }


    /*
     * GrayoutHost
     */
    @Override
    public View getAppearanceView() {
        return bar;
    }

    @Override
    public void setGrayoutColor(int argb) {
        // Redraws the bar only when the color actually changes.
        if (AdjusterBarView.getOverlayColor(bar) != argb) {
            AdjusterBarView.setOverlayColor(bar, argb);
            bar.invalidate();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Keeps the drawing bar's visibility in step with this touch view.
        bar.setVisibility(visibility);
    }

    /**
     * Positive when the finger is above where the drag started: down at y 40 and now at y 10 gives
     * 30. It is 0 outside the drag zones and after a tap, because syncDownPoint makes the two
     * points equal.
     */
    int getVerticalVariation() {
        return (touchMode == RESIZE_WIDTH_Y
            || touchMode == RESIZE_WIDTH_L || touchMode == RESIZE_WIDTH_R)
            ? (int) (downPoint.y - currentPoint.y) : 0;
    }

    /**
     * The flag only changes the label of the third entry in the menu built by onLongPress.
     */
    void setCanResizeWidth(boolean canResize) {
        if (canResizeWidth != canResize) {
            canResizeWidth = canResize;
            invalidate();
        }
    }

    public void applyTheme(ThemeColors colors) {
        bar.applyTheme(colors);
    }

    void syncDownPoint() {
        downPoint.set(currentPoint);
    }

    /**
     * Compares the current size and margins with the values saved at drag start and sends one
     * event per changed aspect. A keyboard that cannot split (handwriting) counts as margins 0.
     */
    public void notifyChangeIfNeeded() {
        int height = keyboardView.getHeight();
        AtokBaseKeyboard kb = keyboardView.getAtokKeyboard();
        int marginL = kb instanceof SplittableKeyboard ? ((SplittableKeyboard) kb).getLeftWidth() : 0;
        int marginR = kb instanceof SplittableKeyboard ? ((SplittableKeyboard) kb).getRightWidth() : 0;
        int visibleHeight = inputView.getVisibleHeight();
        Analytics analytics = Analytics.getInstance();
        // NONE, MEMORY and MENU send no event; after a tap touchMode has already been reset to
        // NONE, so only a finished drag can report.
        switch (touchMode) {
            case RESIZE_WIDTH_Y:
                if (savedMarginStart != marginL || savedMarginEnd != marginR
                        || savedVisibleHeight != visibleHeight) {
                    analytics.sendEvent(isPortrait() ?
                        new EventHolder(Analytics.EventType.CHANGE_KBD_POSITION_PORT) :
                        new EventHolder(Analytics.EventType.CHANGE_KBD_POSITION_LAND)
                    );
                }
                break;
            case RESIZE_WIDTH_L:
            case RESIZE_WIDTH_R:
                if (savedMarginStart != marginL || savedMarginEnd != marginR) {
                    analytics.sendEvent(isPortrait() ?
                        new EventHolder(Analytics.EventType.CHANGE_KBD_WIDTH_PORT) :
                        new EventHolder(Analytics.EventType.CHANGE_KBD_WIDTH_LAND)
                    );
                }
                // The edge zones report a height change as a separate event from a width change.
                if (savedHeight != height) {
                    analytics.sendEvent(isPortrait() ?
                        new EventHolder(Analytics.EventType.CHANGE_KBD_HEIGHT_PORT) :
                        new EventHolder(Analytics.EventType.CHANGE_KBD_HEIGHT_LAND)
                    );
                }
                break;
        }
    }

    /*
     * GestureDetector.OnGestureListener
     */

    @Override
    public boolean onDown(MotionEvent event) {
        int width = getWidth();
        int px = (int) event.getX();
        int py = (int) event.getY();
        touchMode = NONE;
        int labelWidth = AdjusterBarView.getSideLabelWidth(bar);
        int labelHalfWidth = labelWidth / 2;
        int centerX = (int) AdjusterBarView.getCenterX(bar);
        int resizeMidX = (int) AdjusterBarView.getPositionX(bar);
        int resizeWidthLRight = width - labelHalfWidth;
        int resizeWidthLMiddle = labelHalfWidth + (centerX - labelHalfWidth) / 2;
        int menu = width / 2;
        int memory = centerX + (menu - centerX) / 2;
        int moveY = menu + (resizeMidX - menu) / 2;
        int resizeWidthRight = resizeMidX + (resizeWidthLRight - resizeMidX) / 2;
        // the bar is split into zones between the drawn labels
        do {
            touchMode = RESIZE_WIDTH_L;
            if (px < resizeWidthLMiddle) {
                break;
            }
            // Without a stored size this zone maps to NONE, so touches there start nothing.
            touchMode = memorized ? MEMORY : NONE;
            if (px < memory) {
                break;
            }
            touchMode = RESIZE_WIDTH_Y;
            if (px < moveY) {
                break;
            }
            touchMode = MENU;
            if (px < resizeWidthRight) {
                break;
            }
            touchMode = RESIZE_WIDTH_R;
        } while (false);
        if (locked && touchMode != MENU) {
            touchMode = NONE;
        }
        if (touchMode != NONE) {
            downPoint.set(px, py);
            currentPoint.set(downPoint);
            AdjusterBarView.setMode(bar, touchMode);
            bar.invalidate();
            FeedbackHelper.playTapFeedback(getSettings());
            showHint();
        }
        // Always returns true so the detector keeps tracking the gesture, which also makes
        // onTouchEvent stop at the down event.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Lock and memory state belong to a keyboard group and orientation but are reloaded only
        // when the keyboard type changes, so an orientation change alone does not reload them, and
        // a group without keys keeps the previous values.
        if (lastKeyboardType != keyboardView.getCurrentType()) {
            lastKeyboardType = keyboardView.getCurrentType();
            PrefReader prefReader = new PrefReader(getContext());
            int id = getPrefKeyForLock();
            if (id != NONE) {
                locked = prefReader.getBoolean(id, false);
                id = getPrefKeyForMem();
                int data = prefReader.getInt(id, 0);
                memorized = data > 0;
            }
        }
    }

    @Override
    public void onLongPress(MotionEvent motionevent) {
        // The hint is dismissed for both MEMORY and MENU, but only MENU then acts: it unlocks a
        // locked bar, otherwise it builds the adjuster menu.
        switch (touchMode) {
            case MEMORY:
            case MENU:
                popup.dismiss();
                break;
        }
        if (touchMode == MENU) {
            if (locked) {
                unlock();
            } else {
                Context context = getContext();
                LayoutInflater inf = LayoutInflater.from(context);
                View conview = inf.inflate(R.layout.popup_menu_heightbar, null);
                TextView tv = (TextView) conview.findViewById(R.id.MenuHeader);
                Resources res = getResources();
                tv.setText(res.getString(R.string.adjuster_menu_title));
                String[] items = res.getStringArray(R.array.sip_adjuster_menu);
                // Without a stored size the last two entries are dropped, so the array needs at
                // least five entries for index 2 to remain for the replacement below.
                if (!memorized) {
                    List<String> list = Arrays.asList(items).subList(0, items.length - 2);
                    items = list.toArray(new String[items.length - 2]);
                }
                if (!canResizeWidth) {
                    items[2] = res.getString(R.string.adjuster_memory_size);
                }
                PopupMenuWindow popupMenuWindow = new PopupMenuWindow(conview, items, null, this, -1, R.style.AnimationDefaultPopup);
                BaseAtokInputMethodService.getInstance().showPopup(popupMenuWindow, false);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requests zero width and the fixed bar height; the measure specs are not consulted.
        setMeasuredDimension(0, barHeight);
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        // Returning false lets the move reach the drag handling in onTouchEvent; the hint is
        // dismissed as soon as scrolling starts.
        popup.dismiss();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Acts only in the menu zone: in icon style a tap hides the adjuster, otherwise it unlocks
        // a locked bar.
        if (touchMode != MEMORY && touchMode == MENU) {
            if (isHiddenBySettings()) {
                inputView.setHeightAdjusterVisible(false);
            } else if (locked) {
                unlock();
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onDown returns true, so a down event ends here; moves and ups fall through whenever the
        // detector's callbacks return false.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // On the move that passes the slop, the drag origin moves to the current point so
                // vertical variation counts from here, and size, margins and visible height are
                // captured for notifyChangeIfNeeded.
                if (isDragBeyondSlop(event)) {
                    dragging = true;
                    currentPoint.set(event.getX(), event.getY());
                    downPoint.set(currentPoint);
                    lastDragX = currentPoint.x;
                    popup.dismiss();
                    AtokBaseKeyboard kb = keyboardView.getAtokKeyboard();
                    savedMarginStart = kb instanceof SplittableKeyboard ? ((SplittableKeyboard) kb).getLeftWidth() : 0;
                    savedMarginEnd = kb instanceof SplittableKeyboard ? ((SplittableKeyboard) kb).getRightWidth() : 0;
                    savedHeight = keyboardView.getHeight();
                    savedVisibleHeight = inputView.getVisibleHeight();
                }
                if (dragging) {
                    LogHelper.logDebugTagged(this, "ey = " + event.getY() + ", top = " + bar.getTop());
                    currentPoint.set(event.getX(), event.getY());
                    if (!isResizing() || sipMode) {
                        // Horizontal moves and resizes are sent to the listener only for floating
                        // keyboards.
                        if (keyboardView.getAtokKeyboard().isFloating()
                                && (touchMode == RESIZE_WIDTH_L || touchMode == RESIZE_WIDTH_R)) {
                            // Only the whole-pixel part of the delta is sent and added to
                            // lastDragX, so the fraction carries over: moving from 100 to 107.6
                            // sends 7 and leaves lastDragX at 107.
                            int dx = (int) (currentPoint.x - lastDragX);
                            listener.resizeKeyboard(dx, touchMode == RESIZE_WIDTH_L);
                            lastDragX += (float) dx;
                        } else if (sipMode && keyboardView.getAtokKeyboard().isFloating()
                                && touchMode == RESIZE_WIDTH_Y) {
                            int dx = (int) (currentPoint.x - lastDragX);
                            listener.moveKeyboard(dx);
                            lastDragX += (float) dx;
                        }
                    }
                    // Layout is requested on every drag move, whether or not the listener was
                    // called.
                    requestLayout();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                popup.dismiss();
                // After a drag touchMode is kept for notifyChangeIfNeeded; after a tap it is reset
                // and the points are synchronized so no vertical variation remains.
                if (dragging) {
                    dragging = false;
                    requestLayout();
                } else {
                    touchMode = NONE;
                    syncDownPoint();
                }
                AdjusterBarView.setMode(bar, NONE);
                bar.invalidate();
                notifyChangeIfNeeded();
                break;
            }
        }
        return true;
    }
}
