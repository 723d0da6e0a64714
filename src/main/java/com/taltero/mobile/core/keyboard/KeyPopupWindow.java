/*
 * Shows a popup keyboard of window-switching keys next to an anchor key of the main keyboard, and
 * forwards the chosen key's code to the input method service. The inner PopupKeyboard builds the
 * keys from XML, rewriting codes, labels and enabled state from the service, and keeps a
 * selectedCode that arrow keys move and Enter or D-pad center activates. A custom View draws the
 * keys and routes key events to handleKeyDown and handleKeyUp. Its touches go to onTouch, which
 * tracks the pressed key and the keyboard view's preview. Any activation through touch or Enter
 * dismisses the window.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

public final class KeyPopupWindow
extends DimmedPopupWindow {
    private final KeyboardType keyboardState;
    private final AtokKeyboardView keyboardView;
    private final PopupKeyboard popupKeyboard;
    private final BaseAtokInputMethodService service;
    private final int windowMode;
    /**
     * Screen rectangle of the anchor key. The key with code -267387136 and the "spacer" and
     * "bottom" rows are sized from it.
     */
    final Rect anchorRect;

    public KeyPopupWindow(BaseAtokInputMethodService service, AtokKeyboardView keyboardView,
            KeyboardType keyboardState, int subtype, Rect anchor, int windowMode) {

        super(service);

        // PopupKeyboard's XML callbacks read keyboardView, service, anchorRect, windowMode and
        // keyboardState, so these are assigned before the PopupKeyboard is built.
        this.keyboardView = keyboardView;
        this.service = service;
        this.anchorRect = anchor;
        this.windowMode = windowMode;
        this.keyboardState = keyboardState;

        // The field is static, so this 1.0 scale also holds for any AtokBaseKeyboard created after
        // this point, not only the popup.
        AtokBaseKeyboard.scale = 1.0f;
        this.popupKeyboard = new PopupKeyboard(service, keyboardView, subtype);

        final Resources resources = keyboardView.getResources();

        View view = new View(service) {

            @Override
            protected void onDraw(Canvas canvas) {

                // Centres the keys when the view is narrower than the display. For example,
                // display 1080 and view 900 give modifier 180, so the keys shift left by 90. The
                // translate back restores the canvas for later drawing.
                float paddingTop = getPaddingTop();
                int dispWidth = getResources().getDisplayMetrics().widthPixels;
                int modifier = dispWidth - this.getWidth();
                int offset = modifier > 0 ? modifier / 2 : 0;
                float paddingLeft = getPaddingLeft() - offset;
                canvas.translate(paddingLeft, paddingTop);
                popupKeyboard.drawKeys(canvas, true);
                canvas.translate(-paddingLeft, -paddingTop);
                
            }

            @Override
            public boolean onKeyDown(int key, KeyEvent event) {
                return handleKeyDown(key, event);
            }

            @Override
            public boolean onKeyUp(int key, KeyEvent event) {
                return handleKeyUp(key, event);
            }

            // Ignores both measure specs, so the window size always equals the popup keyboard's
            // minimum width and height.
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(popupKeyboard.getMinWidth(),
                        popupKeyboard.getHeight());
            }

        };


        this.setBackgroundDrawable(null);

        DisplayMetrics metrics = resources.getDisplayMetrics();
        this.setContentView(view);
        // onMeasure ignores these specs; the call is only there so getMeasuredWidth and
        // getMeasuredHeight hold the keyboard size before the window is sized.
        view.measure(metrics.widthPixels, keyboardView.getHeight());
        this.setHeight(view.getMeasuredHeight());
        this.setWidth(view.getMeasuredWidth());

        // A focusable popup window receives key events, which lets the content view pass D-pad and
        // Enter keys to handleKeyDown and handleKeyUp.
        this.setFocusable(true);
        view.setOnTouchListener(this);

    }

    /**
     * Clears the pressed flag on every popup key and redraws, so at most one key looks pressed
     * after a caller sets the next one.
     */
    private void releasePressedKeys() {
        for (Keyboard.Key key : this.popupKeyboard.getKeys())
            key.pressed = false;

        View base = this.getContentView();
        base.invalidate();
    }

    /**
     * Forwards only the listed codes to the service, with a null second argument. Code -267387136
     * just closes the window, and any other code does nothing.
     */
    private void handleKeyAction(AtokKey action) {

        final int code = action.getCode();
        switch (code) {
            case -268435200:
            case -268434944:
            case -268434688:
            case -268413696:
            case -268409600:
            case -268405504:
            case -268401408:
            case -268397312:
            case -268385024:
            case -82:
                service.handleKeyCode(code, null);
                break;
            case -267387136:
                this.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The four D-pad directions are consumed here and never reach the superclass.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP: // Moves the selection in the requested direction.
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            this.popupKeyboard.moveSelection(keyCode);
            return true;
        default:
            return super.handleKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:

            PopupKeyboard popupKbd = this.popupKeyboard;
            // -100 means nothing is selected, which is the case when the service was not bound at
            // construction. Enter is still consumed in that case, and the window stays open when
            // the selected key is missing or disabled.
            if (popupKbd.selectedCode != -100) {
                AtokKey key = popupKbd.getKeyByCode(popupKbd.selectedCode);
                if (key != null && key.enabled) {
                    this.handleKeyAction(key);
                    this.dismiss();
                }
            }
            return true;

        default:
            return super.handleKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        AtokKeyboardView keyboardView = this.popupKeyboard.keyboardView;

        // Applies the keyboard view's vertical correction before both the superclass check and the
        // hit test, so both see the same adjusted coordinates.
        event.setLocation(event.getX(), event.getY() + keyboardView.getVerticalCorrection());

        if (super.onTouch(view, event)) {
            return true;
        }

        AtokKey key = this.popupKeyboard.getKeyAt((int) event.getX(), (int) event.getY());
        // A touch on no key or on a -100 filler key counts as outside the keys. It clears the
        // preview, closes the window on up or cancel, and is always consumed.
        if (key == null || key.getCode() == -100) {
            keyboardView.setKeyPreview(null);
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                this.dismiss();
                break;

            case MotionEvent.ACTION_CANCEL:
                this.dismiss();
                break;
            }

            this.releasePressedKeys();
            return true;
        }

        final int eventAction = event.getAction();
        switch (eventAction) {
        case MotionEvent.ACTION_DOWN:
            this.releasePressedKeys();
            key.pressed = true;
            keyboardView.setKeyPreview(key);
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            this.releasePressedKeys();
            keyboardView.setKeyPreview(null);
            break;
        case MotionEvent.ACTION_UP:
            // Lifting over a disabled key does nothing and leaves the window open; only the
            // preview is cleared.
            if (key.enabled) {
                this.handleKeyAction(key);
                this.dismiss();
            }

            keyboardView.setKeyPreview(null);
            break;
        case MotionEvent.ACTION_MOVE:
            // Only acts when the finger enters a key that is not yet pressed, so the preview
            // changes once per key change rather than on every move event.
            if (!key.pressed) {
                this.releasePressedKeys();

                key.pressed = true;
                keyboardView.setKeyPreview(key);
            }
            break;
        }
        return true;
    }

    private final class PopupKeyboard
    extends AtokBaseKeyboard {
        /**
         * Pixel gap between the outer frame and the inner background that drawKeys paints.
         */
        final int popupPadding;
        final ThemeColors theme;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * With a custom theme, the keys are drawn by a drawer built from the default theme
         * colours; otherwise the popup shares the keyboard view's painter.
         */
        private final KeyboardDrawer painter;
        /**
         * Code of the key highlighted for D-pad use; -100 means no selection.
         */
        int selectedCode = -100;

        public PopupKeyboard(Context context,
                AtokKeyboardView keyboardView, int subtype) {
            super(context, keyboardView, subtype);

            Resources res = context.getResources();

            this.theme = KeyPopupWindow.this.service.getInputSettings().getThemeColors();

            if (this.theme.isCustom()) {
                KeyDrawer drawer = KeyDrawer.create(context, ThemeColors.getDefault(),
                        false, false);
                this.painter = new KeyboardDrawer(res, drawer);
            } else {
                this.painter = keyboardView.getPainter();
            }

            this.popupPadding = res.getDimensionPixelSize((R.dimen.popkbd_padding));

            // An initial selection is only made while the IME is bound. The default key is chosen
            // if it is enabled, else code -268409600. findDefaultKey must find a key here, or this
            // line throws.
            if (KeyPopupWindow.this.service.isImeBound()) {

                AtokKey key = this.findDefaultKey();
                if (key.enabled) {
                    this.selectedCode = key.getCode();
                } else {
                    this.selectedCode = -268409600;
                }
            }
        }

        /**
         * Returns the -268405504 key, falling back to the -268385024 key, or null if neither code
         * is present after createKeyFromXml's rewrites.
         */
        AtokKey findDefaultKey() {

            AtokKey key = super.getKeyByCode(-268405504);

            return (key == null) ? super.getKeyByCode(-268385024) : key;
        }

        /**
         * Moves the selected key according to the pressed arrow key.
         */
        void moveSelection(int direction) {
            // selCode starts as the code that createKeyFromXml writes into the -268405504 key.
            // Cases that break without assigning selCode therefore aim the selection at that key.
            int selCode = KeyboardWindowHelper.getKeyboardColor(KeyPopupWindow.this.service);

            switch (direction) {
            case KeyEvent.KEYCODE_DPAD_UP:

                switch (this.selectedCode) {
                    case -268435200:
                        // The getKeyByCode null checks follow createKeyFromXml's rewrites. For
                        // example, in layoutType 3 the -268434688 key is recoded to -268435200, so
                        // its code no longer exists.
                        if (this.getKeyByCode(-268434688) != null) {
                            selCode = -268409600;
                        }
                        break;

                    case -268434944:
                        selCode = -268409600;
                        break;

                    case -268434688:
                        break;

                    case -268401408:
                        selCode = -82;
                        break;

                    case -268397312:
                        selCode = -268413696;
                        break;

                    // The selection stays put if the current code has no neighbour in this
                    // direction.
                    default:
                        return;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch (this.selectedCode) {
                    case -268413696:
                        selCode = -268397312;
                        break;

                    case -268409600:
                        if (this.getKeyByCode(-268434944) != null) {
                            selCode = -268434944;
                        } else {
                            selCode = -268435200;
                        }
                        break;

                    case -268405504:
                    case -268385024:
                        if (this.getKeyByCode(-268434688) != null) {
                            selCode = -268434688;
                        } else {
                            selCode = -268435200;
                        }
                        break;

                    case -82:
                        selCode = -268401408;
                        break;

                    default:
                        return;

                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                switch (this.selectedCode) {
                    case -268435200:
                        selCode = -268434688;
                        break;

                    case -268434944:
                        if (this.getKeyByCode(-268435200) != null) {
                            selCode = -268435200;
                        } else {
                            selCode = -268434688;
                        }
                        break;

                    case -268413696:
                        selCode = -268409600;
                        break;

                    case -268409600:
                        break;

                    case -268401408:
                        selCode = -268397312;
                        break;

                    case -268397312:
                        if (this.getKeyByCode(-268434944) != null) {
                            selCode = -268434944;
                        } else {
                            selCode = -268435200;
                        }
                        break;

                    case -82:
                        selCode = -268413696;
                        break;

                    default:
                        return;
                }

                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (this.selectedCode) {
                    case -268435200:
                        if (this.getKeyByCode(-268434944) != null) {
                            selCode = -268434944;
                        } else {
                            selCode = -268397312;
                        }
                        break;

                    case -268434944:
                        selCode = -268397312;
                        break;

                    case -268434688:
                        if (this.getKeyByCode(-268435200) != null) {
                            selCode = -268435200;
                        } else {
                            selCode = -268434944;
                        }
                        break;

                    case -268413696:
                        selCode = -82;
                        break;

                    case -268409600:
                        selCode = -268413696;
                        break;

                    case -268405504:
                    case -268385024:
                        selCode = -268409600;
                        break;

                    case -268397312:
                        selCode = -268401408;
                        break;

                    default:
                        return;
                }

                break;

            default:
                return;

            }

            // The selection moves only if the target key exists and is enabled; otherwise
            // selectedCode is unchanged and nothing is redrawn.
            AtokKey key = this.getKeyByCode(selCode);
            if (key != null) {
                if (key.enabled) {
                    this.selectedCode = selCode;
                    View view = KeyPopupWindow.this.getContentView();
                    view.invalidate();
                }
            }
        }

        @Override
        protected Keyboard.Key createKeyFromXml(Resources res,
                Keyboard.Row parent, int x, int y, XmlResourceParser parser) {

            AtokKey key = (AtokKey) super.createKeyFromXml(res, parent, x, y,
                    parser);
            int code = key.getCode();
            // The switch tests the code parsed from XML before any rewrite, so a key recoded here
            // is not matched again under its new code.
            switch (code) {
                case -268405504:
                    // Enabled only if the emoji switch is available. The code is then replaced by
                    // the service's keyboard-colour value, which moveSelection also uses as its
                    // fallback target.
                    key.enabled = KeyboardWindowHelper.isEmojiSwitchAvailable(KeyPopupWindow.this.service);
                    key.codes[0] = KeyboardWindowHelper.getKeyboardColor(KeyPopupWindow.this.service);
                    if (KeyboardWindowHelper.isUnicodeMode(KeyPopupWindow.this.service)) {
                        key.icon = null;
                        String label = KeyboardWindowHelper.getChangeWindowLabel(KeyPopupWindow.this.service);
                        key.setLabel(label);
                        key.text = label;
                    }
                    key.popupType = 9;
                    break;
                // Places this key exactly over the anchor key and gives it the window mode as its
                // popup type; every other key gets popup type 9.
                case -267387136:
                    key.width = anchorRect.width();
                    key.height = anchorRect.height();
                    key.popupType = windowMode;
                    key.x = anchorRect.left;
                    if (SystemUtils.isHighContrastAllowed() &&
                            BaseAtok.getInstance().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                        int keyboardWidth = KeyPopupWindow.this.keyboardView.getLandscapeWidth();
                        int width = BaseAtok.getInstance().getResources().getDisplayMetrics().widthPixels;
                        if (keyboardWidth != 0 && keyboardWidth != width) {
                            if (width == keyboardWidth) {
                                break;
                            }
                            // Rescales x and width from the landscape keyboard width to the
                            // display width. For example, with anchor left 100, width 200,
                            // keyboardWidth 1600 and display 2000, x becomes 125 and width becomes
                            // 250.
                            key.x = (key.x * width / keyboardWidth);
                            key.width = (key.width * width / keyboardWidth);
                        }
                    }
                    break;
                case -268434688:
                    key.popupType = 9;
                    // In layoutType 3 this key is relabelled and takes code -268435200. Direct
                    // mode disables it whatever its code.
                    if (keyboardState.layoutType == 3) {
                        key.setLabel(res.getString(R.string.key_ic_qwerty));
                        key.codes[0] = -268435200;
                        key.text = res.getString(R.string.keyboard_change_window_qwerty);
                    }
                    if (KeyPopupWindow.this.service.isDirectMode()) {
                        key.enabled = false;
                    }
                    break;
                case -268435200:
                    key.popupType = 9;
                    // In layoutType 3 or 1 this key takes code -268434944 with the matching label
                    // and text.
                    if (keyboardState.layoutType == 3
                            || keyboardState.layoutType == 1) {
                        key.setLabel(res.getString(R.string.key_ic_tegaki));
                        key.codes[0] = -268434944;
                        key.text = res.getString(R.string.keyboard_change_window_tegaki);
                    }
                    if (KeyPopupWindow.this.service.isDirectMode()) {
                        key.enabled = false;
                    }
                    break;
                default:
                    key.popupType = 9;
                    break;
            }

            return key;
        }

        @Override
        protected final Keyboard.Row createRowFromXml(Resources res,
                XmlResourceParser parser) {

            Keyboard.Row row = super.createRowFromXml(res, parser);

            String spacerId = parser.getAttributeValue(null, "rowName");
            if ("spacer".equals(spacerId)) {
                // The spacer fills the vertical padding that the anchor height leaves, but never
                // less than the minimum. For example, padding 60 and anchor 40 give 20; with
                // anchor 70 the result is -10, so the minimum is used.
                row.defaultHeight = Math.max(
                        res.getDimensionPixelSize(R.dimen.popkbd_vertical_padding) - anchorRect.height(),
                        res.getDimensionPixelSize(R.dimen.popkbd_vertical_min_padding));
            } else if ("bottom".equals(spacerId)) {
                // Makes the bottom row as tall as the anchor, so the -267387136 key matches the
                // anchor key's height.
                row.defaultHeight = anchorRect.height();
            } else if ("bottomPadding".equals(spacerId)) {
                boolean compact = KeyPopupWindow.this.service.getLayoutSettings().isCompact();
                row.defaultHeight = KeyPopupWindow.this.service.getInputSettings().getBottomPadding(
                        res.getConfiguration().orientation, compact);
            }

            return row;
        }

        @Override
        KeyboardTouchHandler createPopupMenu(BaseAtokInputMethodService service) {
            return new KeyboardTouchHandler(service, this);
        }

        @Override
        void drawKeys(Canvas canvas, boolean drawSelected) {
            KeyboardDrawer keyboardDrawer = this.painter;
            AtokKey key = this.findDefaultKey();

            // The frame spans four key widths and two key heights from the default key's corner.
            // For example, a key at (10, 20) sized 50×40 gives a frame from (10, 20) to (210,
            // 100), plus popupPadding on each side.
            int popupLeft = key.x;
            int popupTop = key.y;
            int popupRight = popupLeft + key.width * 4;
            int popupBottom = popupTop + key.height * 2;

            RectF rect = new RectF(popupLeft - this.popupPadding, popupTop
                    - this.popupPadding, popupRight + this.popupPadding,
                    popupBottom + this.popupPadding);
            this.paint.setColor(this.theme.popupFrameColor);
            canvas.drawRoundRect(rect, 7, 7, this.paint);

            // Clears any shader on the shared paint so the background is a plain fill. The inner
            // rectangle grows by only 2 px, so the frame colour shows around it.
            this.paint.setShader(null);
            rect.set(popupLeft - 2, popupTop - 2, popupRight + 2, popupBottom+ 2);
            this.paint.setColor(this.theme.popupBackgroundColor);
            canvas.drawRoundRect(rect, 7, 7, this.paint);

            List<Keyboard.Key> keys = super.getKeys();
            int keyCount = keys.size();
            for (int i = 0; i < keyCount; ++i) {
                AtokKey targetKey = (AtokKey) keys.get(i);
                boolean wasPressed = targetKey.pressed;

                // Marks the selected key as pressed only while it is drawn, then restores its real
                // pressed state, so the highlight never leaks into touch handling.
                if (targetKey.getCode() == this.selectedCode) {
                    targetKey.pressed = true;
                }

                int code = targetKey.getCode();
                // The anchor-covering key is drawn with the keyboard view's own painter, so it
                // matches the main keyboard even under a custom theme. Filler keys with code -100
                // are not drawn.
                if (code == -267387136) {
                    keyboardView.getPainter().drawKey(canvas, targetKey, false, null);
                } else if (code != -100) {
                    keyboardDrawer.drawKey(canvas, targetKey, false, null);
                }

                targetKey.pressed = wasPressed;
            }
        }
    }
}
