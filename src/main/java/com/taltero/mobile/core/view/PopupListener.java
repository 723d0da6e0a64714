package com.taltero.mobile.core.view;

import android.view.View;

/**
 * An event listener for a {@link DimmedPopupWindow}.
 */
public interface PopupListener {
    /**
     * Invoked when a {@link DimmedPopupWindow} is dismissed.
     */
    public void onPopupDismissed(DimmedPopupWindow dimmedPopupWindow);

    /**
     * Get the anchor view of {@link DimmedPopupWindow}.
     * 
     * @param dimmedPopupWindow The popup window
     * @return The anchor view of the popup
     */
    public View getPopupAnchorView(DimmedPopupWindow dimmedPopupWindow);
}
