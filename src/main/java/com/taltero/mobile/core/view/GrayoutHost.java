package com.taltero.mobile.core.view;

import android.view.View;

/**
 * A view holder whose appearance can be grayed out.
 */
public interface GrayoutHost {
    View getMainView();

    View getAppearanceView();

    void setGrayoutColor(int color);
}
