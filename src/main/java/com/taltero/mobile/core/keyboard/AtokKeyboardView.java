/*
 * Provides the on-screen keyboard view for the input method service: it draws the current
 * AtokBaseKeyboard, sends key events to it, and routes each touch pointer to one of ten
 * KeyboardGestureHandler objects chosen by pointer id. When pinch mode and multitouch are on,
 * touches also go to a gesture helper built by reflection, and its PinchListener callbacks change
 * the keyboard height. A KeyPreviewPopup exists only while previews are enabled, and popups that
 * anchor to this view set touchState and previewColor, which block touches and dim the keys.
 * setKeyboard sets padding, gives each pointer handler a controller, then calls
 * updateKeyboardState, which skips updateKeys when the gathered state equals the last one. SIP
 * layout and explicit height scaling change the measured size through the keyboard's own layout
 * methods.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.HistoryManager;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.mycolle.MyColleInitializer;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.SuggestionPopup;
import com.taltero.mobile.core.theme.ThemeColors;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.taltero.mobile.core.view.InputViewLayoutController;
import com.taltero.mobile.core.view.PopupListener;
import com.welralin.atokmobile2.pv.service.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * ATOKのキーボードクラス.
 */

public final class AtokKeyboardView extends KeyboardView implements PopupListener {

    /** ピンチ操作のリスナー */
    public class PinchListener {
        /**
         * Last horizontal position seen by the pinch callbacks; each move is measured against it.
         */
        private int mPrevX = 0;

        /** ピンチ中に呼ばれる (同じ座標での連続呼び出しあり) */

        public boolean onPinchMove(int posX) {
            // Before a pinch is active, a move must be at least 10 px from the stored position to
            // start one, e.g. begin at x=100: a move to 105 is ignored, a move to 112 activates.
            if (!isPinchActive(AtokKeyboardView.this)) {
                if (Math.abs(posX - mPrevX) < 10) {
                    return false;
                }
                // Resets the pointer 0 handler so a key press already under way is cancelled and
                // redrawn as released before resizing starts.
                KeyboardGestureHandler h = (KeyboardGestureHandler) getPointerViews(AtokKeyboardView.this).get(0);
                if (h != null) {
                    h.reset();
                    invalidate();
                }
                getAtokKeyboard().setSpecialKeysPressed(true);
                // Once this flag is set, onTouchEvent drops every event except the next
                // ACTION_DOWN, so keys are not typed while pinching.
                setPinchActive(AtokKeyboardView.this, true);
                mPrevX = posX;
            } else {
                // While active, each nonzero horizontal delta goes to the keyboard, e.g. previous
                // 112 and now 120 gives diff 8 and the new baseline 120; with no keyboard the
                // baseline stays put, so the delta builds up.
                int diff = (posX - mPrevX);
                if (diff != 0) {
                    AtokBaseKeyboard kbd = getAtokKeyboard();
                    if (kbd != null) {
                        kbd.getExtraHeight(diff);
                        mPrevX = posX;
                    }
                }
            }
            // Always false, whether or not a pinch started or the height changed.
            return false;
        }

        /** ピンチ開始で呼ばれる */
        public boolean onPinchBegin(int posX) {
            // Sets the baseline that the 10 px start threshold in onPinchMove is measured from.
            mPrevX = posX;
            return true;
        }

        /** ピンチ終了で呼ばれる */
        public boolean onPinchEnd(int posX) {
            // Only the special-key pressed state is cleared here; pinchActive stays set until
            // onTouchEvent sees the next ACTION_DOWN.
            LogHelper.logDebugTagged("PINCH", "END   : x=" + posX + " mPrevX=" + mPrevX);
            AtokBaseKeyboard keyboard = getAtokKeyboard();
            if (keyboard != null) {
                keyboard.setSpecialKeysPressed(false);
            }
            return true;
        }
    }

    /** 横画面時の画面幅 */
    private static int landscapeWidth = 0;

    /**
     * Rebuilt from the current settings each time reloadSettings runs.
     */
    private KeyboardDrawer painter;
    /**
     * Non-null exactly while previews are enabled; setPreviewEnabled creates and discards it, and
     * isPreviewEnabled reports whether it exists.
     */
    private KeyPreviewPopup previewPopup;
    /**
     * True only for one Build.MODEL and Build.BRAND pair; getDisplayWidth then uses the resource
     * display metrics instead of the WindowManager display.
     */
    private static final boolean invalidCompatibleDisplay = "L-01D".equalsIgnoreCase(Build.MODEL)
            && "lge".equalsIgnoreCase(Build.BRAND);

    /**
     * Set through setEnabled; when false, previews are skipped and onDraw may paint the popup
     * dimming color over the keys.
     */
    private  boolean enabledFlag = true;

    final KeyPreviewManager keyboardGestureHandler;
    /**
     * While true, setKeyPreview keeps the key in pendingPreview instead of showing it, and
     * notifyPreviewText does nothing.
     */
    private boolean deferPreview = false;

