/*
 * Stacks the input method's on-screen parts (a background image view, a height-adjuster bar or
 * toolbar, the candidate layout, the keyboard view and a strip below the keyboard) and sizes them
 * against the visible frame reported by the layout controller. onMeasure fills the shared height
 * fields (keyboard, bottom padding, total visible height), and onLayout stacks the children upward
 * from the strip's top using them, so layout depends on the preceding measure. A vertical drag on
 * the height adjuster reaches onMeasure as a variation that either resizes the keyboard or changes
 * the bottom padding, which is saved once the drag ends. Popups tint the view through the grayout
 * color, and key events go to the candidate layout before the keyboard.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import app.prefs.PrefWriter;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.keyboard.AtokBaseKeyboard;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.AtokToolbar;
import com.taltero.mobile.core.keyboard.SplittableKeyboard;
import com.taltero.mobile.core.service.AtokCandidateLayout;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.CloudButtonView;
import com.taltero.mobile.core.theme.BackgroundSettings;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;

/**
 * Popup callbacks set and clear the grayout tint, and height-adjuster callbacks resize or shift
 * split keyboards; children are drawn in the order they are added, so the strip and toolbar paint
 * above the keyboard.
 */
public class AtokInputView extends ViewGroup implements PopupListener,
        HeightAdjusterView.HeightAdjusterListener {

    private boolean attached;
    private boolean adjusterHidden;
    /**
     * Set by onMeasure in high-contrast landscape when the frame width changes, and cleared by
     * onLayout after it clears the controller caches.
     */
    private boolean pendingResize = false;
    /**
     * True from onMeasure until the next onLayout; a second measure in between is logged as
     * duplicated.
     */
    private boolean measuring;

    /**
     * Last navigation bar width seen in high-contrast landscape; -1 differs from any real width,
     * so the first such measure always clears the caches.
     */
    private int lastInsetHeight = -1;
    /**
     * Static, so every instance shares it; holds a frame top between 1 and 127 and shortens the
     * fallback frame when the controller returns no frame.
     */
    private static int lastStatusBarHeight;

    private final InputViewLayoutController inputHost;

    private final HeightAdjusterView heightAdjuster;
    private AtokToolbar toolbar;
    private final AtokKeyboardView keyboardView;
    private final AtokCandidateLayout candidateView;
    private BackgroundView background;
    /**
     * Strip of adjusterHeight pixels under the keyboard; it paints the theme and grayout colors
     * only when insets are not needed, and it swallows every touch.
     */
    private final View overlay;
    /**
     * Left and right margins taken off the candidate width and the layout extents, except while
     * the candidate layout is in its restore state.
     */
    private final ViewGroup.MarginLayoutParams contentMargin;

    /**
     * Set in onMeasure as keyboard height plus bottom padding plus either the candidate or the bar
     * height.
     */
    private int visibleHeight;
    private int contentWidth;
    /**
     * Frame height resolved against the height spec; getVisibleBounds anchors its rectangle to the
     * bottom using this height.
     */
    private int contentHeight;
    /**
     * Current bottom padding in pixels; a drag adds its variation to savedAdjusterHeight, not to
     * this value, so repeated measures during one drag do not add up.
     */
    private int adjusterHeight;
    /**
     * Bar type from settings: 0 hides the height adjuster, and 2 makes isBarShown false.
     */
    private int type;
    private int keyboardHeight;
    private int savedAdjusterHeight;
    private int landscapeWidth;

    /**
     * Tint drawn over the background and strip while a popup is shown; 0 means no tint.
     */
    private int grayoutColor = 0;
    private int backgroundColor;
    private int fillColor;
    /**
     * Height of the band below the strip's top whose touches are redirected to the keyboard.
     */
    private final float touchZone;
    /**
     * Holds the delayed repeats of a toast; any touch or key press cancels them and drops the
     * handler.
     */
    private Handler toastHandler;
    /**
     * Either the height adjuster or the toolbar, chosen by the bar-active setting; grayout and bar
     * layout go through it.
     */
    private GrayoutHost activeBar;

    public AtokInputView(BaseAtokInputMethodService service,
                         InputViewLayoutController host, AtokKeyboardView keyboard,
                         AtokCandidateLayout candidates) {
        super(service);
        // 40 dp in pixels, for example 80 px at density 2.0.
        touchZone = 40f * getResources().getDisplayMetrics().density;
        inputHost = host;
        keyboardView = keyboard;
        candidateView = candidates;
        heightAdjuster = new HeightAdjusterView(service, this, this);
        toolbar = new AtokToolbar(getContext(), keyboard);
        KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getInputSettings();
        adjusterHidden = settings.getOnKeyboardBarType() == 0;
        activeBar = settings.isOnKeyboardBarActive() ? heightAdjuster : toolbar;
        backgroundColor = service.getInputSettings().getThemeColors()
                .getBackgroundColor();
        // Paints and swallows touches for the strip between the keyboard and the bottom edge;
        // onLayout gives it its bounds.
        overlay = new View(service) {

            @Override
            protected void onDraw(Canvas canvas) {
                // When the controller needs insets the strip draws nothing.
                if (!host.isInsetsNeeded()) {
                    if (!service.getInputSettings().getThemeColors()
                            .isBackgroundTransparent()) {
                        canvas.drawColor(backgroundColor);
                    }
                    if (grayoutColor != 0) {
                        canvas.drawColor(grayoutColor);
                    }
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Consumes every touch so none falls through to views beneath the strip.
                return true;
            }

        };
        fillColor = service.getInputSettings().getThemeColors().fillColor;
        background = new BackgroundView(service);
        // Margins start at zero; the object itself is returned by getContentMargin, so package
        // code reads the live values.
        this.contentMargin = new ViewGroup.MarginLayoutParams(0, 0);

        // Add order is draw order: the background is lowest, the toolbar highest.
        addView(background);
        addView(heightAdjuster);
        addView(heightAdjuster.getAppearanceView());
        addView(candidates);
        addView(keyboard);
        addView(overlay);
        addView(toolbar);
        // With splitting off, all pointers of one gesture go to the child that got the first
        // touch.
        setMotionEventSplittingEnabled(false);
        // Needs every child created first, since it re-themes the toolbar and adjuster and
        // invalidates the background and strip.
        refreshSettings();

        setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // On API 35 and above the view's own context is read, otherwise the application
                // instance.
                Context context = SystemUtils.isApi35Supported() ? getContext() : BaseAtok.getInstance();
                // Only in high-contrast landscape does a system UI change clear the controller
                // caches.
                if (SystemUtils.isHighContrastAllowed() && Configuration.ORIENTATION_LANDSCAPE == context
                        .getResources().getConfiguration().orientation) {
                    host.clearCaches();
                }
            }

        });
    }

    /**
     * Width for measuring the candidate layout: the spec width less both margins and, outside
     * high-contrast mode in non-fullscreen landscape, the navigation bar width. For example, 1080
     * with margins 20 and 20 and no bar gives 1040; in restore state the full 1080 is kept.
     */
    private int computeContentWidth(int widthMeasureSpec) {
        int effectiveWidth = MeasureSpec.getSize(widthMeasureSpec);
        int navBarWidth = ((SystemUtils.isHighContrastAllowed() || Configuration.ORIENTATION_LANDSCAPE != getResources()
                .getConfiguration().orientation) || isFullscreen()) ? 0 : SystemUtils.getNavigationBarWidth(
                getContext());
        if (!candidateView.isRestoreState()) {
            effectiveWidth -= contentMargin.leftMargin + contentMargin.rightMargin + navBarWidth;
        }
        return effectiveWidth;
    }

    private boolean isFullscreen() {
        return BaseAtokInputMethodService.getActiveService(getContext()).isFullscreenMode();
    }

    /**
     * The bar is hidden for bar type 2, in direct mode, and while the service suppresses its
     * layout.
     */
    private boolean isBarShown() {
        if (type == 2) {
            return false;
        }
        if (BaseAtokInputMethodService.getInstance().isDirectMode()) {
            return false;
        }
        return !BaseAtokInputMethodService.getInstance().isLayoutSuppressed();
    }

    /**
     * Only split keyboards react: the side is set to 1 when enlarging and -1 when shrinking, then
     * getExtraHeight gets heightDiff, negated when shrinking.
     */
    @Override
    public void resizeKeyboard(int heightDiff, boolean enlarge) {
        AtokBaseKeyboard keyboard = keyboardView.getAtokKeyboard();
        if (keyboard instanceof SplittableKeyboard) {
            SplittableKeyboard splitKeyboard = (SplittableKeyboard) keyboard;
            if (enlarge) {
                splitKeyboard.setKeySide(1);
                keyboard.getExtraHeight(heightDiff);
            } else {
                splitKeyboard.setKeySide(-1);
                keyboard.getExtraHeight(-heightDiff);
            }
        }
    }

    /**
     * Applies the difference to one side, then the negation of the returned amount to the other
     * side. For a positive diff side -1 gets -diff first; otherwise side 1 gets diff first.
     */
    @Override
    public void moveKeyboard(int heightDiff) {
        AtokBaseKeyboard keyboard = keyboardView.getAtokKeyboard();
        if (keyboard instanceof SplittableKeyboard) {
            SplittableKeyboard splitKeyboard = (SplittableKeyboard) keyboard;
            if (heightDiff > 0) {
                splitKeyboard.setKeySide(-1);
                int height = keyboard.getExtraHeight(-heightDiff);
                splitKeyboard.setKeySide(1);
                keyboard.getExtraHeight(-height);
            } else {
                splitKeyboard.setKeySide(1);
                int height = keyboard.getExtraHeight(heightDiff);
                splitKeyboard.setKeySide(-1);
                keyboard.getExtraHeight(-height);
            }
        }
    }

    /**
     * Skipped when the color is unchanged, so a repeated popup does not repaint.
     */
    private void setGrayoutColor(int color) {
        if (grayoutColor != color) {
            grayoutColor = color;
            activeBar.setGrayoutColor(color);
            background.invalidate();
            overlay.invalidate();
        }
    }

    /**
     * When the setting picks the other bar, the old bar's main view is hidden, the new bar starts
     * with no tint, and a layout is requested to place it.
     */
    private void selectBar(KeyboardSettings settings) {
        GrayoutHost newBar = settings.isOnKeyboardBarActive() ? heightAdjuster
                : toolbar;
        if (newBar != activeBar) {
            activeBar.getMainView().setVisibility(View.INVISIBLE);
            activeBar = newBar;
            activeBar.setGrayoutColor(0);
            requestLayout();
        }
    }

    /**
     * Re-reads bar type, bottom padding, theme colors and transparency from the current settings.
     */
    private void refreshSettings() {
        KeyboardSettings setting = BaseAtokInputMethodService.getInstance().getInputSettings();
        type = setting.getOnKeyboardBarType();

        boolean hidden = type == 0;
        // Only a switch to type 0 turns the adjuster off; switching away from 0 leaves the bar
        // choice to selectBar.
        if (adjusterHidden != hidden) {
            if (hidden) {
                setHeightAdjusterVisible(false);
            }
            adjusterHidden = hidden;
        }
        selectBar(setting);
        boolean fullscreen = inputHost.isInsetsNeeded();
        // Resets both the current and saved padding to the stored value for this orientation and
        // insets mode, which discards any unsaved drag.
        adjusterHeight = savedAdjusterHeight = setting.getBottomPadding(getResources()
                .getConfiguration().orientation, fullscreen);

        ThemeColors theme = setting.getThemeColors();
        background.invalidate();
        toolbar.onThemeChanged(theme);
        heightAdjuster.applyTheme(theme);
        backgroundColor = theme.getBackgroundColor();
        overlay.invalidate();
        // For floating transparency, the entire-keyboard mode fades the whole view and keeps the
        // background opaque; otherwise only the background is hidden.
        if (!SystemUtils.isLegacyImeSettingsUnavailable()) {
            Configuration configuration = getResources().getConfiguration();
            if (setting.isTransparentFloating(configuration.orientation)) {
                if (setting.isTransparentEntire()) {
                    float transparency = setting.getKbdTransparency(configuration.orientation);
                    background.setAlpha(1f);
                    this.setAlpha(transparency);
                } else {
                    background.setAlpha(0f);
                    this.setAlpha(1f);
                }
            } else {
                background.setAlpha(1f);
                this.setAlpha(1f);
            }
        }
        this.fillColor = setting.getThemeColors().fillColor;
        background.invalidate();
        this.toolbar.refreshItems();
    }

    @Override
    public void onPopupDismissed(DimmedPopupWindow window) {
        setGrayoutColor(0);
    }

    @Override
    public View getPopupAnchorView(DimmedPopupWindow window) {
        setGrayoutColor(window.getBackgroundColor());
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch that lands less than touchZone below the strip's top is moved to one pixel above
        // it, so the keyboard receives it instead of the strip. For example, with top 1800,
        // touchZone 80 and y 1850, y becomes 1799.
        if (overlay.getHeight() > 0) {
            float difference = ev.getY() - overlay.getTop();
            if (difference > 0 && difference < touchZone) {
                ev.setLocation(ev.getX(), overlay.getTop() - 1);
            }
        }
        // Any touch cancels pending repeated toasts.
        if (toastHandler != null) {
            toastHandler.removeCallbacksAndMessages(null);
            toastHandler = null;
        }
        return super.dispatchTouchEvent(ev);
    }

    public AtokCandidateLayout getCandidateView() {
        return candidateView;
    }

    public CloudButtonView getCloudButton() {
        return this.candidateView.getCloudButton();
    }

    ViewGroup.MarginLayoutParams getContentMargin() {
        return contentMargin;
    }

    public AtokKeyboardView getKeyboardView() {
        return keyboardView;
    }

    public int getVisibleHeight() {
        return visibleHeight;
    }

    public void notifyClosing() {
        keyboardView.closing();
    }

    /**
     * Rectangle of contentWidth by contentHeight resting on this view's bottom edge, with the
     * padding strip removed unless ignoreKbdBar is set. For example, bottom 2000, contentHeight
     * 900 and adjusterHeight 50 give top 1100 and bottom 1950.
     */
    public Rect getVisibleBounds(boolean ignoreKbdBar) {
        int left = getLeft();
        int bottom = getBottom();
        Rect rect = new Rect(left, bottom - contentHeight, left + contentWidth,
                bottom);
        if (!ignoreKbdBar) {
            rect.bottom -= adjusterHeight;
        }
        return rect;
    }

    public boolean handleBackKey() {
        return keyboardView.handleBack();
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    protected void onAttachedToWindow() {
        LogHelper.logInfoTagged(this, "onAttachedToWindow");
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        LogHelper.logInfoTagged(this, "onDetachedFromWindow");
        attached = false;
        super.onDetachedFromWindow();
    }

    /**
     * Cancels repeated toasts, then offers the key to the candidate layout and then to the
     * keyboard; the first that handles it stops the chain.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (toastHandler != null) {
            toastHandler.removeCallbacksAndMessages(null);
            toastHandler = null;
        }
        if (candidateView != null) {
            if (candidateView.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        if (keyboardView != null) {
            if (keyboardView.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (candidateView != null) {
            if (candidateView.onKeyUp(keyCode, event)) {
                return true;
            }
        }
        if (keyboardView != null) {
            if (keyboardView.onKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Uses visibleHeight, keyboardHeight and adjusterHeight from the last onMeasure to place the
     * children from the bottom up.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Clearing the flag marks the measure as consumed, so the next onMeasure is not reported
        // as duplicated.
        measuring = false;
        Context context = SystemUtils.isApi35Supported() ? getContext() : BaseAtok.getInstance();
        // The navigation bar width is taken off the right edge when the emoji picker check passes,
        // the view is not fullscreen and it is not high-contrast landscape.
        if ((!SystemUtils.isHighContrastAllowed() || Configuration.ORIENTATION_LANDSCAPE != context.getResources()
                .getConfiguration().orientation) && SystemUtils.isEmojiPickerEnabled() && !isFullscreen()) {
            right -= SystemUtils.getNavigationBarWidth(this.getContext());
        }
        int effectiveLeft;
        int effectiveRight;
        if (!candidateView.isRestoreState()) {
            effectiveLeft = left + contentMargin.leftMargin;
            effectiveRight = right - contentMargin.rightMargin;
        } else {
            effectiveLeft = left;
            effectiveRight = right;
        }
        // The strip always takes the bottom adjusterHeight pixels. For example, with bottom 2000,
        // visibleHeight 900 and adjusterHeight 50, the background spans 1100 to 2000, or to 1950
        // with margins in insets mode, and the strip spans 1950 to 2000.
        boolean fullscreen = inputHost.isInsetsNeeded();
        if (fullscreen) {
            background.layout(effectiveLeft, bottom - visibleHeight, effectiveRight, bottom
                    - adjusterHeight);
            overlay.layout(effectiveLeft, bottom - adjusterHeight, effectiveRight, bottom);
        } else {
            background.layout(left, bottom - visibleHeight, right, bottom);
            overlay.layout(left, bottom - adjusterHeight, right, bottom);
        }

        // Invalidates the keyboard if any child is an AtokTextView.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AtokTextView) {
                keyboardView.invalidate();
                break;
            }
        }
        // Reset on every layout; each branch below then shifts it, and BackgroundView moves the
        // image top by it.
        background.scrollOffset = 0;
        // While the controller adjusts height, the keyboard is placed starting at the bottom edge,
        // below this view's area, in every sub-case.
        if (inputHost.isAdjustingHeight()) {
            if (candidateView.isMaximizedLayout()) {
                keyboardView.layout(left, bottom, right, bottom + keyboardHeight);
            } else if (candidateView.isFullScreen()) {
                // Full-screen candidates: the image is shifted by the space left over after the
                // bar, keyboard and padding.
                background.scrollOffset = background.scrollOffset
                        + (visibleHeight
                        - activeBar.getMainView().getMeasuredHeight()
                        - keyboardHeight - adjusterHeight);
                keyboardView.layout(left, bottom, right, bottom + keyboardHeight);
            } else {
                // Otherwise the background covers only the strip area, and the image is pulled up
                // by the keyboard height plus the bar height when the bar is shown.
                int bg_bottom = overlay.getTop();
                background.scrollOffset -= keyboardHeight;
                if (isBarShown()) {
                    background.scrollOffset -= activeBar.getMainView()
                            .getMeasuredHeight();
                }
                background.layout(left, bg_bottom, right, bottom);
            }
            keyboardView.layout(left, bottom, right, bottom + keyboardHeight);

        } else {
            // In normal layout the keyboard ends exactly at the strip's top.
            int kbd_top = overlay.getTop();
            if (keyboardView.isInSipLayout()) {
                if (fullscreen) {
                    background.layout(effectiveLeft, top, effectiveRight, kbd_top);
                } else {
                    background.layout(left, top, right, bottom);
                }
            } else {
                if (isBarShown()) {
                    // With the candidates collapsed, the background spans the whole visible
                    // height.
                    if (inputHost.isCandidateCollapsed()) {
                        if (fullscreen) {
                            background.layout(effectiveLeft, bottom - visibleHeight, effectiveRight, kbd_top);
                        } else {
                            background.layout(left, bottom - visibleHeight,
                                    right, bottom);
                        }
                    } else {
                        // With a transparent theme background, the image is shifted by the
                        // candidate height minus the bar height.
                        if (BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors()
                                .isBackgroundTransparent()) {
                            background.scrollOffset = background.scrollOffset
                                    + (candidateView.getMeasuredHeight() - activeBar
                                    .getMainView().getMeasuredHeight());
                        }
                    }
                } else {
                    // Without a bar, the shift is whatever visibleHeight holds beyond the keyboard
                    // and padding. For example, 900 - 700 - 50 = 150.
                    background.scrollOffset = background.scrollOffset
                            + (visibleHeight - keyboardHeight - adjusterHeight);
                }
            }

            keyboardView.layout(left, kbd_top - keyboardHeight, right, kbd_top);
        }

        // Candidates and bar are placed relative to the keyboard's top, which was just set above.
        if (!candidateView.isCandidateListShown()) {
            int candidate_top = keyboardView.getTop();
            // Collapsed candidates start at the keyboard's top, and the bar sits directly above
            // the keyboard.
            if (inputHost.isCandidateCollapsed()) {

                candidateView.layout(effectiveLeft, candidate_top, effectiveRight, candidate_top
                        + candidateView.getMeasuredHeight());
                if (activeBar.getMainView().isShown()) {
                    int kbd_height = activeBar.getMainView().getMeasuredHeight();

                    // While dragging, the bar is moved only in fullscreen mode, to a position
                    // based on savedAdjusterHeight, so it stays put while the padding changes.
                    if (heightAdjuster.isDragging()) {
                        if (isFullscreen()) {
                            int y = this.getBottom() - savedAdjusterHeight
                                    - keyboardView.getMeasuredHeight();
                            activeBar.getMainView().layout(
                                    activeBar.getMainView().getLeft(),
                                    y - kbd_height, effectiveRight, y);
                        }
                    } else {
                        activeBar.getMainView().layout(effectiveLeft, candidate_top
                                - kbd_height, effectiveRight, candidate_top);
                    }
                    // The appearance view is always aligned to the keyboard top, even during a
                    // drag.
                    activeBar.getAppearanceView().layout(
                            effectiveLeft,
                            candidate_top
                                    - activeBar.getMainView()
                                    .getMeasuredHeight(), effectiveRight, candidate_top);
                }
            } else if (candidateView.isMaximizedLayout()) {
                candidateView.layout(effectiveLeft, candidate_top
                        - candidateView.getMeasuredHeight(), effectiveRight, candidate_top);
            } else {
                // Expanded, non-maximized candidates end adjusterHeight pixels above the
                // keyboard's top.
                candidate_top = candidate_top - adjusterHeight;
                candidateView.layout(effectiveLeft, candidate_top
                        - candidateView.getMeasuredHeight(), effectiveRight, candidate_top);
            }
        }
        // The controller is notified only after every child is placed.
        inputHost.scheduleLayout();
        inputHost.applyPendingAnimation();
        if (SystemUtils.isHighContrastAllowed() && Configuration.ORIENTATION_LANDSCAPE == context.getResources()
                .getConfiguration().orientation && pendingResize) {
            inputHost.clearCaches();
            pendingResize = false;
        }
    }

    /**
     * Measures the keyboard first, because the padding limits, the total height and the later
     * layout all depend on its height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Context context = SystemUtils.isApi35Supported() ? getContext() : BaseAtok.getInstance();
        // A measure with no layout in between clears the caches; outside high-contrast landscape,
        // a narrower width spec keeps the previous size. For example, if 1080 was measured and the
        // spec is now 1000, 1080 is kept.
        if (measuring) {
            LogHelper.logErrorTagged(this, "duplicated measure");
            inputHost.clearCaches();
            if ((!SystemUtils.isHighContrastAllowed() || Configuration.ORIENTATION_LANDSCAPE != context
                    .getResources().getConfiguration().orientation) && MeasureSpec.getSize(widthMeasureSpec) < getMeasuredWidth()) {
                setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
                return;
            }
        } else if (SystemUtils.isHighContrastAllowed() && Configuration.ORIENTATION_LANDSCAPE == context
                .getResources().getConfiguration().orientation) {
            int insetHeight = SystemUtils.getNavigationBarWidth(this.getContext());
            if (lastInsetHeight != insetHeight) {
                lastInsetHeight = insetHeight;
                inputHost.clearCaches();
            }
        }
        measuring = true;
        Rect visibleFrame;
        if (SystemUtils.isHighContrastAllowed() && Configuration.ORIENTATION_LANDSCAPE == context.getResources()
                .getConfiguration().orientation) {
            visibleFrame = inputHost.getFrameAt(widthMeasureSpec, heightMeasureSpec);
        } else {
            visibleFrame = inputHost.getVisibleFrame();
        }

        // Without a frame from the controller, the display size is used, less the remembered
        // status bar height, or 0 if none was seen.
        if (visibleFrame == null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int statusBarHeight = lastStatusBarHeight <= 0 ? 0
                    : lastStatusBarHeight;
            visibleFrame = new Rect(0, 0, metrics.widthPixels,
                    metrics.heightPixels - statusBarHeight);
        } else {
            if (visibleFrame.top > 0 && visibleFrame.top < 128) {
                lastStatusBarHeight = visibleFrame.top;
            }
            if (SystemUtils.isHighContrastAllowed() && Configuration.ORIENTATION_LANDSCAPE == context.getResources()
                    .getConfiguration().orientation) {
                // A new landscape width is pushed to the keyboard and the helper cache is cleared;
                // onLayout later clears the controller caches because of pendingResize.
                if (landscapeWidth != visibleFrame.right - visibleFrame.left) {
                    landscapeWidth = visibleFrame.right - visibleFrame.left;
                    this.getKeyboardView().setLandscapeWidth(landscapeWidth);
                    this.inputHost.getHelper().clearCache();
                    pendingResize = true;
                }
            }
        }

        // visibleHeight is rebuilt from zero on each measure.
        visibleHeight = 0;
        keyboardView.measure(widthMeasureSpec, heightMeasureSpec);
        keyboardHeight = keyboardView.getMeasuredHeight();

        // Drag handling is skipped while the controller adjusts the height, so visibleHeight then
        // excludes the keyboard.
        if (!inputHost.isAdjustingHeight()) {
            visibleHeight = keyboardView.getMeasuredHeight();

            int variation = heightAdjuster.getVerticalVariation();
            if (variation != 0) {
                // The larger of the current bar and candidate heights is kept free above the
                // keyboard.
                int reservedHeight = Math.max(activeBar.getMainView()
                        .getHeight(), candidateView.getHeight());
                if (heightAdjuster.isResizing()) {

                    // Size up/down the keyboard
                    int maxKeyboardHeight = visibleFrame.height()
                            - reservedHeight - adjusterHeight;
                    int newKeyboardHeight = Math.min(
                            keyboardView.getMeasuredHeight() + variation,
                            maxKeyboardHeight);
                    // While the finger is down the resize is not final; after release the down
                    // point is synced and the keyboard is measured again at its final height.
                    boolean needsFinalUpdate = heightAdjuster.isDragging();
                    visibleHeight = keyboardView.resizeKeyboardHeight(
                            newKeyboardHeight, !needsFinalUpdate);
                    if (!needsFinalUpdate) {
                        heightAdjuster.syncDownPoint();
                        keyboardView.measure(widthMeasureSpec, heightMeasureSpec);
                        visibleHeight = keyboardView.getMeasuredHeight();
                    }
                    keyboardHeight = visibleHeight;
                } else {
                    if (!heightAdjuster.isDragging()) {
                        heightAdjuster.syncDownPoint();
                    }

                    // Size up/down the keyboard adjuster
                    if (inputHost.isInsetsNeeded()) {
                        // In insets mode the padding is kept between 0 and the frame height less
                        // the reserved and keyboard heights. For example, 1800 - 120 - 700 = 980
                        // caps saved 50 plus variation 2000 at 980.
                        int maxAdjusterHeight = visibleFrame.height()
                                - reservedHeight - keyboardView.getHeight();
                        adjusterHeight = Math.max(
                                Math.min(savedAdjusterHeight + variation,
                                        maxAdjusterHeight), 0);
                    } else {
                        // Otherwise the settings clamp the padding first, then the same
                        // frame-based cap applies with the measured keyboard height.
                        adjusterHeight = KeyboardSettings
                                .clampPaddingPx(savedAdjusterHeight + variation,
                                        getResources());

                        int maxAdjusterHeight = visibleFrame.height()
                                - reservedHeight - keyboardHeight;
                        adjusterHeight = Math.min(adjusterHeight,
                                maxAdjusterHeight);
                    }

                    // Once the drag ends, the padding becomes the new saved base and is written to
                    // the settings.
                    if (!heightAdjuster.isDragging()) {
                        heightAdjuster.syncDownPoint();
                        savedAdjusterHeight = adjusterHeight;
                        BaseAtokInputMethodService.getInstance().getInputSettings()
                                .setBottomPadding(getContext(), adjusterHeight, inputHost.isInsetsNeeded());
                    }
                }
            }
        }
        visibleHeight += adjusterHeight;
        // Candidates are measured at exactly the content width, margins already removed.
        int cMatedWidth = computeContentWidth(widthMeasureSpec);
        int cMatedWidthSpec = MeasureSpec.makeMeasureSpec(cMatedWidth, MeasureSpec.EXACTLY);
        candidateView.measure(cMatedWidthSpec, heightMeasureSpec);

        // Expanded candidates hide the bar and add their own height; collapsed candidates add the
        // bar's height only when the bar may be shown.
        if (!inputHost.isCandidateCollapsed()) {
            activeBar.getMainView().setVisibility(View.INVISIBLE);
            visibleHeight += candidateView.getMeasuredHeight();
        } else if (!isBarShown()) {
            activeBar.getMainView().setVisibility(View.INVISIBLE);
        } else {
            activeBar.getMainView().setVisibility(View.VISIBLE);
            activeBar.getMainView().measure(widthMeasureSpec, heightMeasureSpec);
            visibleHeight += activeBar.getMainView().getMeasuredHeight();
        }

        contentWidth = resolveSize(visibleFrame.width(), widthMeasureSpec);
        contentHeight = resolveSize(visibleFrame.height(), heightMeasureSpec);
        // In fullscreen mode, or with a zero-height frame, the view is only as tall as its
        // content; otherwise it takes the whole frame height and onLayout stacks the content at
        // the bottom.
        if (isFullscreen() || visibleFrame.height() == 0) {
            setMeasuredDimension(contentWidth,
                    resolveSize(visibleHeight, heightMeasureSpec));
        } else {
            setMeasuredDimension(contentWidth, contentHeight);
        }

    }

    public void resetKeyboardState() {
        keyboardView.resetKeyboardState();
    }

    /**
     * Shows the toast at once, then schedules times - 2 more shows 1 s apart. For example, times 4
     * shows at 0, 1000 and 2000 ms; times of 2 or less shows it once.
     */
    void showToastRepeatedly(final int resId, final int times) {
        final Toast toast = Toast.makeText(this.getContext(), resId,
                Toast.LENGTH_SHORT);
        toast.show();
        if (toastHandler == null) {
            toastHandler = new Handler();
        }
        for (int i = 0; i < times - 2; i++) {
            toastHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.show();
                }

            }, (i + 1) * 1000);
        }
    }

    public void startInput(EditorInfo attribute, boolean restarting) {
        keyboardView.updateKeyboardState(attribute, restarting);
    }

    void setCanResizeWidth(boolean canResizeWidth) {
        heightAdjuster.setCanResizeWidth(canResizeWidth);
    }

    /**
     * Stores the bar-active flag in the settings, then switches the bar to match it.
     */
    void setHeightAdjusterVisible(boolean visible) {
        KeyboardSettings setting = BaseAtokInputMethodService.getInstance().getInputSettings();
        setting.setOnKeyboardBarActive(getContext(), visible);
        selectBar(setting);
    }

    /**
     * Reloads the stored padding for the current orientation and insets mode into both the current
     * and saved values.
     */
    void refreshAdjusterHeight() {
        KeyboardSettings setting = BaseAtokInputMethodService.getInstance().getInputSettings();
        boolean fullscreen = inputHost.isInsetsNeeded();
        adjusterHeight = savedAdjusterHeight = setting.getBottomPadding(getResources()
                .getConfiguration().orientation, fullscreen);
    }

    public void refreshCandidateView() {
        candidateView.onModeChanged();
    }

    /**
     * The keyboard and candidates reload before this view re-reads its own settings.
     */
    public void refreshAll() {
        keyboardView.reloadSettings();
        candidateView.onModeChanged();
        refreshSettings();
    }

    /**
     * Draws the theme bitmap or fill color behind the keyboard, stores the drawn size in
     * preferences whenever it changes, and tints the side margins while a popup is shown.
     */
    private class BackgroundView extends View {

        private final Paint paint = new Paint();
        private final Rect bounds = new Rect();
        private final PrefWriter settingsWriter;
        private final Rect cropRect = new Rect();
        /**
         * Last size written to preferences, so unchanged redraws write nothing.
         */
        private int cachedWidth;
        private int cachedHeight;
        /**
         * Set by the outer onLayout; it shifts the image top and reduces the fitted height.
         */
        int scrollOffset;

        BackgroundView(Context context) {
            super(context);
            settingsWriter = new PrefWriter(this.getContext());
            setClickable(false);
        }

        private boolean isCachedSize(int cropWidth, int cropHeight) {
            return cachedWidth == cropWidth && cachedHeight == cropHeight;
        }

        /**
         * Scales the bitmap with its aspect ratio kept so it covers the bounds less offset,
         * centered, with the overflow split between both sides. For example, a 1000x500 bitmap in
         * 1080x600 with offset 0 fits 540 high by width, too short, so it is scaled to 1200 wide,
         * giving (-60, 0, 1140, 600).
         */
        private Rect computeFitRect(int bmpWidth, int bmpHeight, int boundsW,
                                    int boundsH, int offset) {
            Rect rect;
            if (boundsH - offset <= boundsW) {
                float scaledHeight = boundsW / (float) bmpWidth * bmpHeight;
                if (boundsH - offset <= (int) Math.floor(scaledHeight)) {
                    int sideOverlay = ((int) Math.floor(scaledHeight) - boundsH) / 2;
                    rect = new Rect(0, -sideOverlay - offset / 2, boundsW, boundsH
                            + (sideOverlay + offset / 2));
                } else {
                    int scaledWidth = (int) Math.floor((boundsH - offset)
                            / (float) bmpHeight * bmpWidth);
                    int mainOverlay = (scaledWidth - boundsW) / 2;
                    rect = new Rect(-mainOverlay, 0, boundsW + mainOverlay, boundsH);
                }
            } else {
                float scaledWidth = (boundsH - offset) / (float) bmpHeight
                        * bmpWidth;
                if (boundsW <= (int) Math.floor(scaledWidth)) {
                    int sideOverlay = ((int) Math.floor(scaledWidth) - boundsW) / 2;
                    rect = new Rect(-sideOverlay, 0, boundsW + sideOverlay, boundsH);
                } else {
                    int scaledHeight = (int) Math.floor(boundsW
                            / (float) bmpWidth * bmpHeight);
                    int mainOverlay = (scaledHeight - boundsH) / 2;
                    rect = new Rect(0, -mainOverlay - offset / 2, boundsW, boundsH
                            + (mainOverlay + offset / 2));
                }
            }
            return rect;
        }

        /**
         * Draws the bitmap at its own size, or at the saved crop size for this orientation (1 is
         * portrait), centered in the bounds. For example, 1200x800 in 1080x600 with offset 0 gives
         * (-60, -100, 1140, 700).
         */
        private Rect computeCroppedRect(BackgroundSettings settings,
                                        int bmpWidth, int bmpHeight, int boundsW, int boundsH, int offset) {
            boolean bmp_crop_enabled;
            int bmp_crop_height;
            int bmp_crop_width;
            if (1 == getResources().getConfiguration().orientation) {
                bmp_crop_enabled = settings.cropEnabled;
                bmp_crop_height = settings.cropHeight;
                bmp_crop_width = settings.cropWidth;
            } else {
                bmp_crop_enabled = settings.cropLandEnabled;
                bmp_crop_height = settings.cropHeightLand;
                bmp_crop_width = settings.cropWidthLand;
            }
            if (bmp_crop_enabled) {
                bmpWidth = bmp_crop_width;
                bmpHeight = bmp_crop_height;
            }
            int cropHeight = (bmpHeight - boundsH) / 2;
            int cropWidth = (bmpWidth - boundsW) / 2;
            return new Rect(-cropWidth, -cropHeight - offset / 2, bmpWidth - cropWidth, bmpHeight
                    + (-cropHeight + offset / 2));
        }

        /**
         * Stores the orientation along with the width and height, so the crop size can be tied to
         * the orientation it was measured in.
         */
        private void saveCropSize(int cropWidth, int cropHeight) {
            int orientation = getResources().getConfiguration().orientation;
            settingsWriter.putInt(R.string.kbd_orientation_background_image_crop_size_saved,
                    orientation);
            settingsWriter.putInt(R.string.kbd_background_image_crop_width, cropWidth);
            settingsWriter.putInt(R.string.kbd_background_image_crop_height, cropHeight);
            settingsWriter.apply();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            BaseAtokInputMethodService imeService = BaseAtokInputMethodService.getInstance();
            Bitmap background = imeService.getInputSettings().getThemeColors()
                    .getBitmap(imeService);

            if (background != null && !background.isRecycled()) {
                BackgroundSettings backgroundSettings = imeService.getInputSettings().getThemeColors()
                        .getSettings();
                // Black goes under the bitmap, so transparent or faded parts of the image show
                // black rather than the previous frame.
                canvas.drawColor(Color.BLACK);
                drawBackground(canvas, background, backgroundSettings);
            } else {
                canvas.drawColor(fillColor);
            }

            // The size is written only when it differs from the cached one.
            int cropWidth = bounds.width();
            int cropHeight = bounds.height();
            if (!isCachedSize(cropWidth, cropHeight)) {
                saveCropSize(cropWidth, cropHeight);
                cachedWidth = cropWidth;
                cachedHeight = cropHeight;
            }

            // In insets mode no tint is drawn here; otherwise both clips cut out the content area
            // and the padding strip, leaving only the side margin columns above the strip tinted.
            if (grayoutColor != 0) {
                if (inputHost.isInsetsNeeded()) {
                    return;
                }
                int left = inputHost.getContentLeftMargin();
                int right = inputHost.getContentRightMargin();
                canvas.save();
                int height = getHeight();
                canvas.clipRect(left, 0, canvas.getWidth() - right, height - adjusterHeight,
                        Region.Op.DIFFERENCE);
                canvas.clipRect(0, height - adjusterHeight, canvas.getWidth(), height,
                        Region.Op.DIFFERENCE);
                canvas.drawColor(grayoutColor);
                canvas.restore();

            }

        }

        private void drawBackground(Canvas canvas, Bitmap background,
                                    BackgroundSettings backgroundSettings) {
            Rect rect = this.cropRect;
            if (backgroundSettings != null) {
                int repositioning;
                repositioning = backgroundSettings.repositioning;

                // Repositioning 1 stretches, 0 scales with aspect kept, and any other value crops;
                // without settings the image is stretched.
                if (1 == repositioning) {

                    // Stretched to fit
                    rect.set(bounds);
                } else if (0 == repositioning) {

                    // Scaled to fit
                    rect.set(computeFitRect(background.getWidth(),
                            background.getHeight(), bounds.width(),
                            bounds.height(), scrollOffset));
                } else {

                    // Cropped to fit
                    rect.set(computeCroppedRect(backgroundSettings,
                            background.getWidth(), background.getHeight(),
                            bounds.width(), bounds.height(), scrollOffset));
                }
            } else {

                // Stretched to fit
                rect.set(bounds);
            }
            // Moves the image top by the layout offset; when the offset is nonzero, the band from
            // the top of the bounds to the new image top is filled with the same paint.
            rect.top += scrollOffset;
            if (scrollOffset != 0) {
                canvas.drawRect(0, bounds.top, canvas.getWidth(), rect.top, paint);
            }
            paint.setFilterBitmap(true);
            if (backgroundSettings != null) {
                // The theme's transparency sets the paint alpha, so the image blends over the
                // black fill.
                paint.setAlpha(backgroundSettings.transparency);
            }
            canvas.drawBitmap(background, null, rect, paint);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                                int bottom) {
            // Stores the bounds in local coordinates, starting at 0,0, for the fit and crop math.
            bounds.set(0, 0, right - left, bottom - top);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }

    }

}
