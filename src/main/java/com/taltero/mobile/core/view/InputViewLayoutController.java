/*
 * Builds the keyboard view, candidate layout and cloud button for the input method and keeps the
 * layout state shared between them: candidate collapse, height adjusting, content margins and a
 * cached visible window frame. State setters mostly just record a pending animation code and
 * request layout; applyPendingAnimation later turns those codes into slide animations and
 * visibility changes, then resets them to zero. Almost every method returns early until
 * createInputView has run, and releaseViews undoes it and resets the state. Frame, bottom and
 * inset queries also wait until scheduleLayout has set layoutRequested, and they feed
 * updateTouchableInsets, which fills the service's touch and content insets from settings and view
 * geometry.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.AnimationListenerAdapter;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.KeyboardController;
import com.taltero.mobile.core.service.AtokCandidateLayout;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.CloudButtonView;
import com.taltero.mobile.core.service.EditorTargetApp;
import com.taltero.mobile.core.theme.ThemeManager;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * AtokInputView の画面・レイアウト・アニメーション制御ヘルパー。
 */
public class InputViewLayoutController {

    /**
     * Created once for the service; createInputView hands it each new keyboard view, and
     * isInsetsNeeded asks it which kind of keyboard is showing.
     */
    private final KeyboardController helper;

    private AtokInputView inputView;
    private AtokKeyboardView keyboardView;
    private AtokCandidateLayout candidateLayout;
    private CloudButtonView cloudButton;

    /**
     * Starts true and is set back to true by releaseViews; setCandidateCollapsed only acts when
     * the value really changes.
     */
    private boolean candidateCollapsed = true;
    private boolean adjustingHeight;

    private Interpolator slideInterpolator;
    /**
     * Keyboard slide code read by applyPendingAnimation: 0 means none, 2 slides the keyboard in
     * from one keyboard height above (set when height adjusting starts), 1 slides it in from one
     * keyboard height below (set when it ends).
     */
    private int pendingSlideDirection;
    /**
     * Candidate code read by applyPendingAnimation: 0 none, 1 expanding (only clears the old
     * animation), 2 hide candidates and cloud button, 3 expand candidates, 4 slide the candidate
     * layout.
     */
    private int pendingCandidateAnim;
    /**
     * Absolute swipe velocity divided by display density; it shortens the next slide and is reset
     * to 0 after each applied animation.
     */
    private float swipeSpeed;
    /**
     * Set by scheduleLayout and cleared by releaseViews and onConfigurationChanged; while false,
     * frame, bottom and inset queries return null, 0 or nothing.
     */
    private boolean layoutRequested;

    /**
     * An empty rect (width 0) means measure again on the next query, and null (after
     * invalidateWindowFrame) means measure fresh on every query without storing the result.
     */
    private Rect cachedWindowFrame = new Rect();
    /**
     * Maps a list of touch coordinates, plus the view's screen position once layout is requested,
     * to the frame computed for them.
     */
    private Map rectCache         = new HashMap();
    /**
     * Last frame returned by getFrameAt; computeVisibleFrame reuses it in landscape when high
     * contrast is allowed and the caller accepts a cached value.
     */
    private Rect lastMeasuredRect = null;