    /**
     * One handler per pointer id, filled with ten in the constructor; onTouchEvent ignores pointer
     * ids outside 0 to 9.
     */
    private final List/*<KeyboardGestureHandler>*/pointerViews = new ArrayList/*<KeyboardGestureHandler>*/(10);
    /**
     * Background color of the popup currently anchored to this view, 0 when none; onDraw paints it
     * over the keys while the view is disabled.
     */
    private int previewColor = 0;
    /** 次に表示するキー情報 */
    public AtokKey pendingPreview = null;

    /** ポップアップ無効のセッティング */
    private boolean previewSuppressed = false;

    /**
     * Pixels added to every touch y coordinate, 0 when touch correction is off in the settings.
     */
    private float verticalCorrection;
    /**
     * Multitouch setting; required for pinch forwarding and for choosing the preview touch path.
     */
    public boolean gestureEnabled = false;
    /**
     * Chooses between the history list and the MyColle list in getPopupHelper.
     */
    private boolean useTypeSpecificPopup = true;

    /**
     * Touch events reach the pinch helper only when this, a non-null gestureHelper and
     * gestureEnabled are all true.
     */
    private boolean pinchMode = false;

    /** ピンチ処理用オブジェクト */
    private Object gestureHelper = null;
    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * createGestureHelper passes it to the helper.
     */
    private PinchListener pinchListener = new PinchListener();
    private boolean pinchActive = false;

    /** ATOK サービス オブジェクト */
    private BaseAtokInputMethodService inputService;

    /** 表示タッチ状態
     *  0 通常 1 タッチを受け付けないポップアップ表示中 2 キーポップアップ表示中 */
    private int touchState = 0;

    /**
     * Remembers whether the extract view was on when SIP layout began, so exitSipLayout can turn
     * it back on.
     */
    private boolean extractViewShown = false;
    /** SIPレイアウトを使用するかどうか */
    private boolean inSipLayout = false;
    /**
     * Anchor rectangle of the open key popup; in a dark theme onDraw leaves this area undimmed.
     */
    private Rect popupRect = new Rect();
    /** SIPレイアウト用の代替領域 */
    private final Rect sipLayoutRect = new Rect();

    /**
     * The state last passed to updateKeys; updateKeyboardState compares against it to skip
     * redundant updates.
     */
    private KeyboardInputState lastLayoutState;

    /**
     * コンストラクタ
     * @param context このクラスのコンテキスト
     * @param attributeSet xmlファイルに設定されている定義
     */
    public AtokKeyboardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The service is looked up first because reloadSettings and the gesture handlers below
        // read settings and resources from it.
        inputService = BaseAtokInputMethodService.getService(context);
        // The base class preview is switched off; key previews go through this class's own
        // KeyPreviewPopup.
        super.setPreviewEnabled(false);

        super.setBackground(null);

        // Ten handlers, so pointer ids 0 to 9 each map to their own list slot.
        for (int i = 0; i < 10; i++) {
            pointerViews.add(new KeyboardGestureHandler(context));
        }
        // The pinch helper is only tried when floating candidates are allowed; it stays null if
        // creation fails.
        if (!SystemUtils.isFloatingCandidateDisabled()) {
            gestureHelper = createGestureHelper(context);
        }
        keyboardGestureHandler = new KeyPreviewManager(this);
        // No keyboard is set yet at this point, so this only loads the settings fields and skips
        // the keyboard update.
        reloadSettings();

