/*
 * Popup that shows handwriting candidate strings under a bold, themed header and sends the chosen
 * item's index as a key through a KeyboardTouchHandler. setCandidates parses each string into the
 * list and maps item i to code i. setListner must be called before any commit, because
 * commitCandidate calls the handler directly. createPopupView inflates the menu layout and moves
 * this view into it.
 */
package com.taltero.mobile.core.service;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.keyboard.AtokBaseKeyboard;
import com.taltero.mobile.core.keyboard.KeyboardTouchHandler;
import com.taltero.mobile.core.keyboard.TypefaceCache;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;

public class TegakiCandidatePopup extends CandidatePopup {
    public TegakiCandidatePopup(BaseAtokInputMethodService inputService, AtokBaseKeyboard parent, KeyboardSettings keyboardSettings) {
        super(inputService, parent, keyboardSettings);
    }

    /**
     * Null until setListner is called, and commitCandidate dereferences it.
     */
    private KeyboardTouchHandler listener = null;

    @Override
    protected View createPopupView() {
        LinearLayout root = (LinearLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.popup_menu_postconv, null);

        ThemeColors themeColors = inputService.getInputSettings().getThemeColors();
        root.setBackgroundColor(themeColors.backgroundColor);

        Typeface boldtf = TypefaceCache.getInstance().getTypeface(Typeface.BOLD);

        TextView headerView = (TextView) root.findViewById(R.id.MenuHeader);
        headerView.setTextColor(themeColors.textColor);
        headerView.setText(R.string.key_prev_tegaki_cand);
        headerView.setTypeface(boldtf);

        // Child view
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Runs only after the view is detached from any previous parent, because Android's addView
        // throws when a child already has one.
        root.addView(this);
        return root;
    }

    @Override
    protected boolean commitCandidate(int whichIdx) {
        // Valid indexes run from 0 to one less than the array length set by setCandidates, and the
        // code sent equals the index itself.
        if (0 <= whichIdx && whichIdx < this.candidateCodes.length) {
            listener.sendKey(this.candidateCodes[whichIdx]);
            if (this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }
            return true;
        } else {
            return false;
        }
    }

    public final void setCandidates(String[] candidatesArray) {
        final SuggestionList sbdu = this.candidates;
        sbdu.clear();
        this.candidateCodes = new int[candidatesArray.length];

        final int candNr = candidatesArray.length;

        for (int ii = 0; ii < candNr; ++ii) {
            sbdu.addParsed(candidatesArray[ii]);
            // Code i is just the string's position in the input array, so the codes run 0 to n-1
            // in order.
            candidateCodes[ii] = ii;
        }

        this.refreshIfShowing();
    }

    public void setListner(KeyboardTouchHandler listener)
    {
        this.listener = listener;
    }
}