    /**
     * Attached to the keyboard slide when candidates must expand, so they expand only after the
     * keyboard has finished moving.
     */
    private Animation.AnimationListener slideEndListener = new AnimationListenerAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (candidateLayout != null) {
                candidateLayout.clearAnimation();
                candidateLayout.expandCandidates();
            }
        }
    };

    /* ---- コンストラクタ ---- */

    private PopupWindowManager popupManager;

    /**
     * Only the keyboard controller is made here; views exist only after createInputView.
     */
    public InputViewLayoutController(BaseAtokInputMethodService service) {
        helper = new KeyboardController(service);
    }

    /* ---- アニメーション ---- */

    private Animation createSlideAnimation(int fromY, int toY, float durationMillis, Interpolator interpolator) {
        // Moves along Y only; the float duration is truncated to whole milliseconds.
        Animation anim = new TranslateAnimation(0.0F, 0.0F, (float) fromY, (float) toY);
        anim.setDuration((long) durationMillis);
        anim.setInterpolator(interpolator);
        return anim;
    }

    /* =========================================================
     * 画面・フレーム計算
     * ========================================================= */

    private Rect computeVisibleFrame(boolean useCache) {
        // Returns null with no view or before layout is requested, so callers must handle a
        // missing frame.
        if (inputView == null || !layoutRequested) return null;
        Context ctx = SystemUtils.isApi35Supported()
                      ? BaseAtokInputMethodService.getInstance()
                      : BaseAtok.getInstance();

        // Landscape shortcut: reuses the last frame from getFrameAt instead of measuring again.
        if (SystemUtils.isHighContrastAllowed()
            && ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            && useCache && lastMeasuredRect != null) {
            return lastMeasuredRect;
        }
        // After invalidateWindowFrame the frame is measured on each call and never stored.
        if (cachedWindowFrame == null) {
            Rect frame = new Rect();
            inputView.getWindowVisibleDisplayFrame(frame);
            return frame;
        }
        // A zero-width cache is filled only by a frame with positive width and height; a
        // zero-sized measurement returns null and leaves the cache empty so the next call tries
        // again.
        if (cachedWindowFrame.width() == 0) {
            Rect frame = new Rect();
            inputView.getWindowVisibleDisplayFrame(frame);
            if (frame.width() > 0 && frame.height() > 0) {
                cachedWindowFrame = frame;
            } else {
                return null;
            }
        }
        return cachedWindowFrame;
    }

    /* =========================================================
     * 候補アニメーション・状態制御
     * ========================================================= */

    public void setPendingCandidateAnim(boolean expand) {
        // Only records the code; nothing happens until applyPendingAnimation runs.
        pendingCandidateAnim = expand ? 3 : 4;
    }

    public void setCandidateCollapsed(boolean collapsed) {
        if (inputView == null) return;
        if (candidateCollapsed != collapsed) {
            candidateCollapsed  = collapsed;
            // Collapsing queues code 2 to hide the layout; expanding queues code 1 and makes the
            // layout visible at once so it takes part in the coming layout pass.
            pendingCandidateAnim = collapsed ? 2 : 1;
            if (!collapsed) candidateLayout.setVisibility(View.VISIBLE);
            candidateLayout.requestLayout();
        }
    }

    public void updateCloudButton(boolean hasResult) {
        if (inputView == null) return;
        if (!candidateCollapsed) {
            // Visibility changes only while the button has results: a new result or an already
            // found one hides it, otherwise it is shown.
            if (cloudButton.hasResults()) {
                if (hasResult || cloudButton.hasFoundResult()) {
                    cloudButton.setVisibility(View.GONE);
                } else {
                    cloudButton.setVisibility(View.VISIBLE);
                }
            }
            cloudButton.requestLayout();
        }
    }

    public void setHeightAdjusterVisible(boolean visible) {
        if (inputView != null) inputView.setHeightAdjusterVisible(visible);
    }

    public void setAdjustingHeight(boolean adjusting) {
        setAdjustingHeightAnimated(adjusting, true);
    }

    public void setAdjustingHeightAnimated(boolean adjusting, boolean animated) {
        if (inputView == null) return;
        if (adjustingHeight != adjusting) {
            adjustingHeight = adjusting;
            // When animated is false, any slide code already pending stays as it was.
            if (animated) pendingSlideDirection = adjusting ? 2 : 1;
            candidateLayout.requestLayout();
        }
    }

    /* =========================================================
     * インセット管理
     * ========================================================= */

    /**
     * タッチ領域のインセットが必要かどうかを判定します。
     */
    public boolean isInsetsNeeded() {
        // Direct mode never needs custom insets.
        if (inputView == null) return false;
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        if (service.isDirectMode()) return false;

        KeyboardSettings s   = service.getInputSettings();
        int orientation      = service.getResources().getConfiguration().orientation;
        int tenkeyType       = orientation == Configuration.ORIENTATION_LANDSCAPE
                                 ? s.getTenkeyLayoutLand() : s.getTenkeyLayoutPort();
        // 縦向き以外はすべて横向きの設定を使う
        boolean isPortrait   = orientation == Configuration.ORIENTATION_PORTRAIT;

        boolean floatingKbd, tabletLayout;

        // All three branches take floating from the same orientation setting; they differ only in
        // how a tablet layout is decided, where a non-tenkey, non-hiragana keyboard with layout
        // type 1 uses the QWERTY tablet settings.
        if (helper.isTenkeyKeyboard()) {
            floatingKbd  = isPortrait ? s.portFloating()   : s.landFloating();
            tabletLayout = tenkeyType == 1 || tenkeyType == 2;
        } else if (helper.isHiraganaKeyboard()) {
            floatingKbd  = isPortrait ? s.portFloating()  : s.landFloating();
            tabletLayout = tenkeyType == 1 || tenkeyType == 2;
        } else {
            int layoutType = helper.getLastKeyboard().layoutType;
            floatingKbd  = isPortrait ? s.portFloating() : s.landFloating();
            tabletLayout = layoutType == 1
                           ? (isPortrait ? s.isQwertyTabletPort() : s.isQwertyTabletLand())
                           : (tenkeyType == 1 || tenkeyType == 2);
        }

        boolean transparentFloating = s.isTransparentFloating(orientation);
        boolean canHide = inputView.getCandidateView().isCandidateExpanded();
        // True only for a floating keyboard that is transparent or not in tablet layout, with
        // candidates not expanded and the service not in fullscreen mode.
        return floatingKbd
               && (transparentFloating || !tabletLayout)
               && !canHide
               && !service.isFullscreenMode();
    }

    public void setContentSize(int width, int height) {
        inputView.showToastRepeatedly(width, height);
    }

    public void setContentMarginSide(boolean isLeft, int pixelMargin) {
        if (inputView == null) return;
        // The content margin object is changed in place; only the requested side is updated.
        ViewGroup.MarginLayoutParams lp = inputView.getContentMargin();
        if (isLeft) lp.leftMargin  = pixelMargin;
        else         lp.rightMargin = pixelMargin;
        // Candidates are collapsed and width resizing enabled before relayout, so the new margin
        // is applied by the next layout pass.
        candidateLayout.collapseCandidates();
        inputView.setCanResizeWidth(true);
        inputView.requestLayout();
    }

    /* =========================================================
     * 内部ライフサイクル
     * ========================================================= */

    void applyPendingAnimation() {
        // Nothing is pending, so no animation state is touched.
        if (pendingCandidateAnim == 0 && pendingSlideDirection == 0) return;
        if (inputView == null) return;

        AtokCandidateLayout cl = candidateLayout;
        CloudButtonView cb     = cloudButton;
        AtokKeyboardView kv    = keyboardView;

        // スワイプが速いほどアニメーションを短くする
        float speedFactor = Math.max(1000.0F, 3000.0F - swipeSpeed)
                / 3000.0F;

        // Duration is speedFactor × 200 ms, with speedFactor = max(1000, 3000 − swipeSpeed) /
        // 3000: swipeSpeed 0 gives 200 ms, 1500 gives 100 ms, and 2000 or faster stays at about 66
        // ms.
        Animation kbdAnim = null;
        if (pendingSlideDirection == 2) {
            kbdAnim = createSlideAnimation(-kv.getMeasuredHeight(), 0, speedFactor * 200.0F, slideInterpolator);
        } else if (pendingSlideDirection == 1) {
            kbdAnim = createSlideAnimation(kv.getMeasuredHeight(), 0, speedFactor * 200.0F, slideInterpolator);
        }
        if (kbdAnim != null) {
            kv.clearAnimation();
            kv.startAnimation(kbdAnim);
        }

        // With a keyboard slide running, expansion waits for slideEndListener; otherwise
        // candidates expand right away.
        if (pendingCandidateAnim == 3) {
            if (kbdAnim != null) kbdAnim.setAnimationListener(slideEndListener);
            else                  cl.expandCandidates();
        }

        // Any earlier candidate animation is cleared before the pending code is applied.
        cl.clearAnimation();
        switch (pendingCandidateAnim) {
            case 2:
                cl.setVisibility(View.INVISIBLE);
                cb.setVisibility(View.GONE);
                cb.reset2();
                break;
            case 4:
                // Slides the candidate layout from its place down by its height minus the visible
                // height; for example 600 − 400 moves it 200 px.
                cl.startAnimation(createSlideAnimation(0,
                        cl.getHeight() - inputView.getVisibleHeight(),
                        speedFactor * 200.0F, slideInterpolator));
                break;
        }

        // Reset so the next call returns early until a setter queues new work.
        pendingSlideDirection = 0;
        pendingCandidateAnim  = 0;
        swipeSpeed            = 0;
    }

    void clearCaches() {
        // A new map is assigned instead of clearing the old one.
        rectCache         = new HashMap();
        lastMeasuredRect  = null;
    }

    /**
     * AtokInputView とその子ビューを生成して {@code manager} に登録します。
     */
    public AtokInputView createInputView(BaseAtokInputMethodService service,
                                         PopupWindowManager manager) {
        // Any earlier views are taken out of the manager and the state is reset before new ones
        // are built.
        releaseViews(manager);
        this.popupManager = manager;

        LayoutInflater inflater = LayoutInflater.from(service);
        keyboardView = (AtokKeyboardView) inflater.inflate(R.layout.input, null);
        manager.addListener(keyboardView);

        cloudButton = new CloudButtonView(service);
        cloudButton.setVisibility(View.GONE);

        candidateLayout = (AtokCandidateLayout) inflater.inflate(
                R.layout.atok_candidate_view, (ViewGroup) null, false);
        // Hidden until setCandidateCollapsed(false) makes it visible.
        candidateLayout.setVisibility(View.INVISIBLE);
        candidateLayout.setCloudButtonIfNeeded(cloudButton);
        manager.addListener(candidateLayout);

        // One decelerate interpolator is shared by every slide animation made here.
        slideInterpolator = AnimationUtils.loadInterpolator(service, android.R.anim.decelerate_interpolator);

        // The input view gets this controller as well as the keyboard and candidate views.
        inputView = new AtokInputView(service, this, keyboardView, candidateLayout);
        manager.addListener(inputView);
        manager.setInputView(inputView);

        helper.setKeyboardView(keyboardView);
        return inputView;
    }

    /**
     * 作成したビューをウィンドウマネージャから除去して参照をクリアします。
     */
    public void releaseViews(PopupWindowManager manager) {
        // Listeners are removed only when an input view exists; the theme and layout state below
        // are reset in every case.
        if (inputView != null) {
            if (keyboardView != null) {
                manager.removeListener(keyboardView);
                keyboardView = null;
            }
            if (candidateLayout != null) {
                manager.removeListener(candidateLayout);
                candidateLayout = null;
            }
            manager.removeListener(inputView);
            inputView = null;
        }
        ThemeManager.getInstance().releaseTheme();
        candidateCollapsed = true;
        adjustingHeight    = false;
        // An empty rect makes the next frame query measure again.
        cachedWindowFrame  = new Rect();
        layoutRequested    = false;
        clearCaches();
    }

    void invalidateWindowFrame() {
        // Leaves the frame uncached until releaseViews restores an empty rect.
        cachedWindowFrame = null;
    }

    /* =========================================================
     * ゲッター
     * ========================================================= */

    public KeyboardController getHelper() { return helper; }

    /** Dismisses the popup shown over the input view. */
    public void dismiss() {
        if (popupManager != null) popupManager.dismissPopup();
    }

    public int getKeyboardHeight() {
        // Returns 0 when no views exist.
        return inputView == null ? 0 : keyboardView.getHeight();
    }

    public int getContentLeftMargin() {
        // Returns -1 with no view; onConfigurationChanged uses this to skip copying margins.
        return inputView == null ? -1 : inputView.getContentMargin().leftMargin;
    }

    public int getContentRightMargin() {
        return inputView == null ? -1 : inputView.getContentMargin().rightMargin;
    }

    public Rect getVisibleFrame() {
        Context ctx = SystemUtils.isApi35Supported()
                      ? BaseAtokInputMethodService.getInstance()
                      : BaseAtok.getInstance();
        // The cached last frame may be used only in landscape when high contrast is allowed.
        boolean useCache = SystemUtils.isHighContrastAllowed()
            && ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return computeVisibleFrame(useCache);
    }

    public Rect getFrameAt(int x, int y) {
        // ArrayList compares by elements, so the same coordinates and position find the same map
        // entry.
        ArrayList key = new ArrayList();
        key.add(x); key.add(y);
        if (inputView != null && layoutRequested) {
            int[] loc = new int[2];
            inputView.getLocationOnScreen(loc);
            key.add(loc[0]); key.add(loc[1]);
        }
        Rect result;
        if (rectCache.containsKey(key)) {
            result = (Rect) rectCache.get(key);
        } else {
            // Passing false skips the landscape shortcut; a null frame is not stored, so it is
            // computed again next time.
            result = computeVisibleFrame(false);
            if (result != null) rectCache.put(key, result);
        }
        // Updated even when the result is null, which turns off the landscape shortcut until a
        // frame is found.
        lastMeasuredRect = result;
        return result;
    }

    public Rect getContentRect(boolean withMargin) {
        // An empty rect is returned when no view exists.
        return inputView == null ? new Rect() : inputView.getVisibleBounds(withMargin);
    }

    public int getInputViewBottom() {
        if (inputView == null || !layoutRequested) return 0;
        int[] loc = new int[2];
        inputView.getLocationInWindow(loc);
        // Bottom edge in window coordinates: top position plus height.
        return loc[1] + inputView.getHeight();
    }

    public boolean isCandidateCollapsed()  { return candidateCollapsed; }
    boolean isAdjustingHeight()            { return adjustingHeight; }

    /* =========================================================
     * ライフサイクル
     * ========================================================= */

    public void updateTouchableInsets(InputMethodService.Insets outInsets, KeyboardSettings s) {
        // Insets are left unchanged until a view exists and layout has been requested.
        if (inputView == null || !layoutRequested) return;
        InputMethodService ims = BaseAtokInputMethodService.getInstance();
        if (ims.isInputViewShown()) {
            boolean candidateVisible  = inputView.getCandidateView().isCandidateExpanded();
            boolean needCustomInsets  = isInsetsNeeded();

            // Custom insets make only the visible keyboard area touchable and set both top insets
            // to the full height, so the app is not pushed up.
            if (needCustomInsets) {
                int visibleH    = inputView.getVisibleHeight();
                int totalH      = inputView.getHeight();
                int totalW      = inputView.getWidth();
                ViewGroup.MarginLayoutParams margin = inputView.getContentMargin();
                // Side margins are left out of the touch area unless candidates are expanded,
                // which opens the full width.
                int touchLeft   = candidateVisible   ? 0 : margin.leftMargin;
                int touchRight  = !candidateVisible  ? margin.rightMargin : 0;
                int touchBottom = inputView.getKeyboardView().getBottom();
                outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION;
                outInsets.touchableRegion.set(touchLeft, totalH - visibleH, totalW - touchRight, touchBottom);
                outInsets.contentTopInsets  = totalH;
                outInsets.visibleTopInsets  = totalH;
            } else {
                // Top of the visible part: for example, measured height 900 and visible height 600
                // give 300.
                int topInset   = inputView.getMeasuredHeight() - inputView.getVisibleHeight();
                int leftInset  = inputView.getLeft();
                int rightInset = inputView.getRight();
                int bottomInset= inputView.getMeasuredHeight();
                boolean allowFullTouch = candidateVisible || keyboardView.isPopupShowing();
                boolean isKnownApp  = EditorTargetApp.isKnownApp(ims.getCurrentInputEditorInfo());
                boolean oldMaxMethod = s.isOldMaximizingMethod();
                boolean allowFullContent = isKnownApp || !oldMaxMethod;
                // Below API 28, with the old maximizing method and an app that isEditorTargetApp
                // does not know, the whole content area stays touchable.
                if (!SystemUtils.isAtLeastApi28() && !allowFullContent) {
                    outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_CONTENT;
                } else {
                    outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION;
                    outInsets.touchableRegion.set(leftInset, topInset, rightInset, bottomInset);
                }
                // The content top inset is set only when full content or full touch is not
                // allowed; otherwise the caller's value is kept.
                if (!allowFullContent || !allowFullTouch) outInsets.contentTopInsets = topInset;
                outInsets.visibleTopInsets = topInset;
            }
        } else {
            // While the input view is hidden, the top insets sit at its full measured height.
            outInsets.contentTopInsets = inputView.getMeasuredHeight();
            outInsets.visibleTopInsets = inputView.getMeasuredHeight();
            outInsets.touchableInsets  = InputMethodService.Insets.TOUCHABLE_INSETS_CONTENT;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Setting the cached frame to zero size, instead of replacing it, makes the next query
        // measure again.
        if (cachedWindowFrame != null) {
            cachedWindowFrame.right  = cachedWindowFrame.left;
            cachedWindowFrame.bottom = cachedWindowFrame.top;
        }
        clearCaches();
        ThemeManager.getInstance().releaseTheme();
        layoutRequested = false;

        if (candidateLayout != null) {
            ViewGroup.LayoutParams lp = candidateLayout.getLayoutParams();
            // Params that carry no margins are wrapped so margins can be set.
            ViewGroup.MarginLayoutParams marginLp = lp instanceof ViewGroup.MarginLayoutParams
                    ? (ViewGroup.MarginLayoutParams) lp
                    : new ViewGroup.MarginLayoutParams(lp);
            // Margins start at 0 and copy the input view's content margins only when both are
            // valid, meaning a view exists.
            marginLp.leftMargin = marginLp.rightMargin = 0;
            int left  = getContentLeftMargin();
            int right = getContentRightMargin();
            if (left >= 0 && right >= 0) {
                marginLp.leftMargin  = left;
                marginLp.rightMargin = right;
            }
            candidateLayout.setLayoutParams(marginLp);
            candidateLayout.collapseCandidates();
        }
    }

    void scheduleLayout() {
        if (inputView == null) return;
        // Posts only once; the flag stays set until release or a configuration change, so repeated
        // calls do nothing.
        if (!layoutRequested) {
            layoutRequested = true;
            inputView.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the views may be released before the posted task runs.
                    if (inputView != null) inputView.requestLayout();
                }
            });
        }
    }

    public void requestInputViewLayout() {
        if (inputView == null) return;
        inputView.requestLayout();
    }

    public void refreshInputView() {
        if (inputView == null) return;
        inputView.refreshAdjusterHeight();
    }

    public void resetContentMargins() {
        if (inputView == null) return;
        // Width resizing is turned off every time, but candidates collapse and layout is requested
        // only when a margin was not zero.
        inputView.setCanResizeWidth(false);
        ViewGroup.MarginLayoutParams m = inputView.getContentMargin();
        if (m.leftMargin != 0 || m.rightMargin != 0) {
            m.leftMargin = m.rightMargin = 0;
            candidateLayout.collapseCandidates();
            inputView.requestLayout();
        }
    }

    public void setSwipeVelocity(float velocity) {
        if (inputView == null) return;
        DisplayMetrics dm = inputView.getResources().getDisplayMetrics();
        // The absolute value is taken, so swipe direction does not matter.
        swipeSpeed = Math.abs(velocity) / dm.density;
    }
}
