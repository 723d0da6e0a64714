/*
 * Candidate popup menu that holds a keyboard pressed while shown, calling onPressed after showing
 * and onReleased after dismissing. Items are colored from the candidate theme. After the base
 * placement, it moves the popup vertically relative to the keyboard height unless high contrast is
 * allowed.
 */
package com.taltero.mobile.core.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.Keyboard;
import android.view.View;

import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.keyboard.AtokBaseKeyboard;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.candidateview2.CandidateStyle;

public class ThemedCandidatePopup extends PopupMenuWindow {

    private final AtokBaseKeyboard keyboard;

    public ThemedCandidatePopup(AtokBaseKeyboard keyboard, View anchor, String[] items, int[] values, MenuItemSelectListener listener, int modifiers, int edgeWidth) {
        super(anchor, items, values, listener, modifiers, 0, edgeWidth);
        this.keyboard = keyboard;
        setSelectedIndex(-1);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        keyboard.onReleased();
    }

    @Override
    protected void showPopup(AtokInputView parent) {
        super.showPopup(parent);
        if (!SystemUtils.isHighContrastAllowed()) {
            int visibleBottom = parent.getVisibleBounds(true).height();
            Keyboard kb = parent.getKeyboardView().getAtokKeyboard();
            int keyboardHeight = kb.getHeight();
            // With a keyboard 500 high and visibleBottom 1000: kt = 100 and limit = 450. A popup
            // 200 high is centered 450 above the visible bottom, at y = 450. A popup taller than
            // (450 - 100) * 2 = 700 is instead placed with its bottom kt above the visible bottom,
            // so it never sinks below that line.
            int kt = kb.getHeight() / 5;
            int limit = keyboardHeight - kt / 2;
            int y;
            if (getHeight() > (limit - kt) * 2) {
                y = visibleBottom - kt - getHeight();
            } else {
                y = visibleBottom - limit - getHeight() / 2;
            }
            // Width and height of -1 keep the current size while the computed y is applied.
            super.update(-1, y, -1, -1);
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        keyboard.onPressed();
    }

    @Override
    protected Drawable createItemBackground(ThemeColors colors, CandidateStyle style) {
        // A state list uses the first matching entry, so pressed takes precedence over selected.
        // The selected item gets the plain background framed by a stroke of focusEdgeWidth.
        StateListDrawable out = new StateListDrawable();
        out.addState(statePressed, new ColorDrawable(style.theme.selectedBgColor));
        GradientDrawable selBg = new GradientDrawable();
        selBg.setColor(colors.backgroundColor);
        selBg.setStroke(focusEdgeWidth, colors.strokeColor);
        out.addState(stateSelected, selBg);
        out.addState(stateUnselected, new ColorDrawable(colors.backgroundColor));
        return out;
    }

    @Override
    protected ColorStateList createTextColorList(ThemeColors colors, CandidateStyle style) {
        // Pressed text uses the theme's selected color and the other states its normal color, in
        // the same order as the item backgrounds.
        return new ColorStateList(
                new int[][] {
                        statePressed,
                        stateSelected,
                        stateUnselected
                        },
                new int[] {
                        style.theme.selectedTextColor,
                        style.theme.normalTextColor,
                        style.theme.normalTextColor
                        });
    }

    @Override
    protected int getSeparatorColor(ThemeColors colors) {
        return colors.separatorColor;
    }
}