        // Empty listener, so any callbacks the base class makes do nothing; keys are handled
        // through the gesture handlers and AtokBaseKeyboard.
        super.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            public void onKey(int primaryCode, int[] keyCodes) {}
            public void onPress(int primaryCode) {}
            public void onRelease(int primaryCode) {}
            public void onText(CharSequence text) {}
            public void swipeDown() {}
            public void swipeLeft() {}
            public void swipeRight() {}
            public void swipeUp() {}
        });
    }

    /**
     * Looks the method up by reflection on every call and swallows any exception, so a missing
     * method or helper simply means no pinch handling.
     */
    private void forwardTouchEvent(Object helper, MotionEvent me) {
        try {
            Class/*<?>*/ cls = Class.forName("com.taltero.mobile.core.common.t");
            Method m = cls.getMethod("onTouchEvent", me.getClass());
            m.invoke(helper, me);
        } catch (Exception e) {
            /* nothing */
        }
    }

    /**
     * Static accessors that give the inner PinchListener the outer view's pointer handlers and
     * pinch flag.
     */
    static List getPointerViews(AtokKeyboardView view) {
        return view.pointerViews;
    }

    static boolean isPinchActive(AtokKeyboardView view) {
        return view.pinchActive;
    }

    static void setPinchActive(AtokKeyboardView view, boolean bActive) {
        view.pinchActive = bActive;
    }

    /**
     * Fallback SIP area: the host's visible frame with the orientation's bottom padding cut off,
     * e.g. frame bottom 1200 and padding 48 give a bottom of 1152.
     */
    private void getSipLayoutRect() {
        Resources res = getResources();
        int orientation = res.getConfiguration().orientation;
        
        InputViewLayoutController controller = inputService.getKeyboardPopupHost();
        KeyboardSettings settings = inputService.getInputSettings();
        int bottomPadding = settings.getBottomPadding(orientation, controller.isInsetsNeeded());
        Rect rect = inputService.getKeyboardPopupHost().getVisibleFrame();
        sipLayoutRect.set(rect.left, rect.top, rect.right, rect.bottom - bottomPadding);
    }

    /**
     * When the first pointer's handler does not allow multi-touch, a second finger's down resets
     * its handler and the event is consumed without a touch.
     */
    private boolean handleMoveWithPreview(MotionEvent event, AtokBaseKeyboard kbd,
                                          KeyboardGestureHandler firstPointerView, KeyboardGestureHandler handler,
                                          int index, int pointerIdx) {
        float x, y;
        if (handler != firstPointerView && !firstPointerView.allowsMultiTouch()) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                handler.reset();
                return true;
            }
        }
        x = PointerEventHelper.getPointerX(event, index);
        // The correction is added to the handler's coordinates, and the event itself is shifted
        // below so the raw event agrees.
        y = PointerEventHelper.getPointerY(event, index) + verticalCorrection;

        if (verticalCorrection != 0.0f) {
            // offsetLocation moves every pointer in the event by the same vertical amount.
            event.offsetLocation(0, verticalCorrection);
        }

        TouchEventInfo.HitTestResult hitResult = null;

        if (PointerEventHelper.isMultiTouch(event)) {
            // A hit-test result over all pointer handlers is built only for multi-touch events;
            // single-touch passes null.
            hitResult = TouchEventInfo.HitTestResult.obtain(pointerViews, handler);
        }
        handler.onTouch(this, event, index, pointerIdx, (int)x, (int)y, hitResult);
        if (hitResult != null) {
            // The pooled result is recycled right after onTouch, so the handler must not keep a
            // reference to it.
            hitResult.recycle();
        }
        return true;
    }

    private boolean handleMoveWithoutPreview(MotionEvent event, AtokBaseKeyboard kbd,
                                             KeyboardGestureHandler firstPointerView, KeyboardGestureHandler handler,
                                             int idx0, int pointerIdx) {
        // Unlike the preview path, any non-first pointer's down is reset and reported as not
        // consumed, whatever multi-touch the first handler allows.
        if (handler != firstPointerView) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                handler.reset();
                return false;
            }
        }
        float x = PointerEventHelper.getPointerX(event, idx0);
        float y = PointerEventHelper.getPointerY(event, idx0) + verticalCorrection;
        if (verticalCorrection != 0.0f) {
            // setLocation moves the whole event so its main position becomes the corrected point
            // of the active pointer.
            event.setLocation(x, y);
        }
        handler.onTouch(this, event, idx0, pointerIdx, (int) x, (int) y, null);
        return true;
    }

    /**
     * Treats missing settings or theme colors as a light theme.
     */
    private boolean isDarkTheme() {
        KeyboardSettings settings = inputService.getInputSettings();
        if (settings == null) {
            return false;
        }
        ThemeColors colors = settings.getThemeColors();
        return (colors != null) && colors.isDark();
    }

    /* Pinch processing */
    private Object createGestureHelper(Context context) {
        // Builds the helper by reflection from a context and pinchListener; any failure returns
        // null, which turns off the pinch path in onTouchEvent.
        try {
            Class/*<?>*/ cls = Class.forName("com.taltero.mobile.core.common.t");
            Constructor con =
                cls.getConstructor(
                Context.class, PinchListener.class);
            return con.newInstance(context, pinchListener);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Shows three labels through the preview popup, only while the popup exists and the view is
     * enabled.
     */
    void notifyPreviewShown(int iPosx, int iPosy, String[] strings, int resId) {
        if (previewPopup != null && enabledFlag) {
            previewPopup.showThreeLabels(this, iPosx, iPosy, strings, resId);
        }
    }

    /**
     * Same checks as notifyPreviewShown, but shows two labels.
     */
    void notifyPreviewHidden(int iPosx, int iPosy, String[] strings, int resId) {
        if (previewPopup != null && enabledFlag) {
            previewPopup.showTwoLabels(this, iPosx, iPosy, strings, resId);
        }
    }

    /**
     * 現在のキーボードの高さを変更する
     *
     * @param targetHeight 変更するキーボード高さ
     * @param applySettings trueなら倍率を設定に保存する
     * @return 変更後の高さ
     */
    public int resizeKeyboardHeight(int targetHeight, boolean applySettings) {

        // With no keyboard nothing changes and the current view height is returned.
        AtokBaseKeyboard keyboard = getAtokKeyboard();
        if (keyboard == null) {
            return getHeight();
        }
        KeyboardSettings settings = inputService.getInputSettings();
        float currentSize = settings.getKeyboardScale(getResources(), keyboard.mode);

        // The new scale follows the height ratio, e.g. measured 600 px at scale 1.0 with target
        // 660 gives 1.1.
        float updatedScale = (float)targetHeight / getMeasuredHeight() * currentSize;
        if (applySettings) {
            // Special keyboard types also store the scale under their own spec, unless the
            // settings give them their own margin.
            if (isSpecialKeyboardType() && keyboard instanceof AbstractAtokKeyboard && !settings.hasSpecialOwnMargin()) {
                KeyboardType spec = ((AbstractAtokKeyboard)keyboard).getKeyboardSpec();
                settings.setKeyboardScale(getContext(), spec, updatedScale);
            }
            settings.setKeyboardScale(getContext(), keyboard.mode, updatedScale);
            InputViewLayoutController control = inputService.getKeyboardPopupHost();
            // The stored scale is not clamped here. The keyboard is built again at it, so the
            // returned height is the old keyboard's, before relayout.
            control.getHelper().reloadKeyboard(false);
            return keyboard.getHeight();
        }
        else {
            // Live resizing clamps the scale for the orientation and scales the current keys by
            // the ratio without saving, e.g. 1.1 over 1.0 returns 660 from 600; clamped to 1.05 it
            // returns 630.
            int orientation = getResources().getConfiguration().orientation;
            updatedScale = KeyboardSettings.clampScale(updatedScale, orientation);
            float asp = updatedScale / currentSize;
            keyboard.scaleKeys(asp);
            invalidate();
            return (int)(getMeasuredHeight() * asp);
        }
    }

    /**
     * キーボードの状態を更新する
     * @param attr インプットフィールドの属性
     * @param restarting inputviewのリスタート処理を行う場合はtrue
     */
    public void updateKeyboardState(EditorInfo attr, boolean restarting) {
        AtokBaseKeyboard kbd = getAtokKeyboard();
        if (kbd == null) {
            LogHelper.logWarningMessage("AtokInputView#update kbd is null");
            return;
        }
        // Gathers every service flag that decides key labels and states; all of them go into
        // KeyboardInputState for the equality check.
        boolean allowInput = inputService.hasInputConnection();
        boolean flagS      = inputService.isShifted();
        boolean isPlacePredict = inputService.isPlacePredict();
        boolean fullsizeKey = inputService.isFullsizeKey();
        AtokEngine.ConversionState state = inputService.currentImeState();

        // A restart clears pressed keys and refreshes the input view; content margins are reset
        // only for a keyboard that is not floating.
        if (restarting) {
            kbd.clearPressed();
            InputViewLayoutController controller = inputService.getKeyboardPopupHost();
            controller.refreshInputView();
            if (!kbd.isFloating()) {
                controller.resetContentMargins();
            }
        }
        KeyboardTouchHandler loop = kbd.createPopupMenu(inputService);
        boolean disable = loop.isLocked();
        // True only for the hiragana ten-key in toggle mode before conversion.
        boolean atok = kbd.mode == KeyboardType.TENKEY_HIRAGANA
                && state == AtokEngine.ConversionState.BEFORE_CONVERT && inputService.isToggleMode();
        boolean directMode = inputService.isDirectMode();

        boolean directInput = inputService.isDirectInputOn();
        int startSaved = 0;
        int endSaved = 0;
        // Saved selection bounds are read only in direct mode and stay 0 otherwise, so they only
        // tell states apart in that mode.
        if (directMode) {
            startSaved = inputService.getSavedStart();
            endSaved = inputService.getSavedEnd();
        }
        boolean darkTheme = inputService.getInputSettings().getThemeColors().isDark();
        KeyboardInputState kis = new KeyboardInputState(state, allowInput, flagS, isPlacePredict,
                                                 atok, fullsizeKey, disable, kbd, attr, directMode, directInput, startSaved, endSaved, darkTheme );

        // 同じ状態ならupdateKeysを呼ばない
        if (kis.equals(lastLayoutState)) {
            return;
        }

        // Stored only when updateKeys actually runs, so the next identical state is skipped.
        lastLayoutState = kis;
        kbd.updateKeys(getResources(),kis);
    }

    /** 設定を読み込み直す */
    public void reloadSettings() {
        KeyboardSettings settings = inputService.getInputSettings();
        painter = new KeyboardDrawer(getContext(), settings);
        gestureEnabled = settings.isMultitouchEnabled();
        useTypeSpecificPopup = settings.isMenuTypeDefault();
        // The correction offset comes from a dimension resource when enabled, else 0.
        verticalCorrection = settings.isTouchCorrectionEnabled() ?
            inputService.getResources().getDimension(R.dimen.key_vertical_correction) : 0.0f;

        // An existing preview popup takes on the new theme; a popup created later gets the theme
        // on its own.
        if (previewPopup != null) {
            previewPopup.applyTheme(settings.getThemeColors());
        }

        // With a keyboard present, its state is applied again and its touch handler is cancelled
        // so no press is left hanging across the settings change.
        AtokBaseKeyboard kbd = getAtokKeyboard();
        if (kbd != null) {
            updateKeyboardState(inputService.getCurrentInputEditorInfo(), false);
            KeyboardTouchHandler loop =
                kbd.createPopupMenu(inputService);
            if (loop != null) {
                loop.onCancel();
            }
        }
        invalidate();
    }

    /* ピンチモード設定 */
    public void setPinchMode(boolean aBoolean) {
        this.pinchMode = aBoolean;
    }

    @Override
    public void onPopupDismissed(DimmedPopupWindow window) {
        // Restores preview availability to the keyboard's panel visibility, removes the dimming
        // with a redraw, and sets touchState 0 so touches are accepted again.
        AtokBaseKeyboard kbd = getAtokKeyboard();
        if (kbd != null) {
            setPreviewEnabled(kbd.isInputPanelVisible());
        }

        if (previewColor != 0) {
            invalidate();
            previewColor = 0;
        }

        touchState = 0;
    }

    @Override
    public View getPopupAnchorView(DimmedPopupWindow window) {
        // Called as a popup opens: records its color for dimming and enables previews only for key
        // popups.
        previewColor = window.getBackgroundColor();

        final boolean isKeyPopup = window instanceof KeyPopupWindow;
        setPreviewEnabled(isKeyPopup);

        if (isKeyPopup) {
            KeyPopupWindow keytopwindow = (KeyPopupWindow)window;
            popupRect = keytopwindow.anchorRect;
        }

        if (previewColor != 0) {
            invalidate();
        }

        // Suggestion and candidate overlay popups set state 1, which makes onTouchEvent ignore
        // touches; key popups set state 2.
        if (window instanceof SuggestionPopup ||
            window instanceof popup.CandidateOverlayPopup) {
            touchState = 1;
        } else if (isKeyPopup) {
            touchState = 2;
        }

        return this;
    }

    /** 入力終了時に呼び出し */
    @Override
    public void closing() {
        // Pointer handlers are reset first so no press survives closing; history and MyColle are
        // then saved and SIP layout is left before the base class closes.
        for (int i = 0, size = pointerViews.size(); i < size; i++) {
            KeyboardGestureHandler handler = (KeyboardGestureHandler)pointerViews.get(i);
            handler.reset();
        }

        HistoryManager.getInstance().saveHistory(inputService);
        MyColleInitializer.getInstance().save(inputService);

        if (inSipLayout) {
            exitSipLayout();
        }

        super.closing();
    }

    /**
     * キーボードの種類に応じたリストを取得する
     *
     * @param keyboardType キーボードの種類
     */
    public HistoryManager.HistoryAccess getPopupHelper(KeyboardType keyboardType) {
        // Uses the per-type history list when the setting allows it, else the MyColle list.
        if (useTypeSpecificPopup) {
            return getSuggestionPopup(keyboardType);
        } else {
            return getMenuPopupView(keyboardType);
        }
    }

    /**
     * @param keyboardType キーボードの種類
     * @return 使用履歴のリスト
     */
    public HistoryManager.HistoryList getSuggestionPopup(KeyboardType keyboardType) {
        return HistoryManager.getInstance().getHistory(keyboardType, inputService);
    }

    /**
     * いま現在使われているキーボードを返す。
     */
    public AtokBaseKeyboard getAtokKeyboard() {
        return (AtokBaseKeyboard) getKeyboard();
    }

    /**
     * 現在使われているキーボードの種類を返す
     *
     * @return キーボードの種類
     */
    public KeyboardType getCurrentType() {
        // Returns UNKNOWN when no keyboard is set.
        AtokBaseKeyboard kbd = getAtokKeyboard();
        if (kbd == null) {
            return KeyboardType.UNKNOWN;
        }
        return kbd.mode;
    }

    public int getDisplayWidth() {
        // Order: the stored landscape width when high contrast is allowed, in landscape and
        // non-zero; then the metrics width on the one flagged device; else the default display
        // width.
        if (SystemUtils.isHighContrastAllowed() && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeWidth != 0) {
            return landscapeWidth;
        }

        if (invalidCompatibleDisplay) {
            return getResources().getDisplayMetrics().widthPixels;
        }

        WindowManager manager = (WindowManager)inputService.getSystemService(
            Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay().getWidth();
    }

    public boolean getIsInvalidCompatibleDisplay() {
        return invalidCompatibleDisplay;
    }

    public int getLandscapeWidth() {
        // Returns 0 outside landscape or when high contrast is not allowed, even if a width was
        // stored.
        if (SystemUtils.isHighContrastAllowed() && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return landscapeWidth;
        } else {
            return 0;
        }
    }

    KeyboardDrawer getPainter() {
        return painter;
    }

    public ThemeColors getTheme() {
        KeyboardSettings settings = inputService.getInputSettings();
        return settings != null ? settings.getThemeColors() : null;
    }

    float getVerticalCorrection() {
        return verticalCorrection;
    }

    /**
     * マイコレの実体を取ってくる
     * @param keyboardType キーボード種類
     */
    public MyColleInitializer.MycolleList getMenuPopupView(KeyboardType keyboardType) {
        return MyColleInitializer.getInstance().getList(keyboardType, inputService);
    }

    @Override
    public boolean handleBack() {
        AtokBaseKeyboard focusKbd = getAtokKeyboard();
        // The result is worked out before super.handleBack, so it reflects whether a non-empty
        // keyboard was shown beforehand.
        boolean closed = focusKbd != null &&
            focusKbd.mode != KeyboardType.EMPTY && isShown();
        super.handleBack();
        return closed;
    }

    /** A popup over the keyboard is showing (set by onPopupShown, cleared on dismiss). */
    public boolean isPopupShowing() {
        // Nonzero once getPopupAnchorView sees a suggestion, candidate overlay or key popup, and
        // reset to 0 in onPopupDismissed.
        return touchState != 0;
    }

    @Override
    public boolean isEnabled() {
        // Also reports disabled while the service has input locked, which onDraw uses for dimming.
        return enabledFlag && !inputService.isInputLocked();
    }

    @Override
    public boolean isPreviewEnabled() {
        return previewPopup != null;
    }

    /**
     * @param resource レイアウトのリソースID
     */
    protected final View inflateLayout(int resource) {
        // Inflated with no parent, so layout parameters are left to whoever attaches the view.
        return inputService.getLayoutInflater().inflate(resource, null);
    }

    boolean isPreviewSuppressed() {
        return previewSuppressed;
    }

    public boolean isInSipLayout() {
        return inSipLayout;
    }
    public boolean isDeferPreview() {
        return deferPreview;
    }

    @Override
    public void onDetachedFromWindow() {
        // デタッチで外れたアニメーションを再開する
        Animation animation = getAnimation();
        // If the base detach cleared a running animation, it is started again so it still runs.
        super.onDetachedFromWindow();
        if (animation != null && getAnimation() == null) {
            startAnimation(animation);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        AtokBaseKeyboard kbd = getAtokKeyboard();
        if (kbd == null) {
            return;
        }

        float top     = getPaddingTop();
        float left    = getPaddingLeft();
        InputViewLayoutController controller = inputService.getKeyboardPopupHost();
        // The content margins bound the clip so nothing is drawn outside the content area.
        float rightMargin = controller.getContentLeftMargin();
        float leftMargin  = controller.getContentRightMargin();

        int saveCount = canvas.save();
        canvas.clipRect(rightMargin, 0, getWidth() - leftMargin, getHeight());
        // Translating by the padding set in setKeyboard puts the keys below the top padding.
        canvas.translate(left, top);
        kbd.drawKeys(canvas, !isDarkTheme());

        // Dimming only applies while disabled with a popup color recorded; in a dark theme the key
        // popup's anchor area is clipped out first.
        if (!isEnabled() && previewColor != 0) {
            if (touchState == 2 && inputService.getInputSettings().getThemeColors().isDark()) {
                // キーポップアップの領域は塗りつぶさない
                canvas.clipRect(popupRect.left, popupRect.top, popupRect.right, popupRect.bottom, Region.Op.DIFFERENCE);
            }
            canvas.drawColor(previewColor);
        }
        // Restores the clip and translation so later drawing is not affected.
        canvas.restoreToCount(saveCount);
    }

    /**
     * @param keyCode : A keycode representing the pressed key
     * @param event   : KeyEvent corresponding to the pressed key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AtokBaseKeyboard kbd = getAtokKeyboard();
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) &&
            kbd != null && isShown()) {
            // For keyboard group 5 the back key sends key code -79 to the service, which may
            // switch the keyboard.
            if (kbd.mode.group == 5) {
                inputService.sendKeyCode(-79, null);
            }
            // キーボードが切り替わった場合のみ処理済みとする
            AtokBaseKeyboard newKbd = getAtokKeyboard();
            // Consumed only if the keyboard object changed; otherwise false lets back or escape go
            // on to the system.
            if (kbd != newKbd) {
                return true;
            } else {
                return false;
            }
        } else if (kbd != null) {
            return kbd.handleKey(keyCode, event, false);
        } else {
            return false;
        }
    }

    /**
     * @param keyCode : A keycode representing the released key
     * @param event   : KeyEvent corresponding to the released key
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final AtokBaseKeyboard baseKbd = getAtokKeyboard();
        // Release events pass the service's long-press restriction flag to the keyboard.
        return baseKbd != null && baseKbd.handleKey(keyCode, event, inputService.isLongPressRestricted());
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        // In SIP layout the size comes from the content rect, or the fallback rect when its height
        // is zero or less, and the measure specs are ignored.
        if (inSipLayout) {
            Rect rect = inputService.getKeyboardPopupHost().getContentRect(false);
            if (rect.height() <= 0) {
                getSipLayoutRect();
                rect = sipLayoutRect;
            }
            setMeasuredDimension(rect.width(), rect.height());
        } else {
            super.onMeasure(wSpec, hSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        AtokBaseKeyboard kbd = getAtokKeyboard();
        if (kbd == null) {
            return false;
        }
        // State 1 means a suggestion or candidate overlay popup is open; touches are not handled.
        if (touchState == 1) { // ポップアップ表示中は無視
            return false;
        }

        // After a pinch starts, events are swallowed until the next ACTION_DOWN, which clears the
        // flag and falls through to normal handling.
        if (pinchMode && gestureHelper != null && gestureEnabled) {
            forwardTouchEvent(gestureHelper, me);
            if (pinchActive) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    pinchActive = false;
                } else {
                    return false;
                }
            }
        }

        KeyboardGestureHandler firstPointerView = null;
        // With one pointer its id picks the handler and must be 0 to 9; with several, the first
        // handler is always slot 0.
        if (PointerEventHelper.getPointerCount(me) == 1) {
            int iPointer0 = PointerEventHelper.getPointerId(me, 0);
            if (iPointer0 >= 0 && iPointer0 < pointerViews.size()) {
                firstPointerView = (KeyboardGestureHandler)pointerViews.get(iPointer0);
            } else {
                return false;
            }
        } else {
            firstPointerView = (KeyboardGestureHandler)pointerViews.get(0);
        }

        if (firstPointerView == null) {
            return false;
        }

        // The active pointer's id picks the handler, e.g. a second finger with id 1 goes to slot
        // 1.
        int index = PointerEventHelper.getActivePointerIndex(me, pointerViews);
        int id = PointerEventHelper.getPointerId(me, index);
        if (id >= 0 && id < pointerViews.size()) {
            KeyboardGestureHandler handler = (KeyboardGestureHandler)pointerViews.get(id);

            if (handler == null) {
                return false;
            }
            // The plain path is used when split keyboard is disabled, multitouch is off or the
            // keyboard is not in custom mode.
            if (SystemUtils.isSplitKeyboardDisabled() || !gestureEnabled || !kbd.isCustomMode()) {
                return handleMoveWithoutPreview(me, kbd, firstPointerView, handler, index, id);
            }
            else {
                return handleMoveWithPreview(me, kbd, firstPointerView, handler, index, id);
            }
        }
        return false;
    }

    /**
     * 割り当てられたキーのプレビューを表示するかどうかを返す。
     *
     * @param atokKey 表示するかどうか判定するキー
     * @return 表示する場合はtrue/表示しない場合はfalse
     */
    boolean shouldShowMenuPreview(AtokKey atokKey) {
        if (atokKey == null) {
            return false;
        }
        // Only key code -97 can force a preview, and not when its text equals the menu string
        // resource.
        if (atokKey.getCode() == -97) {
            Resources res = inputService.getResources();

            String mycolleString = res.getString(R.string.atok_menu);
            if ((atokKey.text).equals(mycolleString)) {
                return false;
            }

            // A preview shows while the stored open count is below 3, so counts 0, 1 and 2 give
            // true; a missing preference counts as 0.
            int times = PreferenceManager.getDefaultSharedPreferences(inputService.getApplicationContext()).
                        getInt(res.getString(R.string.pref_atokmenu_open_count), 0);
            if (times < 3) {
                return true;
            }
        }
        return false;
    }

    public boolean isSpecialKeyboardType() {
        // True for exactly the six listed keyboard types, false with no keyboard.
        boolean rtnValue = false;
        AtokBaseKeyboard rtnKeyboard = getAtokKeyboard();
        if (rtnKeyboard != null) {
            KeyboardType type = rtnKeyboard.mode;
            switch (type) {
              case SYMBOL_EMOTICON:
              case SYMBOL_GENERAL:
              case CODE_LIST :
              case D :
              case SENTENCE_INPUT :
              case K:
                rtnValue = true;
                break;
              default:
                break;
            }
        }
        return rtnValue;
    }

    public boolean isSymbolPageKeyboard() {
        // True only for a TegakiKeyboard whose type group is 2.
        boolean rtnValue = false;
        AtokBaseKeyboard rtnKeyboard = getAtokKeyboard();
        if (rtnKeyboard != null) {
            if (rtnKeyboard instanceof TegakiKeyboard && rtnKeyboard.mode.group == 2) {
                rtnValue = true;
            }
        }
        return rtnValue;
    }

    public void openSettings() {
        // When guidance is due, its activity opens with dialog type 2 and voice input is not
        // launched on this call.
        if (VoiceInputGuideActivity.shouldShowGuidance(getContext())) {
            getContext().startActivity(new android.content.Intent(getContext(), VoiceInputGuideActivity.class)
                    .putExtra("dialog_type", 2).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        inputService.launchVoiceInput();
    }

    /**
     * @param enable false の場合に押下を禁止する
     */
    @Override
    public void setEnabled(boolean enable) {
        // Acts only on a real change; a redraw is needed only when a dimming color is set, the one
        // drawing that depends on this flag.
        if (enabledFlag != enable) {
            LogHelper.logInfoTagged(this, "setEnable : " + enable);
            enabledFlag = enable;
            if (previewColor != 0) {
                invalidate();
            }
        }
    }

    /**
     * プレビューの表示要否を決め、表示する場合は内容を設定する
     */
    void setKeyPreview(final AtokKey key) {
        if (!enabledFlag) {
            return;
        }

        // While deferred, only the latest key is kept; an earlier pending key is replaced.
        if (deferPreview) {
            pendingPreview = key;  // 後で表示するため保持
            return;
        }
        pendingPreview = null;
        if (previewSuppressed) {
            return;
        }

        boolean suggestionOpen = touchState == 2;
        // Previews are allowed when the key forces a menu preview, the input panel is visible, or
        // a key popup is open (state 2).
        boolean shouldShowMenu = (getAtokKeyboard().isInputPanelVisible()) || suggestionOpen;

        if (shouldShowMenuPreview(key) || shouldShowMenu) {
            setPreviewEnabled(true);
        } else {
            setPreviewEnabled(false);
        }

        // Disabling above discards the popup, so in that case nothing is shown or dismissed here.
        if (previewPopup == null) {
            return;
        }

        // A null or disabled key only hides a showing preview.
        if (key == null || !key.enabled) {
            if (previewPopup.isShowing()) {
                previewPopup.dismiss();
            }
        } else {
            previewPopup.showKey(this, key);
        }
    }

    /**
     * @param keyboard 設定するキーボード
     */
    @Override
    public void setKeyboard(Keyboard keyboard) {
        AtokBaseKeyboard kbd = (AtokBaseKeyboard)keyboard;
        if (kbd.mode != KeyboardType.EMPTY && !inputService.isDirectMode() && kbd.mode.group != 5) {
            // キーボードの高さの1/4に比率を掛けた値を上下の余白にする
            final int keyboardHeight = kbd.getHeight();
            final float scale = (kbd.mode.group != 1) ? 0.015f : 0.045f;
            int padding = (int)((keyboardHeight / 4) * scale);
            super.setPadding(0, padding, 0, padding);
        } else {
            // Empty keyboards, direct mode and group 5 get no padding.
            super.setPadding(0, 0, 0, 0);
        }
        // Padding is set before the keyboard so the base class lays out the new keyboard with it.
        super.setKeyboard(keyboard);
        setPreviewEnabled(kbd.isInputPanelVisible());

        int pointerCount = pointerViews.size();
        // Each pointer handler gets its own controller from the new keyboard, so none keeps the
        // old keyboard's.
        for (int i = 0; i < pointerCount; i++) {
            KeyboardGestureHandler v = (KeyboardGestureHandler)pointerViews.get(i);
            v.setController(kbd.createPopupMenu(inputService));
        }

        // Runs with restarting true, clearing pressed keys and refreshing margins for the new
        // keyboard.
        updateKeyboardState(inputService.getCurrentInputEditorInfo(), true);
    }

    public void setLandscapeWidth(int width) {
        // Stored only in landscape with high contrast allowed; the keyboard gets the view context
        // when API 35 is supported, else the application instance.
        if (SystemUtils.isHighContrastAllowed() && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeWidth = width;
            Keyboard currentKeyboard = getKeyboard();
            if (currentKeyboard instanceof AtokBaseKeyboard) {
                final Context context = SystemUtils.isApi35Supported() ? this.getContext() : BaseAtok.getInstance();
                ((AtokBaseKeyboard)currentKeyboard).storeLandscapeWidth(width, context);
            }
        }
    }

    /**
     * @param enabled previewの表示を切り替えるフラグ
     */
    @Override
    public void setPreviewEnabled(boolean enabled) {
        // Enabling creates the popup only when absent; disabling dismisses a showing popup and
        // drops it, so the next enable builds a fresh one.
        if(enabled) {
            if (previewPopup == null) {
                previewPopup = new KeyPreviewPopup(inputService, this);
            }
        } else {
            if (previewPopup != null) {
                if (previewPopup.isShowing()) {
                    previewPopup.dismiss();
                }
                previewPopup = null;
            }
        }
    }

    public void setDeferPreview(boolean deferPreview) {
        this.deferPreview = deferPreview;
    }

    /**
     * SIPレイアウトに入る
     */
    void enterSipLayout() {
        final AtokBaseKeyboard kbd = getAtokKeyboard();

        if (!(kbd instanceof AbstractAtokKeyboard)) {
            return;
        }
        // The extract view state is captured only on the first entry, so a repeated call does not
        // save the state this method already turned off.
        if (!inSipLayout) {
            extractViewShown = inputService.isExtractViewShown();
        }
        if (extractViewShown) {
            // 現在拡張ビュー表示中ならオフにする
            inputService.setExtractViewShown(false);
        }
        inSipLayout = true;

        // The keyboard shrinks to the content rect, or the fallback rect when the content rect has
        // no height.
        Rect rect = inputService.getKeyboardPopupHost().getContentRect(false);
        if (rect.height() <= 0) {
            getSipLayoutRect();
            rect = sipLayoutRect;
        }
        ((AbstractAtokKeyboard)kbd).shrinkLayout(rect);
        // A new layout pass makes onMeasure use the SIP size.
        requestLayout();
    }

    /**
     * SIPレイアウトから抜ける。
     */
    public void exitSipLayout() {
        // Does nothing unless the keyboard is an AbstractAtokKeyboard, matching enterSipLayout.
        final AtokBaseKeyboard kbd = getAtokKeyboard();
        if (!(kbd instanceof AbstractAtokKeyboard)) {
            return;
        }

        // Turns the extract view back on only if it was on at entry, and clears the flag so it is
        // restored once.
        if (extractViewShown) {
            inputService.setExtractViewShown(true);
            extractViewShown = false;
        }
        inSipLayout = false;

        ((AbstractAtokKeyboard)kbd).expandLayout();
        requestLayout();
    }

    void setPreviewSuppressed(boolean suppressed) {
        previewSuppressed = suppressed;
    }

    public void resetKeyboardState() {
        final AtokBaseKeyboard keyboard = getAtokKeyboard();
        if (keyboard != null) {
            // With no keyboard set this does nothing.
            keyboard.onDetached();
        }
    }

    void notifyPreviewText(int posX, int posY, String text) {
        // Text labels are skipped when no popup exists or previews are deferred; otherwise any
        // pending key preview is dropped first.
        if (previewPopup == null) {
            return;
        }
        if (deferPreview) {
            return;
        }
        pendingPreview = null;
        previewPopup.showLabel(this, posX, posY, text);
    }
}
