/*
 * Shows a popup over the input view that closes on Back, Home, Escape (where
 * SystemUtils.isAtLeastApi28() holds) or a touch outside a chosen area, and swallows navigation
 * and editing keys while open. The window is not focusable, so the caller must pass key events to
 * handleKeyDown and handleKeyUp. When focus is requested but the settings do not allow it, the
 * request is stored. showAtLocation then lays a full-screen backdrop popup under this one, and a
 * tap on the backdrop closes both. showAtInputView places the popup from the input view's visible
 * heights and the popup justification setting.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.keyboard.KeyboardController;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

public class DimmedPopupWindow extends PopupWindow implements View.OnTouchListener {

    /**
     * Black at alpha 128 of 255, about half opaque; the light variant uses alpha 24. DIM_COLOR
     * becomes the stored background color for the two shorter constructors.
     */
    public static final int DIM_COLOR = Color.argb(128, 0, 0, 0);
    public static final int LIGHT_DIM_COLOR = Color.argb(24, 0, 0, 0);

    private final int backgroundColor;
    private final int padding;

    /**
     * Set to 1 just before each dismiss caused by Back, Home, Escape or an outside touch; nothing
     * in this class resets it.
     */
    protected int dismissReason = 0;
    /**
     * Read once from the input settings; while false, setFocusable never makes the window
     * focusable.
     */
    protected boolean supportsFocus;

    /**
     * A focus request made while supportsFocus was false; it makes showAtLocation add the
     * backdrop.
     */
    private boolean pendingFocusable = false;
    private PopupWindow backdropPopup;
    private RelativeLayout backdropLayout;
    /**
     * Compared with raw screen coordinates; it must be set before any outside touch reaches
     * onTouch.
     */
    private Rect touchArea;

    public DimmedPopupWindow(Context context) {
        this(context, R.style.AnimationDefaultPopup);
    }

    public DimmedPopupWindow(Context context, int animation) {
        this(context, DIM_COLOR, 0, animation);
    }

    public DimmedPopupWindow(Context context, int backgroundColor, int padding, int animation) {
        super(context);
        this.backgroundColor = backgroundColor;
        this.padding = padding;

        // Runs before supportsFocus is assigned, so this takes the non-focus branch of
        // setFocusable and leaves pendingFocusable false.
        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(true);
        setTouchInterceptor(this);

        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // An animation of 0 or -1 keeps the default animation, and a style is applied only in
        // legacy mode.
        if (animation != 0 && animation != -1 && BaseAtokInputMethodService.getInstance().getInputSettings().isLegacyMode()) {
            setAnimationStyle(animation);
        }

        supportsFocus = BaseAtokInputMethodService.getInstance().getInputSettings().isPopupFocusable();
    }

    /**
     * Built once and reused across shows. A click anywhere on it dismisses and drops the backdrop,
     * and the backdrop's dismiss listener then closes this popup too.
     */
    private RelativeLayout createBackdropLayout(Context context) {
        if (backdropLayout == null) {
            backdropLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            backdropLayout.setLayoutParams(params);
            backdropLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backdropPopup != null) {
                        backdropPopup.dismiss();
                        backdropPopup = null;
                    }
                }
            });
        }
        return backdropLayout;
    }

    /**
     * Sized to the whole display rather than the parent, so a tap anywhere lands on it. It is
     * built lazily and cleared on every dismiss, so the next show builds a fresh one.
     */
    private void showBackdrop(View view) {
        if (backdropPopup == null) {
            backdropPopup = new PopupWindow(view);
            backdropPopup.setContentView(createBackdropLayout(view.getContext()));
            DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
            backdropPopup.setWidth(dm.widthPixels);
            backdropPopup.setHeight(dm.heightPixels);
            // Ties the two popups together; the isShowing check skips a popup that is already
            // gone.
            backdropPopup.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            });
        }
        backdropPopup.showAtLocation(view, 0, 0, 0);
    }

    /**
     * Closes the backdrop directly; its listener still dismisses this popup if it is showing.
     */
    void dismissBackdrop() {
        if (backdropPopup != null) {
            backdropPopup.dismiss();
            backdropPopup = null;
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    final int getPadding2() {
        return padding;
    }

    protected boolean allowsNinePatch() {
        return SystemUtils.isHighContrastAllowed();
    }

    protected boolean shouldDismissOnBack() {
        return true;
    }

    /**
     * Returns true when the key is consumed. While hidden, every key passes through. While
     * showing, Home and Back close the popup, the listed keys are eaten, and other keys go back to
     * the caller.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (isShowing()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_BACK:
                    dismissReason = 1;
                    dismiss();
                    return true;

                case KeyEvent.KEYCODE_ESCAPE:
                    if (!SystemUtils.isAtLeastApi28()) {
                        return false;
                    }
                    dismissReason = 1;
                    dismiss();
                    return true;

                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MENU: // consume, do not dismiss
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case 160: // numpad enter
                case KeyEvent.KEYCODE_DEL:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Consumes the up events of the keys eaten on key down. Closing happens only on key down, and
     * Home is not in this list.
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (isShowing()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MENU: // consume, do not dismiss
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case 160: // numpad enter
                case KeyEvent.KEYCODE_DEL:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * When allowsNinePatch() is true, a nine-patch is skipped and the current background stays;
     * any other drawable is applied.
     */
    protected void applyBackground(Drawable background) {
        if (!allowsNinePatch() || !(background instanceof NinePatchDrawable)) {
            super.setBackgroundDrawable(background);
        }
    }

    void setTouchArea(Rect area) {
        touchArea = area;
    }

    protected void showPopup(AtokInputView parent) {
        showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    public final void showAtInputView(AtokInputView parent) {
        int[] pos = new int[2];
        parent.getLocationInWindow(pos);
        int visibleHeight = parent.getVisibleHeight();
        int visibleHardHeight = parent.getVisibleBounds(true).height();
        float density = parent.getResources().getDisplayMetrics().density;
        int margin = (int)(6 * density);
        // Centers the popup on the keyboard area from keyboardTop to visibleHardHeight. With
        // visibleHardHeight 1000, visibleHeight 400 and popup height 200: y = 1000 - 300 = 700,
        // covering 700 to 900 around the center 800, and since 700 is not above keyboardTop 600 it
        // stays.
        int y = visibleHardHeight - (getHeight() + visibleHeight) / 2;
        int keyboardTop = visibleHardHeight - visibleHeight;
        // A popup too tall to center starts above the keyboard top. It moves halfway back down,
        // but its bottom stays at least margin above the visible bottom. With height 500 and
        // density 2: y = 550, the halfway point gives 575, the cap 1000 - 500 - 12 gives 488, so y
        // = 488.
        if (y < keyboardTop) {
            y = Math.min(y + (keyboardTop - y) / 2, visibleHardHeight - getHeight() - margin);
        }

        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        KeyboardSettings settings = service.getInputSettings();
        boolean land = service.getResources().getConfiguration().orientation == 2;
        int gravity = Gravity.TOP | Gravity.LEFT;
        int x = margin;
        // Justification 0 keeps left alignment at x = margin, 2 aligns to the right edge with the
        // same margin, 3 decides from the current keyboard, and any other value centers.
        switch (settings.getPopupJustification()) {
            case 0:
                break;
            case 2:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case 3: {
                KeyboardController helper = service.getKeyboardPopupHost().getHelper();
                // For non-hiragana keyboards, a ten-key keyboard or one whose last mode is 3 keeps
                // side alignment when the ten-key layout for this orientation is 1 or 2. Every
                // other case here falls through to centering.
                if (!helper.isHiraganaKeyboard() && (helper.isTenkeyKeyboard() || helper.getLastKeyboard().mode != 1)) {
                    if (helper.isTenkeyKeyboard() || !helper.isHiraganaKeyboard() && helper.getLastKeyboard().mode == 3) {
                        int layoutMode = land ? settings.getTenkeyLayoutLand() : settings.getTenkeyLayoutPort();
                        boolean separated = layoutMode == 1 || layoutMode == 2;
                        if (separated) {
                            // a split ten-key keeps the popup on the side it sits on
                            if (!helper.isTenkeyLeftSide()) {
                                gravity = Gravity.TOP | Gravity.RIGHT;
                            }
                            break;
                        }
                    }
                } else if ((land && settings.isQwertyTabletLand() || !land && settings.isQwertyTabletPort()) && helper.isQwertySeparated()) {
                    break;
                }
                InputViewLayoutController layoutController = service.getKeyboardPopupHost();
                int right = layoutController.getContentRightMargin();
                // With no horizontal gravity, x is an offset from the horizontal center. Half the
                // difference of the margins centers the popup over the content, so left 100 and
                // right 40 give x = 30.
                x = (layoutController.getContentLeftMargin() - right) / 2;
                gravity = Gravity.TOP;
                break;
            }
            default:
                gravity = Gravity.TOP;
                x = 0;
                break;
        }
        showAtLocation(parent, gravity, x, y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        if (action != MotionEvent.ACTION_OUTSIDE) {
            return false;
        }
        // A touch inside touchArea is still consumed but leaves the popup open.
        if (!touchArea.contains((int)event.getRawX(), (int)event.getRawY())) {
            dismissReason = 1;
            dismiss();
        }
        return true;
    }

    @Override
    public void setFocusable(boolean focusable) {
        if (supportsFocus) {
            super.setFocusable(focusable);
            pendingFocusable = false;
        } else {
            super.setFocusable(false);
            pendingFocusable = focusable;
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (pendingFocusable && isOutsideTouchable()) {
            showBackdrop(parent);
        }
        super.showAtLocation(parent, gravity, x, y);
    }
}
